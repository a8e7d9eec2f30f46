/*
 * Specialises the player for loading tracks and showing track info, swapping in its own callbacks
 * through the parent's load and readTrackInfo. A finished load plays through the parent's
 * playLoadedTrack, and a failed load may keep the failing URL. The track info callbacks run on the
 * main thread. They close dialog 3 (the wait message), cancel the pending time limit, fill this
 * class's track fields, build infoText and reopen dialog 2 with it. The error task closes dialog 3
 * and shows a toast instead.
 */
package dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas;

import android.widget.Toast;

/**
 * The same player under another name, with its own helpers and its own info fields.
 */
public class Audioplayer_1606406827_92070e61dd extends Audioplayer_1606406829_320473ab74 {
	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackGenre;
	String trackComment;
	String trackLocation;
	String lastFailedUrl;
	boolean trackInfoShown;

	@Override
	void loadTrack(AudioItem item) {
		// The callback routes success to playback and certain errors into lastFailedUrl.
		load(item, new TrackLoadCallback(this, item));
	}

	@Override
	void showTrackInfo(AudioItem item) {
		readTrackInfo(item, new TrackInfoCallback(this, item), new NoTrackInfoTask(this, item),
				new TrackInfoErrorToast(this));
	}

	/** Builds the text of dialog 2 from this player's track fields. */
	static void buildInfoText(Audioplayer_1606406827_92070e61dd player) {
		// This static method hides the parent's buildInfoText, so the callbacks here use
		// R.string.track_details with this class's fields, not the parent's info fields.
		player.infoText = player.getString(R.string.track_details, player.trackTitle, player.trackArtist,
				player.trackAlbum, player.trackGenre, player.trackComment, player.trackLocation);
	}

	static final class TrackLoadCallback implements TrackLoader.LoadListener {
		final Audioplayer_1606406827_92070e61dd player;
		final AudioItem item;

		TrackLoadCallback(Audioplayer_1606406827_92070e61dd player, AudioItem item) {
			this.player = player;
			this.item = item;
		}

		@Override
		public final void onLoaded(LoadResult loadResult) {
			playLoadedTrack(this.player, this.item, loadResult);
		}

		@Override
		public final void onError(String url, int msgId) {
			// Only error codes -3 and -1 keep the failing URL.
			if (msgId == -3 || msgId == -1) {
				this.player.lastFailedUrl = url;
			}
		}
	}

	static final class TrackInfoCallback implements TrackInfoListener {
		final Audioplayer_1606406827_92070e61dd player;
		final AudioItem item;

		TrackInfoCallback(Audioplayer_1606406827_92070e61dd player, AudioItem item) {
			this.player = player;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			// Dialog 3 is removed first, and the time limit is cancelled so that the error toast
			// does not follow a successful read.
			this.player.removeDialog(3);
			cancelTrackInfoTimeLimit(this.player);
			this.player.trackTitle = this.item.title;
			// Null info still shows the dialog, with the title and URL and empty tag fields.
			if (null != trackInfo) {
				this.player.trackArtist = trackInfo.artist;
				this.player.trackAlbum = trackInfo.album;
				this.player.trackGenre = trackInfo.genre;
			} else {
				this.player.trackArtist = "";
				this.player.trackAlbum = "";
				this.player.trackGenre = "";
			}
			this.player.trackComment = "";
			this.player.trackLocation = this.item.url;
			buildInfoText(this.player);
			this.player.trackInfoShown = true;
			// infoText is built before dialog 2 is removed, so showDialog creates it afresh with
			// the new text and not a cached copy.
			removeInfoDialog(this.player);
			this.player.showDialog(2);
		}
	}

	static final class NoTrackInfoTask implements Runnable {
		final Audioplayer_1606406827_92070e61dd player;
		final AudioItem item;

		NoTrackInfoTask(Audioplayer_1606406827_92070e61dd player, AudioItem item) {
			this.player = player;
			this.item = item;
		}

		@Override
		public final void run() {
			// This runs when the track is not in the cache or the cache service is not bound. No
			// read was started, and cancelling only clears a time limit left over from an earlier
			// read.
			this.player.removeDialog(3);
			cancelTrackInfoTimeLimit(this.player);
			removeInfoDialog(this.player);
			this.player.trackTitle = this.item.title;
			this.player.trackArtist = "";
			this.player.trackAlbum = "";
			this.player.trackGenre = "";
			this.player.trackComment = "";
			this.player.trackLocation = this.item.url;
			buildInfoText(this.player);
			this.player.trackInfoShown = true;
			this.player.showDialog(2);
		}
	}

	static final class TrackInfoErrorToast implements Runnable {
		final Audioplayer_1606406827_92070e61dd player;

		TrackInfoErrorToast(Audioplayer_1606406827_92070e61dd player) {
			this.player = player;
		}

		@Override
		public final void run() {
			// This runs on the time limit or after a failed read. A read that finishes after the
			// time limit still reaches onTrackInfo, since the worker thread is not stopped.
			this.player.removeDialog(3);
			Toast.makeText(this.player,
					R.string.unable_to_get_track_info,
					Toast.LENGTH_LONG).show();
		}
	}
}
