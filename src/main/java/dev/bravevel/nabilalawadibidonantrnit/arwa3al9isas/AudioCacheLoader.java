/*
 * Reads a saved audio cache file on the IntentService worker thread and hands the parsed map to
 * AudioCacheService under the file's name. The outcome goes out as a local broadcast. Its action
 * ends in LOADED, FILE_NOT_FOUND or ERROR, and it carries the file name and the start intent's
 * MERGE_AND_DELETE flag (false when absent).
 */
package dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME into a map and registers it with AudioCacheService under that
 * name.
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        String result = "LOADED";
        // The file is opened in the app's private files directory, and try-with-resources closes
        // it whether or not parsing succeeds.
        try (InputStream in = openFileInput(filename)) {
            AudioCacheService.registerMap(filename, AudioCacheMap.readFrom(in));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent out = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
        out.addCategory(Intent.CATEGORY_DEFAULT);
        out.putExtra(PREFIX + "extra.FILENAME", filename);
        out.putExtra(PREFIX + "extra.MERGE_AND_DELETE", intent.getBooleanExtra(PREFIX + "extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(out);
    }
}
