/*
 * Records one finished download as DOWNLOADED and pinned in a named cache file, on the
 * IntentService worker thread in the foreground. It uses the map registered under that name if
 * there is one, or else reads the file, or else starts an empty map. The whole map is then written
 * back. A local broadcast reports SAVED or ERROR with the key, and a SAVED broadcast also passes
 * on the path and the autoplay flag and PendingIntent.
 */
package dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in a cache file that is not the current one. Started as a
 * foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = "dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.";
    static final String ACTION_SET_DOWNLOADED = PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.savingNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with any other action are ignored without a broadcast.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PREFIX + "extra.KEY");
        String path = intent.getStringExtra(PREFIX + "extra.PATH");
        Intent out;
        try {
            // the file's map, as registered when the service switched away from it, or as saved
            AudioCacheMap map = AudioCacheService.getMap(filename);
            if (map == null) {
                try (InputStream in = openFileInput(filename)) {
                    map = AudioCacheMap.readFrom(in);
                } catch (FileNotFoundException e) {
                    // A missing file starts an empty map, which the write below then creates. Any
                    // other read failure falls through to ERROR.
                    map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                }
            }
            // setPath creates the entry first, and obtain never evicts the key it is adding.
            // Pinning right after keeps the entry from later eviction. A registered map is changed
            // in place, so its holders see the change too.
            map.setPath(key, path);
            map.setPinned(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            // A failure to open or write here also ends in the ERROR broadcast below.
            try (OutputStream os = openFileOutput(filename, MODE_PRIVATE)) {
                map.writeTo(os);
            }
            out = new Intent(PREFIX + "AudioCacheUpdater.broadcast.SAVED");
            out.putExtra(PREFIX + "extra.PATH", path);
            out.putExtra(PREFIX + "extra.AUTOPLAY", intent.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false));
            out.putExtra(PREFIX + "extra.AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra(PREFIX + "extra.AUTOPLAY_INTENT"));
        } catch (IOException e) {
            e.printStackTrace();
            out = new Intent(PREFIX + "AudioCacheUpdater.broadcast.ERROR");
        }
        out.addCategory(Intent.CATEGORY_DEFAULT);
        out.putExtra(PREFIX + "extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(out);
    }
}
