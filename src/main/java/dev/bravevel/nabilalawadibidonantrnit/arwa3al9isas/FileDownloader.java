/*
 * Downloads one URL at a time on the IntentService worker thread, writing to a ".part" file and
 * renaming it to TO_PATH when done. Each step (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED,
 * ERROR) is a local broadcast that copies every extra of the start intent. Cancelling works
 * through cancelledUrls: onStartCommand adds the URL at once on the main thread, the running loop
 * and any queued downloads of that URL check it, and the queued cancel intent removes it again.
 */
package dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one file at a time, and reports each step as a local
 * broadcast carrying the start intent's extras.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.";
    static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = PREFIX + "FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";

    /**
     * URLs whose download is to stop. A cancel is queued behind the downloads it stops, so
     * handling it clears the URL for later downloads.
     */
    private final Set<String> cancelledUrls = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as each intent arrives, ahead of the queue. The
        // URL is therefore marked while a download of it is still in progress.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelledUrls.add(intent.getStringExtra(EXTRA_FROM_URI));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String url = intent.getStringExtra(EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // The cancel is now handled in queue order after the downloads it was meant to stop,
            // so later requests for the URL run normally.
            cancelledUrls.remove(url);
            return;
        }
        if (cancelledUrls.contains(url)) {
            broadcast("CANCELLED", intent);
            return;
        }
        File target = new File(intent.getStringExtra(PREFIX + "extra.TO_PATH"));
        // An existing target counts as done unless OVERWRITE is set, and nothing is fetched.
        if (target.exists() && !intent.getBooleanExtra(PREFIX + "extra.OVERWRITE", false)) {
            broadcast("DOWNLOADED", intent);
            return;
        }
        broadcast("DOWNLOADING", intent);
        // written beside the target first, so an unfinished file never stands as the download
        File part = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Status codes of 400 and above end the request with the code as the reason. The
            // finally block still disconnects.
            if (code >= 400) {
                error(intent, "HTTP " + code);
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                error(intent, type);
                return;
            }
            // This is -1 when the server sends no length, and it is passed on unchanged as
            // TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[65536];
                // read returns -1 at the end of the stream, and with a non-empty buffer it never
                // returns 0. One PROGRESS broadcast goes out per chunk read.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // The URL is checked before each write, so a cancel stops the copy within one
                    // chunk.
                    if (cancelledUrls.contains(url)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    Intent progress = event("PROGRESS", intent);
                    progress.putExtra(PREFIX + "extra.PROGRESS_BYTES", done);
                    progress.putExtra(PREFIX + "extra.TOTAL_BYTES", total);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                }
            }
            // The streams are closed before the part file is deleted or renamed. A failed rename
            // is reported as an error naming the target path.
            if (cancelledUrls.contains(url)) {
                part.delete();
                broadcast("CANCELLED", intent);
            } else if (part.renameTo(target)) {
                broadcast("DOWNLOADED", intent);
            } else {
                error(intent, target.getPath());
            }
        } catch (IOException e) {
            // A partial file is not left behind after a network or write failure.
            part.delete();
            error(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Intent event(String name, Intent startIntent) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the start extras lets receivers match the event by FROM_URI, TO_PATH or any
        // extra of their own.
        intent.putExtras(startIntent);
        return intent;
    }

    private void broadcast(String name, Intent startIntent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(event(name, startIntent));
    }

    private void error(Intent startIntent, String reason) {
        Intent intent = event("ERROR", startIntent);
        // The message is formatted from R.string.unable_to_download with the URL and the reason.
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE",
                getString(R.string.unable_to_download, startIntent.getStringExtra(EXTRA_FROM_URI), reason));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
