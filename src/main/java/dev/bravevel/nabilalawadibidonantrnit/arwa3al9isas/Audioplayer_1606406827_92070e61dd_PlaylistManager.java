/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * around a static current playlist that loads and expands replace and saves write out. Each step
 * records its PlaylistStatus in a private SharedPreferences file, so other components can poll it
 * through the static status helpers. Results go out as local broadcasts that carry that status.
 * Cancel intents are caught in onStartCommand on the main thread, before queueing, and flag the
 * running loader or expander. An expand request needs a current playlist, so a load or
 * setCurrentPlaylist must come first.
 */
package dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1606406827_92070e61dd_PlaylistManager extends IntentService {
	/**
	 * Shared by all callers of getCurrentPlaylist and setCurrentPlaylist. broadcastLoaded and
	 * broadcastExpanded overwrite it just before broadcasting, and ACTION_SAVE writes whatever it
	 * holds.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Mirrors the last value passed to setStatus; it is volatile because the worker thread writes
	 * it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader of the current load or save, so onStartCommand and onDestroy can set its
	 * cancel reason from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true, by ACTION_CANCEL; once set, loads on this instance end as
	 * CANCELLED_LOADING and expands end as CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcaster;

	// Actions that can be sent to this service
	private static final String ACTION_LOAD = "dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.Audioplayer_1606406827_92070e61dd.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.Audioplayer_1606406827_92070e61dd.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.Audioplayer_1606406827_92070e61dd.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.Audioplayer_1606406827_92070e61dd.PlaylistManager.action.CANCEL";

	// Possible extra data in intents
	private static final String EXTRA_FILENAME = "dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.PlaylistManager.extra.PLAYLIST_ID";

	// Broadcasts we send out
	private static final String BROADCAST_PLAYLIST_LOADED = "dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.Audioplayer_1606406827_92070e61dd.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.Audioplayer_1606406827_92070e61dd.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.Audioplayer_1606406827_92070e61dd.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.Audioplayer_1606406827_92070e61dd.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = "dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.Audioplayer_1606406827_92070e61dd.PlaylistManager.broadcast.ERROR";

	private static final String PREFS_NAME = "dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.Audioplayer_1606406827_92070e61dd.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	/**
	 * Used only when a load intent lacks EXTRA_MAX_AGE_MILLISECS; createLoadIntent always puts 0,
	 * which turns the age check off.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L; // a day in milliseconds

	public Audioplayer_1606406827_92070e61dd_PlaylistManager() {
		super("Audioplayer_1606406827_92070e61dd_PlaylistManager");
	}

	/**
	 * Builds an explicit ACTION_LOAD intent whose max age of 0 makes the file readable whatever
	 * its modification time.
	 */
	static Intent createLoadIntent(Context packageContext, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, packageContext,
				Audioplayer_1606406827_92070e61dd_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Opens the file, checks its age, then reads it; returns the playlist only on the FRESH path
	 * and null otherwise, leaving the reason in status. The loader is stored in the field first so
	 * a cancel arriving during open or read can reach it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist result = null;

		playlistStore =
			new Playlist.PlaylistLoader();

		if (playlistStore != null) {
			try {
				// Sampled before open, so the age is measured against the moment the load started.
				long now = System.currentTimeMillis();

				playlistStore.open(this, filename);

				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					long age = now - playlistStore.lastModified;

					// a positive maximum age makes older (or future-dated) files stale
					if ((maxAgeMilliSecs > 0) && ((age < 0)
							|| (age > maxAgeMilliSecs))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = playlistStore.read(this);

						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist here, before the broadcast in
						// onHandleIntent makes it current.
						AudioService.onPlaylistLoaded(result);
					}
				} else if (!playlistStore.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				// A missing file counts as NOT_FOUND rather than a load error; onHandleIntent then
				// broadcasts NOT_LOADED carrying that status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Rejects a null playlist or a null or empty name before touching storage, reporting
	 * ERROR_SAVING with the name in the error broadcast. On success status goes SAVING, then
	 * SAVED, and a saved broadcast follows.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);

			return;
		}

		setStatus(PlaylistStatus.SAVING);

		playlistStore =
			new Playlist.PlaylistLoader(playlist);

		if (playlistStore == null) {
			return;
		}

		try {
			playlistStore.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Whether this playlist manager is expanding a playlist.
	 * 
	 * @param packageContext
	 *            the package context from which the status is read.
	 * @return <b>true</b> if and only if this playlist manager is
	 *         currently expanding a playlist.
	 */
	static boolean isExpanding(ContextWrapper packageContext) {
		return PlaylistStatus.EXPANDING == readStatus(packageContext);
	}

	/**
	 * Whether this playlist manager is loading or expanding a playlist.
	 * 
	 * @param packageContext
	 *            the package context from which the status is read.
	 * @return <b>true</b> if and only if this playlist manager is
	 *         currently loading or expanding a playlist.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper packageContext) {
		PlaylistStatus status = readStatus(packageContext);

		return (PlaylistStatus.LOADING == status)
				|| (PlaylistStatus.EXPANDING == status);
	}

	/**
	 * Whether this playlist manager is saving or expanding a playlist.
	 * 
	 * @param packageContext
	 *            the package context from which the status is read.
	 * @return <b>true</b> if and only if this playlist manager is
	 *         currently saving or expanding a playlist.
	 */
	static boolean isSavingOrExpanding(ContextWrapper packageContext) {
		PlaylistStatus status = readStatus(packageContext);

		return (PlaylistStatus.SAVING == status)
				|| (PlaylistStatus.EXPANDING == status);
	}

	/**
	 * Every ACTION_ and BROADCAST_ name in this class starts with this string, so receivers can
	 * match either family by prefix; the EXTRA_ keys use a different prefix.
	 */
	public static String getActionPrefix() {
		return "dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas.Audioplayer_1606406827_92070e61dd.PlaylistManager.";
	}

	/**
	 * Updates the field and the preferences in one call, so the static readers and the broadcasts
	 * that include status.name() agree.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(STATUS_KEY, status);
	}

	/**
	 * Returns UNKNOWN if the key was never stored. valueOf throws IllegalArgumentException for
	 * text that is not a PlaylistStatus name, while writeStatus always stores a name().
	 */
	static PlaylistStatus readStatus(ContextWrapper packageContext) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sp =
			packageContext.getSharedPreferences(PREFS_NAME,
					Context.MODE_PRIVATE);

		if ((sp != null) && sp.contains(STATUS_KEY)) {
			result =
				PlaylistStatus.valueOf(sp.getString(STATUS_KEY,
						PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here, before any intent is handled, so every broadcast helper has it; the
		// broadcasts stay inside this app's process.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING the loader is left alone so the save can complete; otherwise an
		// active read or write gets SERVICE_STOPPED as its cancel reason.
		if (this.status != PlaylistStatus.SAVING) {
			if ((playlistStore != null)
					&& (playlistStore.isReading() || playlistStore.isWriting())) {
				playlistStore.cancelReason =
					Playlist.PlaylistLoader.LoadCancelReason.SERVICE_STOPPED;
			}
		}

		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();

			// Handled here, not in onHandleIntent, because the worker thread is busy with the
			// request being cancelled and a queued cancel would only run after it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (playlistStore != null) {
					playlistStore.cancelReason =
						Playlist.PlaylistLoader.LoadCancelReason.SERVICE_STOPPED;
				}

				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}

		// The cancel intent is still passed on and queued, but onHandleIntent matches none of its
		// branches.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMilliSecs =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				// An absent or empty name fails at once with ERROR_LOADING; a null name is left
				// out of the error broadcast.
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);

					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

				// Any cancellation, whether the service's, the loader's or a leftover expander's,
				// turns the result into CANCELLED_LOADING, even if a playlist was read.
				if (!cancelled
						&& ((playlistStore == null) || !playlistStore.isCancelled())
						&& ((expander == null) || !expander.isCancelled())) {
					if (playlist != null) {
						broadcastLoaded(filename, playlist);
					} else {
						// Covers STALE, NOT_FOUND, ERROR_LOADING and a FRESH read that returned
						// null; the status in the broadcast tells them apart.
						broadcastNotLoaded(filename);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist currentPlaylist =
					Audioplayer_1606406827_92070e61dd_PlaylistManager.currentPlaylist;

				if (currentPlaylist != null) {
					final String playlistId = currentPlaylist.id;
					// All four resource IDs default to 0 when missing, and each is passed to
					// getStringArray, so callers must send valid string-array IDs.
					final int fileNamePatternResId =
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlePatternResId =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descrPatternResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypePatternResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Example: no EXTRA_FILENAME gives null, which passes the empty-string test,
					// so with the flag set savePlaylist still runs and ends in ERROR_SAVING; an
					// empty name turns saving off.
					final boolean saveAfterExpanding =
						!"".equals(filename)
								&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;
					// A cancel received before this point skips expansion entirely.
					if (!cancelled) {
						if (currentPlaylist != null) {
							Resources resources = this.getResources();

							if (resources != null) {
								expander =
									new Playlist.PlaylistExpander(
											currentPlaylist.id,
											currentPlaylist.title);

								if (expander != null) {
									String[] fileNamePatterns =
										resources.getStringArray(fileNamePatternResId);
									String[] titlePatterns =
										resources.getStringArray(titlePatternResId);
									String[] descrPatterns =
										resources.getStringArray(descrPatternResId);
									String[] trackTypePatterns =
										resources.getStringArray(trackTypePatternResId);

									// The expander starts from the current playlist's id and title
									// and carries over its author, info, description and image
									// URL; expand applies the four pattern arrays and build
									// produces the new Playlist.
									expander.author = currentPlaylist.author;
									expander.info = currentPlaylist.info;
									expander.description = currentPlaylist.description;
									expander.imageUrl = currentPlaylist.imageUrl;
									expandedPlaylist =
										expander.expand(fileNamePatterns,
												titlePatterns, descrPatterns,
												trackTypePatterns).build();
								}
							}
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}

					// Cancellation is checked before the result, so an expander cancelled mid-run
					// reports CANCELLED_EXPANDING even if it returned a playlist.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (expandedPlaylist != null) {
						// If saving follows, status moves on from EXPANDED to SAVING and then
						// SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService and listeners get the expanded playlist, which also becomes
						// currentPlaylist.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							broadcastExpanded(expandedPlaylist);
						}

						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is nothing to expand, so the error broadcast
					// carries neither a file name nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, or ERROR_SAVING when nothing is current or the
				// name is missing.
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(currentPlaylist, filename);
			}
		}
	}

	/**
	 * commit writes synchronously, so the status is stored before the worker moves on and
	 * readStatus in another component sees it.
	 */
	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences sp =
			getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString(key, status.name());
				spe.commit();
			}
		}
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The loaded playlist becomes current here, so later expand and save requests act on
			// it.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	private void broadcastNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status so receivers learn why nothing was loaded.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// From here ACTION_SAVE writes the expanded version, since it saves currentPlaylist.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	// the file name and the playlist ID are only added when not null
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Each caller calls setStatus just before this, so the status sent is the one describing
		// this error.
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcaster.sendBroadcast(intent);
	}
}
