package dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas;

import static dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.CacheItem.Status.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    static final String P = "dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.";
    static final String URI = P + "extra.FROM_URI", TO_PATH = P + "extra.TO_PATH", NAME = P + "extra.FILENAME";
    static final byte[] BODY = new byte[70000];

    static {
        for (int i = 0; i < BODY.length; i++) {
            BODY[i] = (byte) i;
        }
    }

    final Application app = Host.app();
    final List<Intent> got = new ArrayList<>();
    final List<String> notes = new ArrayList<>();
    final List<String> accepts = new CopyOnWriteArrayList<>();
    final CountDownLatch held = new CountDownLatch(1), release = new CountDownLatch(1);
    AudioCacheService cache;
    HttpServer server;

    @Before
    public void setUp() {
        cache = Host.bindCache();
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        for (String name : "STATUS_CHANGE DOWNLOADING DOWNLOADED ALREADY_IN_CACHE ERROR DELETED SAVED LOADED".split(" ")) {
            filter.addAction(P + "AudioCache.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
                if (intent.getAction().endsWith("PROGRESS")) {
                    Notification n = shadowOf(nm).getNotification(R.id.audio_download_notification);
                    notes.add(n.extras.getCharSequence(Notification.EXTRA_TEXT) + " " + n.extras.getInt(Notification.EXTRA_PROGRESS)
                            + "/" + n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
                }
            }
        }, filter);
    }

    @After
    public void tearDown() {
        release.countDown();
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves BODY as audio; a path ending in .html as text/html, "missing" as 404, "slow" after release. */
    String url(String path) throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
            server.createContext("/", x -> {
                accepts.add(x.getRequestHeaders().getFirst("Accept"));
                String p = x.getRequestURI().getPath();
                x.getResponseHeaders().set("Content-Type", p.endsWith(".html") ? "text/html" : "audio/mpeg");
                if (p.contains("missing")) {
                    x.sendResponseHeaders(404, -1);
                } else {
                    x.sendResponseHeaders(200, BODY.length);
                    if (p.contains("slow")) {
                        held.countDown();
                        try {
                            release.await(10, TimeUnit.SECONDS);
                        } catch (InterruptedException e) {
                            throw new IOException(e);
                        }
                    }
                    x.getResponseBody().write(BODY);
                }
                x.close();
            });
            server.start();
        }
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    Intent last(String name) {
        for (int i = got.size() - 1; i >= 0; i--) {
            if (got.get(i).getAction().endsWith("." + name)) {
                return got.get(i);
            }
        }
        return null;
    }

    List<String> statuses(String key) {
        List<String> list = new ArrayList<>();
        for (Intent i : got) {
            if (i.getAction().endsWith("STATUS_CHANGE") && key.equals(i.getStringExtra(P + "extra.FILE"))) {
                list.add(i.getStringExtra(P + "extra.STATUS"));
            }
        }
        return list;
    }

    void write(String file, String key) throws IOException {
        AudioCacheMap map = new AudioCacheMap(9, null);
        map.setPinned(key, true);
        map.setStatus(key, DOWNLOADED);
        try (OutputStream out = app.openFileOutput(file, 0)) {
            map.writeTo(out);
        }
    }

    AudioCacheMap read(String file) throws IOException {
        return AudioCacheMap.readFrom(app.openFileInput(file));
    }

    @Test
    public void downloadIntentFetchesTrackAndALaterRequestIsServedFromCache() throws Exception {
        AudioCacheService[] bound = new AudioCacheService[1];
        app.bindService(new Intent(app, AudioCacheService.class), new ServiceConnection() {
            @Override
            @SuppressWarnings("unchecked")
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound[0] = ((ServiceBinder<AudioCacheService>) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        Host.idle();
        assertSame(cache, bound[0]);

        String url = url("/dl/song.mp3");
        cache.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(URI, url), 0, 1);
        assertEquals(QUEUED, cache.getCacheItem(url).status);
        Host.runStartedServices(cache);
        File file = new File(cache.getCacheDirectory(), cache.getCacheFileName(url));
        assertEquals(asList("audio/*"), accepts);
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        assertEquals(asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(url));
        assertEquals("song.mp3 70000/70000", notes.get(notes.size() - 1));
        assertEquals(file.getPath(), last("DOWNLOADED").getStringExtra(TO_PATH));
        assertEquals(file.getPath(), cache.getCachePath(url));
        assertTrue(cache.isDownloaded(url) && cache.getCacheItem(url).pinned);

        assertTrue(cache.enqueueDownload(url));
        Host.runStartedServices(cache);
        assertEquals(file.getPath(), last("ALREADY_IN_CACHE").getStringExtra(TO_PATH));
        assertEquals(READY, cache.getCacheItem(url).status);
        assertEquals(1, accepts.size());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelDownloadStopsTheRunningDownload() throws Exception {
        String url = url("/slow/cut.mp3");
        assertTrue(cache.startDownload(url, false, false, null));
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class).create();
        downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        Host.waitFor(() -> held.getCount() == 0 && cache.getCacheItem(url).status == DOWNLOADING);

        cache.cancelDownload(url);
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals(FileDownloader.ACTION_CANCEL, cancel.getAction());
        downloader.get().onStartCommand(cancel, 0, 2);
        release.countDown();
        Host.waitFor(() -> cache.getCacheItem(url).status == CANCELLED);
        String path = cache.getCachePath(url);
        assertFalse(new File(path).exists() || new File(path + ".part").exists());
        downloader.destroy();
    }

    @Test
    public void deleteIntentRemovesDownloadedFileAndUnpinsEntry() throws Exception {
        String url = url("/del/kept.mp3");
        File file = new File(cache.getCacheDirectory(), "kept.mp3");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), BODY);
        assertTrue(cache.enqueueDownload(url));
        Host.runStartedServices(cache);
        assertTrue(accepts.isEmpty());
        assertTrue(cache.isDownloaded(url));

        CacheItem item = cache.getCacheItem(url);
        cache.onStartCommand(new Intent(P + "AudioCache.action.DELETE").putExtra(URI, url), 0, 1);
        // the service is gone before the deletion ends
        cache.onDestroy();
        Host.waitFor(() -> last("DELETED") != null);
        assertEquals(file.getPath(), last("DELETED").getStringExtra(TO_PATH));
        assertFalse(file.exists());
        assertEquals(READY, item.status);
        assertFalse(item.pinned);
    }

    @Test
    public void saveLoadAndSwitchFileWriteAndReadCacheFiles() throws Exception {
        String a = "sl-a.cache", b = "sl-b.cache", u = "http://localhost/sl/u.mp3", v = "http://localhost/sl/v.mp3";
        write(b, v);
        cache.setPinned(u, true);
        cache.switchFile(a);
        Host.runStartedServices(cache);
        assertNotNull(last("ERROR"));
        assertTrue(cache.getCacheItem(u).pinned);

        cache.setStatus(u, DOWNLOADED);
        cache.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 1);
        Host.runStartedServices(cache);
        assertEquals(a, last("SAVED").getStringExtra(NAME));
        cache.setStatus(u, ERROR);
        cache.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE"), 0, 1);
        Host.runStartedServices(cache);
        assertEquals(a, last("LOADED").getStringExtra(NAME));
        assertTrue(cache.isDownloaded(u));

        cache.setProgressWithStatus(u, 5, CANCELLED);
        cache.switchFile(b);
        Host.runStartedServices(cache);
        assertEquals(CANCELLED, read(a).getStatus(u));
        assertEquals(b, last("LOADED").getStringExtra(NAME));
        assertTrue(cache.isDownloaded(v));
        assertFalse(cache.containsEntry(u));
    }

    @Test
    public void mergeCacheMergesAnotherFileOnceAndDeletesIt() throws Exception {
        String other = "mg-other.cache", u = "http://localhost/mg/u.mp3";
        write(other, "http://localhost/mg/v.mp3");
        cache.switchFile("mg-current.cache");
        Host.runStartedServices(cache);
        cache.setStatus(u, QUEUED);

        cache.mergeCache(other);
        Host.runStartedServices(cache);
        assertEquals(other, last("LOADED").getStringExtra(NAME));
        assertTrue(cache.containsEntry(u) && cache.isDownloaded("http://localhost/mg/v.mp3"));
        Host.waitFor(() -> !app.getFileStreamPath(other).exists());

        write(other, "http://localhost/mg/w.mp3");
        cache.mergeCache(other);
        Host.runStartedServices(cache);
        assertFalse(cache.containsEntry("http://localhost/mg/w.mp3"));
    }

    @Test
    public void downloadFinishingForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        String url = url("/up/later.mp3");
        cache.switchFile("up-a.cache");
        Host.runStartedServices(cache);
        assertTrue(cache.enqueueDownload(url));
        cache.switchFile("up-b.cache");
        Host.runStartedServices(cache);

        File file = new File(cache.getCacheDirectory(), "later.mp3");
        assertTrue(file.exists());
        assertEquals(file.getPath(), last("DOWNLOADED").getStringExtra(TO_PATH));
        assertFalse(cache.containsEntry(url));
        AudioCacheMap saved = read("up-a.cache");
        assertTrue(saved.isDownloaded(url) && saved.getItem(url).pinned);
        assertEquals(file.getPath(), saved.getPath(url));
    }

    @Test
    public void pastCapacityOldestUnpinnedEntryIsDeletedAndReported() throws Exception {
        File dir = new File(cache.getCacheDirectory(), "cap"), kept = new File(dir, "p.mp3"), old = new File(dir, "a.mp3"),
                full = new File(dir, "b");
        full.mkdirs();
        Files.write(kept.toPath(), BODY);
        Files.write(old.toPath(), BODY);
        Files.write(new File(full, "x").toPath(), BODY);
        AudioCacheMap map = new AudioCacheMap(3, null);
        map.setPath("p", kept.getPath());
        map.setPinned("p", true);
        map.setPath("a", old.getPath());
        map.setPath("b", full.getPath());
        AudioCacheService.registerMap("cap.cache", map);
        cache.switchFile("cap.cache");

        cache.setStatus("c", QUEUED);
        Host.waitFor(() -> last("DELETED") != null);
        assertEquals("a", last("DELETED").getStringExtra(URI));
        assertFalse(old.exists());
        cache.setStatus("d", QUEUED);
        Host.waitFor(() -> last("ERROR") != null);
        assertEquals(app.getString(R.string.unable_to_delete_file, full.getPath()), last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertTrue(kept.exists() && cache.containsEntry("p") && cache.containsEntry("c"));
        assertFalse(cache.containsEntry("a") || cache.containsEntry("b"));
    }

    @Test
    public void htmlAnswerAndFailedRequestEndInError() throws Exception {
        String html = url("/err/page.html"), missing = url("/err/missing.mp3");
        assertTrue(cache.startDownload(html, false, false, null));
        assertTrue(cache.startDownload(missing, false, false, null));
        Host.runStartedServices(cache);
        List<String> errors = new ArrayList<>();
        for (Intent i : got) {
            if (i.getAction().endsWith(".ERROR")) {
                errors.add(i.getStringExtra(P + "extra.FILE"));
            }
        }
        assertEquals(asList(app.getString(R.string.unable_to_download, html, "text/html"),
                app.getString(R.string.unable_to_download, missing, "HTTP 404")), errors);
        assertEquals(ERROR, cache.getCacheItem(html).status);
        assertEquals(ERROR, cache.getCacheItem(missing).status);
        assertFalse(new File(cache.getCachePath(html)).exists() || new File(cache.getCachePath(missing)).exists());
        assertFalse(cache.deleteCache(missing));
    }
}
