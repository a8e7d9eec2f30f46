/*
 * Drives the audio player activity and its subclass Audioplayer_1606406827_92070e61dd under
 * Robolectric, checking playlist start-up, download and cached playback, recording of failed
 * loads, and the track-info dialog. Before each test, serve starts a local HttpServer. start binds
 * an AudioCacheService through Host, builds and sets up the activity, then runs the services it
 * started; it keeps the cache in a field so later calls in the same test work on that instance.
 * Helpers show a playlist, tap or long-press rows through the ListView, and read back the latest
 * dialog message or toast.
 */
package dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private HttpServer server;
    private String base;
    private AudioCacheService cache;

    @Before
    public void serve() throws Exception {
        // Port 0 asks the system for a free port, read back into base below; a backlog of 0 means
        // the system default.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", x -> {
            byte[] body = "audio".getBytes();
            // Only paths ending in .mp3 succeed, so a .wav URL gets a 404 and takes the failure
            // path.
            boolean found = x.getRequestURI().getPath().endsWith(".mp3");
            x.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A length of -1 tells HttpServer there is no body, as for the 404; for a 200 it is 5,
            // the size of "audio".
            x.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            if (found) {
                x.getResponseBody().write(body);
            }
            x.close();
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private <T extends Audioplayer_1606406829_320473ab74> T start(Class<T> type) throws Exception {
        cache = Host.bindCache();
        T player = Robolectric.buildActivity(type).setup().get();
        Host.runStartedServices(cache);
        return player;
    }

    private static void show(Audioplayer_1606406829_320473ab74 player, String... urls) {
        Playlist pl = new Playlist("test", "Test");
        for (String url : urls) {
            // Every track gets title Title, description Desc and type music, which the expected
            // track-info strings below are built from.
            pl.tracks.add(new AudioItem(url, "Title", "Desc", "music"));
        }
        player.showPlaylist(pl);
    }

    private static List<String> titles(Audioplayer_1606406829_320473ab74 player) {
        List<String> titles = new ArrayList<>();
        ListAdapter adapter = player.getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add((String) adapter.getItem(i));
        }
        return titles;
    }

    private static void cached(String url, String path) {
        // Writes straight into the cache map kept under AUDIO_CACHE_FILE and marks the URL
        // DOWNLOADED, so nothing is fetched. The path need not exist, since its metadata is
        // supplied through ShadowMediaMetadataRetriever.
        AudioCacheMap map = AudioCacheService.getMap(Audioplayer_1606406829_320473ab74.AUDIO_CACHE_FILE);
        map.setPath(url, path);
        map.setStatus(url, CacheItem.Status.DOWNLOADED);
    }

    private static void tap(Audioplayer_1606406829_320473ab74 player, int position) {
        shadowOf(player.getListView()).performItemClick(position);
    }

    private static void longPress(Audioplayer_1606406829_320473ab74 player, int position) {
        ListView list = player.getListView();
        // Calls the long-click listener directly, with a null view and the position doubling as
        // id, since performItemClick only reaches the ordinary click listener.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
    }

    private static String message() {
        // Reads the message of the most recent alert dialog; if none was shown,
        // getLatestAlertDialog gives null and this call fails.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void unreadable(String url, String path) {
        cached(url, path);
        // Makes setDataSource on that path throw IllegalArgumentException, so reading tags from
        // the cached file fails.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException());
    }

    private static void assertToast(Audioplayer_1606406829_320473ab74 player, int position) throws Exception {
        longPress(player, position);
        // Waits until a toast exists before reading its text; afterwards dialog 3 must not be
        // present.
        Host.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(player).getDialogById(3));
    }

    @Test
    public void startBuildsPlaylistFromArraysOnFirstRunThenLoadsSavedFile() throws Exception {
        Audioplayer_1606406829_320473ab74 first = start(Audioplayer_1606406829_320473ab74.class);
        // The first start is expected to show the three titles from the string arrays and to have
        // written PLAYLIST_FILE, which the loader reads next.
        assertEquals(Arrays.asList("Morning", "River", "Evening"), titles(first));
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(first, Audioplayer_1606406829_320473ab74.PLAYLIST_FILE);
        Playlist saved = loader.read(first);
        saved.tracks.remove(0);
        // Dropping the first track and saving lets the second start prove that it reads the saved
        // file rather than rebuilding from the arrays.
        new Playlist.PlaylistLoader(saved).save(first, Audioplayer_1606406829_320473ab74.PLAYLIST_FILE);
        assertEquals(Arrays.asList("River", "Evening"), titles(start(Audioplayer_1606406829_320473ab74.class)));
    }

    @Test
    public void tapDownloadsTrackIntoCacheAndPlaysItThenPlaysItFromCache() throws Exception {
        Audioplayer_1606406829_320473ab74 player = start(Audioplayer_1606406829_320473ab74.class);
        String url = base + "tap.mp3";
        show(player, url);
        tap(player, 0);
        // The cache path is known before the download runs, so media info can be registered for it
        // first.
        String path = cache.getCachePath(url);
        // ShadowMediaPlayer prepares only a data source it has info for: here one that is 1000 ms
        // long with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        Host.runStartedServices(cache);
        assertEquals("audio", new String(Files.readAllBytes(new File(path).toPath())));
        MediaPlayer downloaded = player.mediaPlayer;
        assertTrue(downloaded.isPlaying());
        tap(player, 0);
        Host.idle();
        // The second tap plays from the cache and is expected to use a new MediaPlayer rather than
        // the one from the download.
        assertNotSame(downloaded, player.mediaPlayer);
        assertTrue(player.mediaPlayer.isPlaying());
    }

    @Test
    public void failedLoadRecordsUrlForCodesMinusOneAndMinusThreeOnly() throws Exception {
        Audioplayer_1606406829_320473ab74 player = start(Audioplayer_1606406829_320473ab74.class);
        String missing = base + "missing.wav", cancelled = base + "cancelled.mp3";
        // Three rows: a .wav the server answers with 404, an .mp3 whose download is marked
        // CANCELLED after its tap, and an empty URL.
        show(player, missing, cancelled, "");
        tap(player, 0);
        Host.runStartedServices(cache);
        assertEquals(missing, player.failedUrl);
        tap(player, 1);
        cache.setStatus(cancelled, CacheItem.Status.CANCELLED);
        Host.idle();
        // A cancelled download must leave failedUrl at the earlier value.
        assertEquals(missing, player.failedUrl);
        tap(player, 2);
        // An empty URL records "" at once, without running the cache service.
        assertEquals("", player.failedUrl);
    }

    @Test
    public void longPressShowsWaitingDialogThenInfoReadFromCachedFile() throws Exception {
        Audioplayer_1606406829_320473ab74 player = start(Audioplayer_1606406829_320473ab74.class);
        // The URL is never fetched: cached() marks it DOWNLOADED at a path whose tags come from
        // the shadow retriever.
        String url = "https://example.com/tagged.mp3", path = "/music/tagged.mp3";
        show(player, url);
        cached(url, path);
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_TITLE, "Tag title");
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_AUTHOR, "Notes");
        longPress(player, 0);
        assertEquals(player.getString(R.string.getting_track_info), message());
        Host.waitFor(() -> player.showingInfo);
        assertNull(shadowOf(player).getDialogById(3));
        // METADATA_KEY_AUTHOR appears as Description, Comment stays empty, and Type comes from the
        // playlist item.
        assertEquals("URL: " + url + "\nTitle: Tag title\nArtist: Artist\nDescription: Notes\nComment: \nType: music",
                message());
        // Advancing the main looper by TRACK_INFO_TIME_LIMIT checks that no toast appears even
        // after that limit has passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Audioplayer_1606406829_320473ab74.TRACK_INFO_TIME_LIMIT));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void trackInfoFallsBackToItemWhenNotCachedAndToastsWhenUnreadable() throws Exception {
        Audioplayer_1606406829_320473ab74 player = start(Audioplayer_1606406829_320473ab74.class);
        String plain = "https://example.com/plain.mp3", broken = "https://example.com/broken.mp3";
        show(player, plain, broken);
        unreadable(broken, "/music/broken.mp3");
        longPress(player, 0);
        Host.idle();
        assertNull(shadowOf(player).getDialogById(3));
        // An uncached URL gets an empty Title and Description even though the item has Title and
        // Desc; only URL and Type are filled.
        assertEquals("URL: " + plain + "\nTitle: \nArtist: \nDescription: \nComment: \nType: music", message());
        // A cached file whose tags cannot be read gives the toast instead of the info dialog.
        assertToast(player, 1);
    }

    @Test
    public void subclassShowsTrackInfoFromItsOwnFields() throws Exception {
        Audioplayer_1606406827_92070e61dd player = start(Audioplayer_1606406827_92070e61dd.class);
        String url = "https://example.com/sub-tagged.mp3", path = "/music/sub-tagged.mp3";
        String plain = "https://example.com/sub-plain.mp3";
        show(player, url, plain, "https://example.com/sub-broken.mp3");
        cached(url, path);
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_GENRE, "Genre");
        unreadable("https://example.com/sub-broken.mp3", "/music/sub-broken.mp3");
        longPress(player, 0);
        Host.waitFor(() -> player.trackInfoShown);
        // The subclass puts Title first and the URL last as Location; Title comes out as the
        // item's Title, since no title tag is registered.
        assertEquals("Title: Title\nArtist: Artist\nAlbum: Album\nGenre: Genre\nComment: \nLocation: " + url, message());
        longPress(player, 1);
        Host.idle();
        // Unlike in the base class, an uncached row keeps the item's title.
        assertEquals("Title: Title\nArtist: \nAlbum: \nGenre: \nComment: \nLocation: " + plain, message());
        assertToast(player, 2);
    }

    @Test
    public void subclassRecordsFailedLoadInItsOwnField() throws Exception {
        Audioplayer_1606406827_92070e61dd player = start(Audioplayer_1606406827_92070e61dd.class);
        String missing = base + "sub-missing.wav";
        show(player, missing, "");
        tap(player, 0);
        Host.runStartedServices(cache);
        assertEquals(missing, player.lastFailedUrl);
        // The subclass records failures in lastFailedUrl and leaves the inherited failedUrl null.
        assertNull(player.failedUrl);
        tap(player, 1);
        assertEquals("", player.lastFailedUrl);
    }
}
