/*
 * Runs playlist loading, expansion and saving on a background worker, reports each outcome through
 * in-process broadcasts and keeps a status value in shared preferences. The action of each intent
 * picks a branch in onHandleIntent. Load and save go through a PlaylistLoader, and expand feeds
 * four string-array resources into a PlaylistExpander. The static currentPlaylist is the shared
 * state: expand and save read it, and a successful load or expand replaces it. Cancel requests are
 * handled in onStartCommand, which sets volatile fields that the worker checks after each long
 * step, and static helpers read the stored status back for other components.
 */
package dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1606406824_36833c67a9_PlaylistManager extends IntentService {
    /**
     * Besides prefixing names, this value minus its trailing dot is the shared-preferences file
     * name used by saveStatus and readStatus, so changing it moves where status is stored and
     * read.
     */
    private static final String PACKAGE_PREFIX
            = "dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.Audioplayer_1606406824_36833c67a9.PlaylistManager.";
    private static final String ACTION_PREFIX
            = "dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.Audioplayer_1606406824_36833c67a9.PlaylistManager.action.";
    private static final String BROADCAST_PREFIX
            = "dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.Audioplayer_1606406824_36833c67a9.PlaylistManager.broadcast.";
    /**
     * Extras are matched only by their exact key string, so senders and receivers must build keys
     * from these constants.
     */
    private static final String EXTRA_PREFIX
            = "dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.PlaylistManager.extra.";

    public static String getPackagePrefix() {
        return Audioplayer_1606406824_36833c67a9_PlaylistManager.PACKAGE_PREFIX;
    }

    /**
     * onHandleIntent dispatches by string equality against these action names.
     */
    private static final String LOAD_ACTION = Audioplayer_1606406824_36833c67a9_PlaylistManager.ACTION_PREFIX
            + "LOAD";
    private static final String EXPAND_ACTION = Audioplayer_1606406824_36833c67a9_PlaylistManager.ACTION_PREFIX
            + "EXPAND";
    private static final String SAVE_ACTION = Audioplayer_1606406824_36833c67a9_PlaylistManager.ACTION_PREFIX
            + "SAVE";
    /**
     * Public so other components can send it; onStartCommand acts on it before the intent is
     * queued.
     */
    public static final String CANCEL_ACTION = Audioplayer_1606406824_36833c67a9_PlaylistManager.ACTION_PREFIX
            + "CANCEL";

    /**
     * Actions of the local broadcasts sent by the broadcast methods below.
     */
    private static final String PLAYLIST_SAVED_BROADCAST
            = Audioplayer_1606406824_36833c67a9_PlaylistManager.BROADCAST_PREFIX
            + "PLAYLIST_SAVED";
    private static final String PLAYLIST_LOADED_BROADCAST
            = Audioplayer_1606406824_36833c67a9_PlaylistManager.BROADCAST_PREFIX
            + "PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST
            = Audioplayer_1606406824_36833c67a9_PlaylistManager.BROADCAST_PREFIX
            + "PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST
            = Audioplayer_1606406824_36833c67a9_PlaylistManager.BROADCAST_PREFIX
            + "PLAYLIST_EXPANDED";
    private static final String ERROR_BROADCAST
            = Audioplayer_1606406824_36833c67a9_PlaylistManager.BROADCAST_PREFIX
            + "ERROR";

    private static final String TITLES_RES_ID_EXTRA_NAME
            = Audioplayer_1606406824_36833c67a9_PlaylistManager.EXTRA_PREFIX
            + "TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA_NAME
            = Audioplayer_1606406824_36833c67a9_PlaylistManager.EXTRA_PREFIX
            + "DESCRIPTIONS_RES_ID";
    private static final String FILES_RES_ID_EXTRA_NAME
            = Audioplayer_1606406824_36833c67a9_PlaylistManager.EXTRA_PREFIX
            + "FILES_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA_NAME
            = Audioplayer_1606406824_36833c67a9_PlaylistManager.EXTRA_PREFIX
            + "TRACK_TYPES_RES_ID";
    /**
     * A value of 0 or less turns off the age check in loadPlaylist; when the extra is absent, the
     * load branch defaults to 86400000 ms, one day.
     */
    public static final String MAX_AGE_MILLISECS_EXTRA_NAME
            = Audioplayer_1606406824_36833c67a9_PlaylistManager.EXTRA_PREFIX
            + "MAX_AGE_MILLISECS";
    public static final String FILENAME_EXTRA_NAME
            = Audioplayer_1606406824_36833c67a9_PlaylistManager.EXTRA_PREFIX
            + "FILENAME";
    private static final String SAVE_AFTER_EXPANDING_EXTRA_NAME
            = Audioplayer_1606406824_36833c67a9_PlaylistManager.EXTRA_PREFIX
            + "SAVE_AFTER_EXPANDING";
    private static final String STATUS_EXTRA_NAME
            = Audioplayer_1606406824_36833c67a9_PlaylistManager.EXTRA_PREFIX
            + "STATUS";
    private static final String PLAYLIST_ID_EXTRA_NAME
            = Audioplayer_1606406824_36833c67a9_PlaylistManager.EXTRA_PREFIX
            + "PLAYLIST_ID";

    /**
     * Key under which the status enum's name is stored as a string.
     */
    private static final String STATUS_PREF_KEY = "STATUS";

    /**
     * Static, so it outlives a single service instance for as long as the process lives;
     * broadcastLoaded and broadcastExpanded replace it.
     */
    private static Playlist currentPlaylist = null;

    static Playlist getCurrentPlaylist() {
        return Audioplayer_1606406824_36833c67a9_PlaylistManager.currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        Audioplayer_1606406824_36833c67a9_PlaylistManager.currentPlaylist = playlist;
    }

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Written on the worker thread and read on the main thread in onDestroy and in the broadcast
     * methods, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a cancel intent and read by the worker; it starts false in each
     * new service instance.
     */
    private volatile boolean cancelled;

    /**
     * Hold the worker's current job so the main thread can cancel it; each load, save or expand
     * replaces them.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;

    /**
     * The name given to the superclass labels the worker thread.
     */
    public Audioplayer_1606406824_36833c67a9_PlaylistManager() {
        super("Audioplayer_1606406824_36833c67a9_PlaylistManager");
    }

    /**
     * Sets a max age of 0 so the stale check in loadPlaylist is skipped and a file of any age is
     * read.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        final Intent intent = new Intent(Audioplayer_1606406824_36833c67a9_PlaylistManager.LOAD_ACTION,
                null, context, Audioplayer_1606406824_36833c67a9_PlaylistManager.class);
        intent.putExtra(Audioplayer_1606406824_36833c67a9_PlaylistManager.FILENAME_EXTRA_NAME,
                fileName);
        // No limit for manually loading a playlist.
        intent.putExtra(Audioplayer_1606406824_36833c67a9_PlaylistManager.MAX_AGE_MILLISECS_EXTRA_NAME,
                0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this manager, so they rely on onCreate having run first;
        // broadcasts stay inside the app process.
        broadcastManager
                = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (null != intent) {
            final String intentAction = intent.getAction();
            if (Audioplayer_1606406824_36833c67a9_PlaylistManager.CANCEL_ACTION.equals(intentAction)) {
                cancelled = true;
                if (null != loader) {
                    loader.cancelReason = Playlist.PlaylistLoader.LoadCancelReason.SERVICE_STOPPED;
                }
                if (null != expander) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // The superclass still queues every intent, including cancel, which onHandleIntent then
        // ignores.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (null == intent) {
            return;
        }

        final String action = intent.getAction();
        if (Audioplayer_1606406824_36833c67a9_PlaylistManager.LOAD_ACTION.equals(action)) {
            // LOADING is stored before the work starts so isLoadingOrExpanding reports it while
            // the load runs.
            setStatus(PlaylistStatus.LOADING);
            final String fname = intent.getStringExtra(
                    Audioplayer_1606406824_36833c67a9_PlaylistManager.FILENAME_EXTRA_NAME);
            final long maxAgeMillisecs = intent.getLongExtra(
                    Audioplayer_1606406824_36833c67a9_PlaylistManager.MAX_AGE_MILLISECS_EXTRA_NAME,
                    86400000L);
            // A null or empty name ends the load with ERROR_LOADING; broadcastError leaves out a
            // null name but includes an empty one.
            if ((null == fname) || "".equals(fname)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fname, null);
                return;
            }
            final Playlist loadedPlaylist = loadPlaylist(fname, maxAgeMillisecs);
            // Cancellation is checked only after loadPlaylist returns, and it replaces whatever
            // status loadPlaylist set with CANCELLED_LOADING.
            if (cancelled || ((null != loader) && loader.isCancelled())
                    || ((null != expander) && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fname, null);
                return;
            }
            // A null result means loadPlaylist already stored NOT_FOUND, STALE or ERROR_LOADING,
            // and broadcastNotLoaded sends that status.
            if (null != loadedPlaylist) {
                broadcastLoaded(loadedPlaylist, fname);
            } else {
                broadcastNotLoaded(fname);
            }
        } else if (Audioplayer_1606406824_36833c67a9_PlaylistManager.EXPAND_ACTION.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on the playlist already held in the static field, so a load or set
            // must come first.
            Playlist playlist = Audioplayer_1606406824_36833c67a9_PlaylistManager.currentPlaylist;
            if (null == playlist) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // The id is captured up front so every later error broadcast can name the playlist.
            final String playlistId = playlist.id;

            // A missing extra yields resource id 0, which getStringArray rejects with
            // Resources.NotFoundException, so all four ids must be supplied.
            final int filesResId = intent.getIntExtra(
                    Audioplayer_1606406824_36833c67a9_PlaylistManager.FILES_RES_ID_EXTRA_NAME, 0);
            final int titlesResId = intent.getIntExtra(
                    Audioplayer_1606406824_36833c67a9_PlaylistManager.TITLES_RES_ID_EXTRA_NAME, 0);
            final int descriptionsResId = intent.getIntExtra(
                    Audioplayer_1606406824_36833c67a9_PlaylistManager.DESCRIPTIONS_RES_ID_EXTRA_NAME,
                    0);
            final int trackTypesResId = intent.getIntExtra(
                    Audioplayer_1606406824_36833c67a9_PlaylistManager.TRACK_TYPES_RES_ID_EXTRA_NAME,
                    0);
            final String fname = intent.getStringExtra(
                    Audioplayer_1606406824_36833c67a9_PlaylistManager.FILENAME_EXTRA_NAME);
            // Saving after expansion needs both a non-empty name and the flag extra set to true;
            // savePlaylist then rejects a null name with ERROR_SAVING.
            final boolean dosave
                    = ((!"".equals(fname)) && (intent.getBooleanExtra(
                            Audioplayer_1606406824_36833c67a9_PlaylistManager.SAVE_AFTER_EXPANDING_EXTRA_NAME,
                            false)));
            Playlist expandedPlaylist = null;
            // A cancel that arrived before expansion started ends the branch without touching
            // resources.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (null != playlist) {
                final Resources resources = getResources();
                if (null != resources) {
                    // The expander goes into the field before the long expand call so
                    // onStartCommand or onDestroy can cancel it meanwhile; the playlist's metadata
                    // is copied over before expanding.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    if (null != expander) {
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);
                        expander.description = playlist.description;
                        expander.author = playlist.author;
                        expander.category = playlist.category;
                        expander.language = playlist.language;
                        // The four arrays are passed side by side to the expander, and build turns
                        // its result into the new playlist.
                        expandedPlaylist = (expander.expand(files, titles, descriptions, trackTypes)
                                .build());
                    }
                }
            }
            // A cancel during expansion wins even if a playlist was built, so nothing is broadcast
            // as expanded or saved.
            if ((null != expander) && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (null != expandedPlaylist) {
                // Order matters: status first, then AudioService, then the broadcast that also
                // makes it current, then the optional save, which is given the expanded playlist
                // directly.
                setStatus(PlaylistStatus.EXPANDED);
                // The expanded playlist is passed here, broadcast and becomes the current one.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                broadcastExpanded(expandedPlaylist);
                if (dosave) {
                    savePlaylist(expandedPlaylist, fname);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (Audioplayer_1606406824_36833c67a9_PlaylistManager.SAVE_ACTION.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is current; savePlaylist reports ERROR_SAVING when none is
            // set or the name is missing.
            savePlaylist(Audioplayer_1606406824_36833c67a9_PlaylistManager.currentPlaylist,
                    intent.getStringExtra(
                            Audioplayer_1606406824_36833c67a9_PlaylistManager.FILENAME_EXTRA_NAME));
        } else if (Audioplayer_1606406824_36833c67a9_PlaylistManager.CANCEL_ACTION.equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }

    /**
     * Returns the playlist only when the file opened, was not cancelled or failed, and is fresh
     * enough; each other path returns null with a status already stored. The time is taken before
     * opening so age is measured from the start of the request.
     */
    private Playlist loadPlaylist(final String fname, final long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (null != loader) {
            try {
                final long now = System.currentTimeMillis();
                loader.open(this, fname);
                // On cancel the status stays LOADING here and the caller then stores
                // CANCELLED_LOADING; on failure it becomes ERROR_LOADING.
                if (loader.isCancelled()
                        || loader.hasFailed()) {
                    playlist = null;
                    if (!loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Example: now 1,000,000,000 and lastModified 999,900,000 give an age of
                    // 100,000 ms, fresh under the one-day default; a negative age, meaning a
                    // modification time ahead of now, counts as stale.
                    final long fileAgeMillisecs = (now - loader.lastModified);
                    if ((maxAgeMillisecs > 0L)
                            && ((fileAgeMillisecs < 0L) || (fileAgeMillisecs > maxAgeMillisecs))) {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist here; it becomes currentPlaylist only
                        // later, in broadcastLoaded.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (final FileNotFoundException e) {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Only a successful save stores SAVED, broadcasts and returns; a null playlist, a null or
     * empty name or an IOException falls through to ERROR_SAVING and an error broadcast carrying
     * the name.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if ((null != playlist) && (null != filename) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // A new loader wrapping the playlist replaces the field, so onDestroy sees this one
            // while saving.
            loader = new Playlist.PlaylistLoader(playlist);
            if (null != loader) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    return;
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Each change is stored at once, so readStatus in other components reflects the worker's
     * current step.
     */
    private void setStatus(final PlaylistStatus playlistStatus) {
        status = playlistStatus;
        saveStatus(Audioplayer_1606406824_36833c67a9_PlaylistManager.STATUS_PREF_KEY, status);
    }

    private void saveStatus(final String key, final PlaylistStatus statusValue) {
        final android.content.SharedPreferences settings = getSharedPreferences(
                Audioplayer_1606406824_36833c67a9_PlaylistManager.PACKAGE_PREFIX.replaceAll("\\.$",
                ""), MODE_PRIVATE);
        if (null != settings) {
            final android.content.SharedPreferences.Editor editor = settings.edit();
            if (null != editor) {
                editor.putString(key, statusValue.name());
                // commit writes synchronously on the worker thread, so the status is on disk
                // before the next step runs.
                editor.commit();
            }
        }
    }

    /**
     * Besides broadcasting, this makes the loaded playlist current; for a null playlist nothing is
     * set or sent.
     */
    private void broadcastLoaded(final Playlist playlist, final String fname) {
        final Intent intent = new Intent();
        intent.setAction(Audioplayer_1606406824_36833c67a9_PlaylistManager.PLAYLIST_LOADED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if ((null != playlist)) {
            Audioplayer_1606406824_36833c67a9_PlaylistManager.currentPlaylist = playlist;
            intent.putExtra(Audioplayer_1606406824_36833c67a9_PlaylistManager.FILENAME_EXTRA_NAME,
                    fname);
            intent.putExtra(Audioplayer_1606406824_36833c67a9_PlaylistManager.PLAYLIST_ID_EXTRA_NAME,
                    playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * The status extra lets receivers tell NOT_FOUND, STALE and ERROR_LOADING apart.
     */
    private void broadcastNotLoaded(final String fname) {
        final Intent intent = new Intent();
        intent.setAction(Audioplayer_1606406824_36833c67a9_PlaylistManager.PLAYLIST_NOT_LOADED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audioplayer_1606406824_36833c67a9_PlaylistManager.STATUS_EXTRA_NAME,
                status.name());
        intent.putExtra(Audioplayer_1606406824_36833c67a9_PlaylistManager.FILENAME_EXTRA_NAME,
                fname);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Like broadcastLoaded, this replaces currentPlaylist before sending, and sends nothing for
     * null.
     */
    private void broadcastExpanded(final Playlist playlist) {
        final Intent intent = new Intent();
        intent.setAction(Audioplayer_1606406824_36833c67a9_PlaylistManager.PLAYLIST_EXPANDED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if ((null != playlist)) {
            Audioplayer_1606406824_36833c67a9_PlaylistManager.currentPlaylist = playlist;
            intent.putExtra(Audioplayer_1606406824_36833c67a9_PlaylistManager.PLAYLIST_ID_EXTRA_NAME,
                    playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * One action covers every failure; the status extra says which, and the name and id are added
     * only when not null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(Audioplayer_1606406824_36833c67a9_PlaylistManager.ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audioplayer_1606406824_36833c67a9_PlaylistManager.STATUS_EXTRA_NAME,
                status.name());
        if (null != filename) {
            intent.putExtra(Audioplayer_1606406824_36833c67a9_PlaylistManager.FILENAME_EXTRA_NAME,
                    filename);
        }
        if (null != playlistId) {
            intent.putExtra(Audioplayer_1606406824_36833c67a9_PlaylistManager.PLAYLIST_ID_EXTRA_NAME,
                    playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent only after loader.save returned without an exception.
     */
    private void broadcastSaved(final String fname) {
        final Intent intent = new Intent();
        intent.setAction(Audioplayer_1606406824_36833c67a9_PlaylistManager.PLAYLIST_SAVED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audioplayer_1606406824_36833c67a9_PlaylistManager.FILENAME_EXTRA_NAME,
                fname);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        if ((PlaylistStatus.SAVING != status) && (null != loader)
                && ((loader.isReading()) || (loader.isWriting()))) {
            loader.cancelReason = Playlist.PlaylistLoader.LoadCancelReason.SERVICE_STOPPED;
        }
        if ((null != expander) && ((expander.isRunning()) || (expander.isPending()))) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Returns UNKNOWN when no status is stored yet; valueOf throws IllegalArgumentException if the
     * stored string names no enum constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final android.content.SharedPreferences settings = context.getSharedPreferences(
                Audioplayer_1606406824_36833c67a9_PlaylistManager.PACKAGE_PREFIX.replaceAll("\\.$",
                ""), Context.MODE_PRIVATE);
        if ((null != settings)
                && settings.contains(Audioplayer_1606406824_36833c67a9_PlaylistManager.STATUS_PREF_KEY)) {
            playlistStatus = PlaylistStatus.valueOf(
                    settings.getString(
                            Audioplayer_1606406824_36833c67a9_PlaylistManager.STATUS_PREF_KEY,
                            PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return (PlaylistStatus.EXPANDING == readStatus(context));
    }

    /**
     * EXPANDING counts in this check and in isSavingOrExpanding, since expansion may end in a
     * save.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return ((PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status));
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return ((PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status));
    }
}
