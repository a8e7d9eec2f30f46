/*
 * Exercises the three PlaylistManager intent services, mainly
 * Audioplayer_1606406829_320473ab74_PlaylistManager, through their LOAD, SAVE, EXPAND and CANCEL
 * actions. Each test builds a service with Robolectric and passes it intents through run. Every
 * matching local broadcast is recorded in events as "NAME value filename", where value is the
 * STATUS extra or, failing that, the playlist id. watch also logs the manager's status and its
 * three flags on each change to its shared preferences. sample and dump give a fixed playlist and
 * a one-line form for comparing playlists field by field.
 */
package dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * P is the package prefix and X the extras prefix shared by all three managers. M4, M7 and M9
     * are per-manager prefixes to which action. or broadcast. and a name are appended, as in M9 +
     * "action.SAVE".
     */
    static final String P = "dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.", X = P + "PlaylistManager.extra.",
            M4 = P + "Audioplayer_1606406824_36833c67a9.PlaylistManager.",
            M7 = P + "Audioplayer_1606406827_92070e61dd.PlaylistManager.",
            M9 = P + "Audioplayer_1606406829_320473ab74.PlaylistManager.";
    final Application app = Host.app();
    final List<String> events = new ArrayList<>();
    /**
     * Held in a field because SharedPreferences keeps change listeners only weakly, so a listener
     * referenced from nowhere else could be collected and stop logging.
     */
    OnSharedPreferenceChangeListener watcher;

    @Test
    public void loadsSavedPlaylistWhateverItsAge() throws Exception {
        Playlist saved = sample();
        new Playlist.PlaylistLoader(saved).save(app, "pl.json");
        // Three days back, 3 * 86400000 ms; with no MAX_AGE_MILLISECS extra the file is still
        // expected to load.
        app.getFileStreamPath("pl.json").setLastModified(System.currentTimeMillis() - 3 * 86400000L);
        Audioplayer_1606406829_320473ab74_PlaylistManager.setLoadedPlaylist(null);
        List<String> seen = watch();
        run(m9(), Audioplayer_1606406829_320473ab74_PlaylistManager.createLoadIntent(app, "pl.json"));
        assertEquals(asList("PLAYLIST_LOADED pl1 pl.json"), events);
        // Each entry is the status followed by the E, L and S flags: LOADING sets only
        // isLoadingOrExpanding, and FRESH clears all three.
        assertEquals(asList("LOADING -L-", "FRESH ---"), seen);
        Playlist got = Audioplayer_1606406829_320473ab74_PlaylistManager.getLoadedPlaylist();
        assertEquals(dump(saved), dump(got));
        // The loaded playlist is also handed to AudioService.playlist as the same object.
        assertSame(got, AudioService.playlist);
    }

    @Test
    public void expandsFromStringArraysAndSaves() throws Exception {
        Playlist before = sample();
        Audioplayer_1606406829_320473ab74_PlaylistManager.setLoadedPlaylist(before);
        List<String> seen = watch();
        // A non-null file name turns on SAVE_AFTER_EXPANDING, so EXPANDED is followed by SAVED to
        // x.json.
        run(m9(), expand("x.json", R.array.playlist_files));
        assertEquals(asList("PLAYLIST_EXPANDED pl1 null", "PLAYLIST_SAVED null x.json"), events);
        assertEquals(asList("EXPANDING ELS", "EXPANDED ---", "SAVING --S", "SAVED ---"), seen);
        assertSame(Audioplayer_1606406829_320473ab74_PlaylistManager.getLoadedPlaylist(), AudioService.playlist);
        // Expanding keeps id, title, description, author, image URL and date, empties category,
        // language and info, and replaces the one sample track with the three from the arrays.
        assertEquals("pl1;Title;d;a;i;42;;;"
                + "|https://example.com/audio/morning.mp3,Morning,A short morning piece,music"
                + "|https://example.com/audio/river.mp3,River,Sounds of a river,nature"
                + "|https://example.com/audio/evening.mp3,Evening,A quiet evening piece,music",
                dump(Audioplayer_1606406829_320473ab74_PlaylistManager.getLoadedPlaylist()));
        assertTrue(app.getFileStreamPath("x.json").isFile());
    }

    @Test
    public void savesCurrentPlaylistElseReportsError() throws Exception {
        listen(M9);
        IntentService m = m9();
        Audioplayer_1606406829_320473ab74_PlaylistManager.setLoadedPlaylist(sample());
        run(m, job(M9, "SAVE", "s.json"));
        // With no FILENAME extra, the error names no file.
        run(m, new Intent(M9 + "action.SAVE"));
        Audioplayer_1606406829_320473ab74_PlaylistManager.setLoadedPlaylist(null);
        // With no current playlist, SAVE reports ERROR_SAVING and creates no file.
        run(m, job(M9, "SAVE", "t.json"));
        assertEquals(asList("PLAYLIST_SAVED null s.json", "ERROR ERROR_SAVING null", "ERROR ERROR_SAVING t.json"),
                events);
        assertTrue(app.getFileStreamPath("s.json").isFile());
        assertFalse(app.getFileStreamPath("t.json").exists());
    }

    @Test
    public void cancelEndsLaterLoadAndExpand() throws Exception {
        new Playlist.PlaylistLoader(sample()).save(app, "c.json");
        Playlist current = sample();
        Audioplayer_1606406829_320473ab74_PlaylistManager.setLoadedPlaylist(current);
        listen(M9);
        IntentService m = m9();
        // CANCEL goes straight to onStartCommand with start id 1 rather than through run. It is
        // expected to make both later jobs report CANCELLED_* without changing the current
        // playlist, and the saved status ends as the last of them, CANCELLED_EXPANDING.
        m.onStartCommand(new Intent(M9 + "action.CANCEL"), 0, 1);
        run(m, job(M9, "LOAD", "c.json"));
        run(m, expand(null, R.array.playlist_files));
        assertEquals(asList("ERROR CANCELLED_LOADING c.json", "ERROR CANCELLED_EXPANDING null"), events);
        assertSame(current, Audioplayer_1606406829_320473ab74_PlaylistManager.getLoadedPlaylist());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audioplayer_1606406829_320473ab74_PlaylistManager.readStatus(app));
    }

    @Test
    public void loadAndExpandBranches() throws Exception {
        new Playlist.PlaylistLoader(sample()).save(app, "old.json");
        long now = System.currentTimeMillis();
        // One minute old, against a max age of 1000 ms below, so STALE.
        app.getFileStreamPath("old.json").setLastModified(now - 60000);
        // A one-byte file that does not parse as a playlist, giving ERROR_LOADING.
        try (FileOutputStream out = app.openFileOutput("bad.json", 0)) {
            out.write('x');
        }
        Audioplayer_1606406829_320473ab74_PlaylistManager.setLoadedPlaylist(null);
        listen(M9);
        IntentService m = m9();
        run(m, job(M9, "LOAD", "none.json"));
        run(m, job(M9, "LOAD", "old.json").putExtra(X + "MAX_AGE_MILLISECS", 1000L));
        // A timestamp a minute in the future is expected to count as STALE too.
        app.getFileStreamPath("old.json").setLastModified(now + 60000);
        run(m, job(M9, "LOAD", "old.json").putExtra(X + "MAX_AGE_MILLISECS", 1000L));
        run(m, job(M9, "LOAD", "bad.json"));
        // An empty file name gives an ERROR broadcast instead of PLAYLIST_NOT_LOADED; its file
        // name is "", hence the trailing space in the expected entry.
        run(m, job(M9, "LOAD", ""));
        run(m, expand(null, R.array.playlist_files));
        assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND none.json", "PLAYLIST_NOT_LOADED STALE old.json",
                "PLAYLIST_NOT_LOADED STALE old.json", "PLAYLIST_NOT_LOADED ERROR_LOADING bad.json",
                "ERROR ERROR_LOADING ", "ERROR ERROR_EXPANDING null"), events);
        assertNull(Audioplayer_1606406829_320473ab74_PlaylistManager.getLoadedPlaylist());

        Audioplayer_1606406829_320473ab74_PlaylistManager.setLoadedPlaylist(sample());
        // Uses Android's four-entry emailAddressTypes array as the file list, against the app's
        // title, description and type arrays.
        run(m, expand(null, android.R.array.emailAddressTypes));
        List<AudioItem> tracks = Audioplayer_1606406829_320473ab74_PlaylistManager.getLoadedPlaylist().tracks;
        // One track per file entry, so the sample's single track is replaced, not added to.
        assertEquals(4, tracks.size());
        AudioItem last = tracks.get(3);
        // The fourth track lies past the end of the other arrays and gets an empty title,
        // description and type.
        assertEquals(",,", last.title + "," + last.description + "," + last.trackType);
    }

    @Test
    public void saveAndLoadThrough92070e61dd() throws Exception {
        roundTrip(M7, make(Audioplayer_1606406827_92070e61dd_PlaylistManager.class),
                Audioplayer_1606406827_92070e61dd_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1606406827_92070e61dd_PlaylistManager::getCurrentPlaylist);
    }

    @Test
    public void saveAndLoadThrough36833c67a9() throws Exception {
        roundTrip(M4, make(Audioplayer_1606406824_36833c67a9_PlaylistManager.class),
                Audioplayer_1606406824_36833c67a9_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1606406824_36833c67a9_PlaylistManager::getCurrentPlaylist);
    }

    @Test
    public void expandThenCancelThroughTheOtherTwo() throws Exception {
        expandThenCancel(M7, make(Audioplayer_1606406827_92070e61dd_PlaylistManager.class),
                Audioplayer_1606406827_92070e61dd_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1606406827_92070e61dd_PlaylistManager::getCurrentPlaylist);
        // The M7 receiver stays registered, so events is cleared to keep the expected list for the
        // M4 run exact.
        events.clear();
        expandThenCancel(M4, make(Audioplayer_1606406824_36833c67a9_PlaylistManager.class),
                Audioplayer_1606406824_36833c67a9_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1606406824_36833c67a9_PlaylistManager::getCurrentPlaylist);
    }

    private void expandThenCancel(String m, IntentService s, Consumer<Playlist> set, Supplier<Playlist> get) throws Exception {
        listen(m);
        set.accept(sample());
        run(s, expand(m, null, R.array.playlist_files));
        assertEquals(3, get.get().tracks.size());
        assertSame(get.get(), AudioService.playlist);
        // Cancel first, then the same expand must end in CANCELLED_EXPANDING.
        s.onStartCommand(new Intent(m + "action.CANCEL"), 0, 1);
        run(s, expand(m, null, R.array.playlist_files));
        assertEquals(asList("PLAYLIST_EXPANDED pl1 null", "ERROR CANCELLED_EXPANDING null"), events);
    }

    private void roundTrip(String m, IntentService s, Consumer<Playlist> set, Supplier<Playlist> get) throws Exception {
        listen(m);
        Playlist p = sample();
        set.accept(p);
        run(s, job(m, "SAVE", "r.json"));
        // Clearing the current playlist makes the LOAD result come from r.json alone.
        set.accept(null);
        run(s, job(m, "LOAD", "r.json"));
        assertEquals(asList("PLAYLIST_SAVED null r.json", "PLAYLIST_LOADED pl1 r.json"), events);
        assertEquals(dump(p), dump(get.get()));
    }

    /**
     * Each field is set to a distinct value so that dump shows any field a save, load or expand
     * drops.
     */
    private static Playlist sample() {
        Playlist p = new Playlist("pl1", "Title");
        p.description = "d";
        p.author = "a";
        p.imageUrl = "i";
        p.dateCreated = 42;
        p.category = "c";
        p.language = "l";
        p.info = "n";
        p.tracks.add(new AudioItem("https://example.com/t.mp3", "t", "td", "music"));
        return p;
    }

    private static String dump(Playlist p) {
        // String.join writes a null field as "null", so a field lost as null still shows in the
        // comparison.
        StringBuilder b = new StringBuilder(String.join(";", p.id, p.title, p.description, p.author, p.imageUrl,
                "" + p.dateCreated, p.category, p.language, p.info));
        for (AudioItem t : p.tracks) {
            b.append('|').append(String.join(",", t.url, t.title, t.description, t.trackType));
        }
        return b.toString();
    }

    private static IntentService m9() {
        return make(Audioplayer_1606406829_320473ab74_PlaylistManager.class);
    }

    private static <T extends IntentService> T make(Class<T> c) {
        return Robolectric.buildService(c).create().get();
    }

    private static Intent job(String m, String action, String file) {
        return new Intent(m + "action." + action).putExtra(X + "FILENAME", file);
    }

    private static Intent expand(String file, int filesId) {
        return expand(M9, file, filesId);
    }

    private static Intent expand(String m, String file, int filesId) {
        // SAVE_AFTER_EXPANDING is true only when a file name is given; titles, descriptions and
        // types always come from the app's arrays.
        return job(m, "EXPAND", file).putExtra(X + "FILES_RES_ID", filesId)
                .putExtra(X + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(X + "SAVE_AFTER_EXPANDING", file != null);
    }

    private static void run(IntentService s, Intent intent) throws Exception {
        Host.handle(s, intent);
        Host.idle();
    }

    private void listen(String m) {
        IntentFilter f = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"}) {
            f.addAction(m + "broadcast." + b);
        }
        // IntentFilter.match fails when an intent carries a category the filter lacks, so the
        // default category is added in case broadcasts carry it.
        f.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                String v = i.getStringExtra(X + "STATUS");
                // m.length() + 10 skips the manager prefix and "broadcast.", which is 10
                // characters long, leaving a name such as PLAYLIST_SAVED.
                events.add(i.getAction().substring(m.length() + 10) + " "
                        + (v != null ? v : i.getStringExtra(X + "PLAYLIST_ID")) + " " + i.getStringExtra(X + "FILENAME"));
            }
        }, f);
    }

    private List<String> watch() {
        listen(M9);
        List<String> seen = new ArrayList<>();
        // Logs the status and the three flag checks, as E, L, S or "-", on every preference
        // change, for example "EXPANDING ELS" while expanding.
        watcher = (sp, key) -> seen.add(Audioplayer_1606406829_320473ab74_PlaylistManager.readStatus(app) + " "
                + (Audioplayer_1606406829_320473ab74_PlaylistManager.isExpanding(app) ? "E" : "-")
                + (Audioplayer_1606406829_320473ab74_PlaylistManager.isLoadingOrExpanding(app) ? "L" : "-")
                + (Audioplayer_1606406829_320473ab74_PlaylistManager.isSavingOrExpanding(app) ? "S" : "-"));
        // The preferences file is named after M9 without its trailing dot; mode 0 is MODE_PRIVATE.
        app.getSharedPreferences(M9.substring(0, M9.length() - 1), 0).registerOnSharedPreferenceChangeListener(watcher);
        return seen;
    }
}
