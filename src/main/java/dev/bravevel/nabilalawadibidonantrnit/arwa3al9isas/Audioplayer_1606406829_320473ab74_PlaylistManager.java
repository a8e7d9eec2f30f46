/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome to the app through local broadcasts. Every status
 * change is kept in a volatile field for the broadcasts and is also written to shared preferences,
 * so readStatus and the is... helpers can query it from other components, even after the service
 * has stopped. The current playlist is held in a static field. A successful load sets it and an
 * expansion replaces it, while ACTION_EXPAND and ACTION_SAVE read it, so a load or
 * setLoadedPlaylist must come first. A cancel request is handled in onStartCommand on the main
 * thread, which sets flags that the worker thread checks.
 */
package dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1606406829_320473ab74_PlaylistManager extends IntentService {

    /**
     * PREFIX builds the broadcast actions and getPrefix, while EXTRA_PREFIX builds the extra keys.
     * Because the two strings differ, receivers should use these constants and not build their own
     * names.
     */
    private static final String
            PREFIX = "dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.Audioplayer_1606406829_320473ab74.PlaylistManager",
            EXTRA_PREFIX = "dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.PlaylistManager"
            ;

    static final String
            ACTION_EXPAND = "dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.Audioplayer_1606406829_320473ab74.PlaylistManager.action.EXPAND",
            ACTION_SAVE =   "dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.Audioplayer_1606406829_320473ab74.PlaylistManager.action.SAVE",
            ACTION_CANCEL = "dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.Audioplayer_1606406829_320473ab74.PlaylistManager.action.CANCEL",
            ACTION_LOAD =   "dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.Audioplayer_1606406829_320473ab74.PlaylistManager.action.LOAD",

            BROADCAST_PLAYLIST_SAVED = PREFIX + ".broadcast.PLAYLIST_SAVED",
            BROADCAST_PLAYLIST_LOADED = PREFIX + ".broadcast.PLAYLIST_LOADED",
            BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + ".broadcast.PLAYLIST_NOT_LOADED",
            BROADCAST_PLAYLIST_EXPANDED = PREFIX + ".broadcast.PLAYLIST_EXPANDED",
            BROADCAST_ERROR = PREFIX + ".broadcast.ERROR",

            PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID",
            EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS",
            EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME",
            EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID",
            EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID",
            EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID",
            EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING",
            EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS"
            ;

    /**
     * The preferences file holds a single entry, the last status under KEY_STATUS. saveStatus
     * writes it and readStatus reads it.
     */
    private static final String
            PREFS_NAME = "dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.Audioplayer_1606406829_320473ab74.PlaylistManager",
            KEY_STATUS = "STATUS"
            ;

    /**
     * This is static, so it outlives each short-lived service instance. A successful load or
     * expansion sets it, and the expand and save actions read it.
     */
    private static Playlist loadedPlaylist;

    /**
     * These fields are volatile because onStartCommand and onDestroy read them on the main thread
     * while onHandleIntent replaces them on the worker thread. The loader field is also reused for
     * saving.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only a cancel intent sets this, and it stays true for the rest of this instance. A later
     * queued load still runs but reports CANCELLED_LOADING, and a later expand stops before doing
     * any work.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    @Override
    public void onCreate() {
        super.onCreate();

        // The broadcaster must exist before any intent is handled, because every result is sent
        // through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader wraps the playlist being written, so only a loader that is
        // still opening or reading is marked as stopped by the service.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isOpening() || loader.isReading()) {
                loader.cancelReason = Playlist.PlaylistLoader.LoadCancelReason.SERVICE_STOPPED;
            }
        }

        if (expander != null) {
            if  (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    public Audioplayer_1606406829_320473ab74_PlaylistManager() {
        // The string passed to super names the worker thread.
        super("Audioplayer_1606406829_320473ab74_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist. A load intent built without
     * this extra falls back to one day in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String uniqueName) {

        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1606406829_320473ab74_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, uniqueName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Loads the playlist saved under the given name from local storage.
     * @param uniqueName the name by which the playlist to load is saved
     * @param expiry     maximum age in milliseconds after which the loaded file is deemed stale.
     *                   This age is computed as the difference between the current time and the file's last
     *                   modification time. If it exceeds this value, or the last modification is in the
     *                   future, sets the status to {@code STALE} and returns {@code null}.
     *                   A value of zero or less disables the check.
     * @return the loaded playlist or {@code null}
     */
    private Playlist loadPlaylist(String uniqueName, long expiry) {

        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return null;

        Playlist pl = null;
        try {
            // The time is sampled before open, so the age is measured from the moment the load
            // began.
            long now = System.currentTimeMillis();

            loader.open(this, uniqueName);
            if ( !loader.isCancelled() && !loader.hasFailed() ) {
                long age = now - loader.lastModified;
                // For example, with an expiry of 86,400,000 and a file changed 2 hours ago, the
                // age is 7,200,000, which is within the limit, so the file is read. A modification
                // time in the future gives a negative age and leads to STALE.
                if (expiry <= 0 || (age >= 0 && age <= expiry)) {
                    pl = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService receives the playlist here on the worker thread, before
                    // onHandleIntent stores it as the loaded playlist and broadcasts it.
                    AudioService.onPlaylistLoaded(pl);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } else if (!loader.isCancelled()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            // If the loader was cancelled, this returns null and the caller sets CANCELLED_LOADING.
            return pl;
        } catch (FileNotFoundException e) {
            // FileNotFoundException is caught before IOException because it is a subclass. Both
            // paths return null, since pl is only set when read completes.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return pl;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sp == null) {
            return ret;
        }

        // If no status was ever written, the key is absent and UNKNOWN is returned.
        if ( sp.contains(KEY_STATUS) ) {
            // The stored string always comes from value.name() in saveStatus, so valueOf maps it
            // back to the same constant.
            ret = PlaylistStatus.valueOf( sp.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()) );
        }

        return ret;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {

            // LOADING is persisted first, so isLoadingOrExpanding returns true for the whole read.
            setStatus(PlaylistStatus.LOADING);
            Playlist pl = null;
            Intent in = null;
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // The default of 1000 * 3600 * 24 = 86,400,000 ms (one day) applies only when the
            // extra is absent.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 3600L * 24L);
            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
            } else {
                pl = loadPlaylist(fileName, maxAge);
                // Cancellation is checked after the load, so a cancel that arrives mid-load
                // discards any result. A cancelled expander from an earlier expand in this
                // instance also counts.
                if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else {
                    if (pl != null) {
                        if (pl != null) {
                            in = new Intent();
                            in.setAction(BROADCAST_PLAYLIST_LOADED);
                            in.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast, so receivers that call
                            // getLoadedPlaylist see the new playlist.
                            setLoadedPlaylist(pl);
                            in.putExtra(EXTRA_FILENAME, fileName);
                            in.putExtra(PLAYLIST_ID, pl.id);
                            broadcaster.sendBroadcast(in);
                        }
                    } else {
                        // nothing usable on disk: report the status loadPlaylist() left behind
                        in = new Intent();
                        in.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        in.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here the status is the one loadPlaylist left behind, such as STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        in.putExtra(EXTRA_STATUS, status.name());
                        in.putExtra(EXTRA_FILENAME, fileName);
                        broadcaster.sendBroadcast(in);
                    }
                }
            }

        } else if (ACTION_EXPAND.equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);
            Playlist in = getLoadedPlaylist();
            final Playlist out;

            if (in != null) {

                // The id is captured before expanding, so the cancel and error broadcasts name the
                // playlist that was being expanded.
                String unexpandedPlaylistId = in.id;

                // All four ids default to 0 when missing. The caller must pass valid string-array
                // resources, because getStringArray looks up each one.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The playlist is saved only when the flag is true and the name is not empty. A
                // null name passes this test, and savePlaylist then reports ERROR_SAVING.
                final boolean save = !"".equals(fileName) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A cancel received before this intent ran ends the expansion here, before any
                // resources are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, in.id);
                    return;
                } else {
                    if (in != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(in.id, in.title);
                            if (expander != null) {

                                String[] files = res.getStringArray(filesResId),
                                        titles = res.getStringArray(titlesResId),
                                        descrs = res.getStringArray(descrsResId),
                                        trackTypes = res.getStringArray(trackTypesResId);

                                // The expander is built with only the id and title, so the rest of
                                // the metadata is copied from the loaded playlist.
                                expander.description = in.description;
                                expander.imageUrl = in.imageUrl;
                                expander.author = in.author;
                                expander.dateCreated = in.dateCreated;
                                out = expander.expand(files, titles, descrs, trackTypes).build();
                            } else {
                                out = null;
                            }
                        } else {
                            out = null;
                        }
                    } else {
                        out = null;
                    }
                }

                // A cancellation during expand is checked first, so a cancelled result is never
                // broadcast as expanded or saved, even when out is not null.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpandedPlaylistId);
                } else if (out != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    Intent in2;

                    // Passes the expanded playlist, which then replaces the loaded one.
                    AudioService.onPlaylistExpanded(out);

                    if (out != null){
                        in2 = new Intent();
                        in2.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        in2.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the loaded one before the broadcast, so a
                        // later ACTION_SAVE writes the expanded version.
                        setLoadedPlaylist(out);
                        in2.putExtra(PLAYLIST_ID, out.id);
                        broadcaster.sendBroadcast(in2);
                    }

                    // The save runs after the EXPANDED broadcast, so receivers see EXPANDED first
                    // and then either SAVED or an error.
                    if (save) {
                        savePlaylist(out, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, unexpandedPlaylistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {

            setStatus(PlaylistStatus.SAVING);
            // This saves whatever playlist is currently loaded. If nothing is loaded, savePlaylist
            // reports ERROR_SAVING.
            savePlaylist(getLoadedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {

            // cancellation itself is handled in onStartCommand()
        }
    }

    /**
     * If the playlist or the name is missing, the method broadcasts ERROR_SAVING with the name,
     * which may be null. Otherwise loader is replaced by one wrapping pl, and onDestroy skips it
     * because the status is SAVING.
     */
    private void savePlaylist(Playlist pl, String uniqueName) {

        if (pl == null ||
            uniqueName == null ||
            "".equals(uniqueName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(uniqueName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(pl);
        if (loader == null)
            return;

        try {
            loader.save(this, uniqueName);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(uniqueName);
        } catch (IOException e) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            e.printStackTrace();
            broadcastError(uniqueName, null);
        }
    }

    /**
     * Each change updates the field read by the broadcasts and persists it for readStatus.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String uniqueName) {
        Intent in = new Intent();
        in.setAction(BROADCAST_PLAYLIST_SAVED);
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra(EXTRA_FILENAME, uniqueName);
        broadcaster.sendBroadcast(in);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sp == null) {
            return;
        }

        SharedPreferences.Editor editor = sp.edit();
        if (editor == null) {
            return;
        }
        editor.putString(key, value.name());
        // commit writes synchronously on the worker thread, so the new status is stored before the
        // next step runs.
        editor.commit();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.cancelReason = Playlist.PlaylistLoader.LoadCancelReason.SERVICE_STOPPED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // super still queues every intent, including ACTION_CANCEL, which onHandleIntent then
        // ignores.
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastError(String fileName, String originalPlaylistId) {
        Intent in = new Intent();
        in.setAction(BROADCAST_ERROR);
        in.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is always included, while the file name and playlist id are added only when
        // they are not null.
        in.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            in.putExtra(EXTRA_FILENAME, fileName);
        }
        if (originalPlaylistId != null) {
            in.putExtra(PLAYLIST_ID, originalPlaylistId);
        }
        broadcaster.sendBroadcast(in);
    }

    static Playlist
    getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean
    isExpanding(ContextWrapper contextWrapper) {

        // These helpers read the persisted status, not the field, so they reflect the last status
        // written by any instance.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean
    isLoadingOrExpanding(ContextWrapper contextWrapper) {

        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean
    isSavingOrExpanding(ContextWrapper contextWrapper) {

        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static void
    setLoadedPlaylist(Playlist pl) {
        loadedPlaylist = pl;
    }

    public static String
    getPrefix() {
        // The returned value is PREFIX followed by a dot, which matches the start of each
        // broadcast action.
        return PREFIX + ".";
    }
}
