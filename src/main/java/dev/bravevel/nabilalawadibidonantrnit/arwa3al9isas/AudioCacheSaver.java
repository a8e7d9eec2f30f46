/*
 * Saves the map that AudioCacheService holds under a file name into the app's private file of that
 * name, on the IntentService worker thread. The service runs in the foreground with the saving
 * notification, which AudioCacheUpdater shares. A local broadcast ending in SAVED or ERROR reports
 * the outcome, along with the file name.
 */
package dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file. Started as a
 * foreground service.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** What the saver and the updater show while they write a cache file. */
    static Notification savingNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Going to the foreground in onCreate puts the notification up before any intent is
        // handled, and it is set once per service instance.
        startForeground(R.id.audio_cache_notification, savingNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getMap(filename);
        String result = "ERROR";
        // When no map is registered under the name, the file is left untouched and ERROR is sent.
        if (map != null) {
            // MODE_PRIVATE replaces the file's earlier contents, and writeTo holds the map's lock
            // for the whole write.
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                map.writeTo(out);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent out = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
        out.addCategory(Intent.CATEGORY_DEFAULT);
        out.putExtra(PREFIX + "extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(out);
    }
}
