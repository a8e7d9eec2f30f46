/*
 * Runs the player screen as a ListActivity. onCreate registers for playlist broadcasts, binds
 * AudioCacheService and starts loading the saved playlist. If none exists, expandPlaylist builds
 * it from string arrays, and either result is shown as a list of titles. A tap loads the track
 * through a TrackLoader and plays its local file with a MediaPlayer. A long press reads the
 * track's tags from its cached file on a worker thread and shows them in dialog 2, with dialog 3
 * shown while waiting. All callbacks return to the main thread through one handler, which
 * onDestroy clears along with the loader, receiver, binding and player.
 */
package dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The player: lists the playlist's tracks, plays a track on a tap and shows its info on a long
 * press. The first run builds the playlist from the app's string arrays and saves it.
 */
public class Audioplayer_1606406829_320473ab74 extends ListActivity {
	static final String PLAYLIST_FILE = "playlist.json";
	static final String AUDIO_CACHE_FILE = "audio_cache";
	/** How long reading a track's info may take before the error toast. */
	static final long TRACK_INFO_TIME_LIMIT = 10000L;

	/**
	 * These info fields feed buildInfoText. Subclasses may keep their own fields and their own
	 * text builder.
	 */
	String failedUrl;
	String infoUrl;
	String infoTitle;
	String infoArtist;
	String infoDescription;
	String infoComment;
	String infoTrackType;
	boolean showingInfo;
	/** The text of dialog 2. */
	String infoText = "";

	/**
	 * It is bound to the main looper, so runnables posted from the info thread touch views on the
	 * main thread.
	 */
	final Handler handler = new Handler(Looper.getMainLooper());
	Playlist playlist;
	AudioCacheService cacheService;
	TrackLoader trackLoader;
	MediaPlayer mediaPlayer;
	/**
	 * It holds the error runnable of the latest info read, so a success callback can cancel that
	 * read's time limit.
	 */
	private Runnable timeLimit;

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		@SuppressWarnings("unchecked")
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// cacheService stays null until this runs. readTrackInfo treats null as "not
			// downloaded".
			cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
			cacheService.switchFile(AUDIO_CACHE_FILE);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheService = null;
		}
	};

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// NOT_LOADED starts the expansion, while LOADED and EXPANDED both show the manager's
			// current playlist.
			if (Audioplayer_1606406829_320473ab74_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
				expandPlaylist();
			} else {
				showPlaylist(Audioplayer_1606406829_320473ab74_PlaylistManager.getLoadedPlaylist());
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// List rows exist only after showPlaylist has set playlist, so position indexes
				// its tracks.
				showTrackInfo(playlist.tracks.get(position));
				return true;
			}
		});
		// The receiver is registered before the load is started, so the load's broadcast cannot
		// arrive unheard.
		IntentFilter filter = new IntentFilter(Audioplayer_1606406829_320473ab74_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		filter.addAction(Audioplayer_1606406829_320473ab74_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		filter.addAction(Audioplayer_1606406829_320473ab74_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		startService(Audioplayer_1606406829_320473ab74_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
	}

	@Override
	protected void onDestroy() {
		// A playlist load or expansion still running is cancelled through the manager's own queue.
		if (Audioplayer_1606406829_320473ab74_PlaylistManager.isLoadingOrExpanding(this)) {
			startService(new Intent(Audioplayer_1606406829_320473ab74_PlaylistManager.ACTION_CANCEL, null, this,
					Audioplayer_1606406829_320473ab74_PlaylistManager.class));
		}
		// This drops pending info callbacks and time limits so that none touch dialogs after the
		// activity is destroyed.
		handler.removeCallbacksAndMessages(null);
		if (trackLoader != null) {
			trackLoader.cancel();
		}
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		unbindService(cacheConnection);
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		super.onDestroy();
	}

	void showPlaylist(Playlist pl) {
		playlist = pl;
		List<String> titles = new ArrayList<>();
		for (AudioItem item : pl.tracks) {
			titles.add(item.title);
		}
		setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
	}

	/** No saved playlist yet: builds it from the app's string arrays, then saves it. */
	private void expandPlaylist() {
		// An empty playlist, named after the running class and the app, is set as the loaded one
		// before expanding, and the manager then fills it from the four parallel arrays and saves
		// it to PLAYLIST_FILE.
		Audioplayer_1606406829_320473ab74_PlaylistManager.setLoadedPlaylist(
				new Playlist(getClass().getSimpleName(), getString(R.string.app_name)));
		Intent intent = new Intent(Audioplayer_1606406829_320473ab74_PlaylistManager.ACTION_EXPAND, null, this,
				Audioplayer_1606406829_320473ab74_PlaylistManager.class);
		intent.putExtra(Audioplayer_1606406829_320473ab74_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
		intent.putExtra(Audioplayer_1606406829_320473ab74_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
		intent.putExtra(Audioplayer_1606406829_320473ab74_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
		intent.putExtra(Audioplayer_1606406829_320473ab74_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
		intent.putExtra(Audioplayer_1606406829_320473ab74_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
		intent.putExtra(Audioplayer_1606406829_320473ab74_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
		startService(intent);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		loadTrack(playlist.tracks.get(position));
	}

	void loadTrack(AudioItem item) {
		load(item, new TrackLoadListener(this, item));
	}

	final void load(AudioItem item, LoadCallbacks.Listener listener) {
		// Only one load runs at a time. A new tap cancels the previous one before its callback can
		// play.
		if (trackLoader != null) {
			trackLoader.cancel();
		}
		trackLoader = new TrackLoader(this, cacheService);
		trackLoader.load(item.url, listener);
	}

	void showTrackInfo(AudioItem item) {
		readTrackInfo(item, new TrackInfoCallbackTask(this, item), new ShowTrackDialogTask(this, item),
				new TrackInfoErrorTask(this));
	}

	/**
	 * Shows dialog 3, then reads the track's tags off the main thread when it is in the cache;
	 * noInfo runs when it is not, error when the read fails or passes the time limit.
	 */
	final void readTrackInfo(AudioItem item, final TrackInfoListener listener, Runnable noInfo, final Runnable error) {
		showDialog(3);
		// This check runs after showDialog(3), so noInfo is posted rather than run at once, after
		// the dialog is up.
		if (cacheService == null || !cacheService.isDownloaded(item.url)) {
			handler.post(noInfo);
			return;
		}
		final String path = cacheService.getCachePath(item.url);
		// The error runs after TRACK_INFO_TIME_LIMIT, 10 seconds, unless the success callback
		// cancels it through cancelTrackInfoTimeLimit.
		timeLimit = error;
		handler.postDelayed(error, TRACK_INFO_TIME_LIMIT);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final TrackInfo info = TrackInfo.read(path);
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onTrackInfo(info);
						}
					});
				} catch (IOException e) {
					// The pending time limit is removed and the error is posted at once, so it
					// runs only once for this read.
					handler.removeCallbacks(error);
					handler.post(error);
				}
			}
		}).start();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 3) {
			return new AlertDialog.Builder(this).setMessage(R.string.getting_track_info).create();
		} else if (id == 2) {
			// infoText is read only when the dialog is created, so a new text shows only after
			// removeDialog(2).
			return new AlertDialog.Builder(this).setTitle(R.string.track_info_title).setMessage(infoText)
					.setPositiveButton(android.R.string.ok, null).create();
		}
		return super.onCreateDialog(id);
	}

	/** Plays the loaded track's local file. */
	static void playLoadedTrack(Audioplayer_1606406829_320473ab74 player, AudioItem item, LoadResult result) {
		if (player.mediaPlayer != null) {
			// The previous player is released before it is replaced, so only one MediaPlayer holds
			// resources.
			player.mediaPlayer.release();
		}
		player.mediaPlayer = new MediaPlayer();
		try {
			player.mediaPlayer.setDataSource(result.path);
			// prepare blocks until the local file is ready. On IOException the trace is printed
			// and the new player is kept unstarted.
			player.mediaPlayer.prepare();
			player.mediaPlayer.start();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Cancels the pending time limit of a track info read. */
	static void cancelTrackInfoTimeLimit(Audioplayer_1606406829_320473ab74 player) {
		player.handler.removeCallbacks(player.timeLimit);
	}

	/** Removes dialog 2, so that it is built afresh with the new text. */
	static void removeInfoDialog(Audioplayer_1606406829_320473ab74 player) {
		player.removeDialog(2);
	}

	/** Builds the text of dialog 2 from the info fields. */
	static void buildInfoText(Audioplayer_1606406829_320473ab74 player) {
		player.infoText = player.getString(R.string.track_info, player.infoUrl, player.infoTitle, player.infoArtist,
				player.infoDescription, player.infoComment, player.infoTrackType);
	}
}
