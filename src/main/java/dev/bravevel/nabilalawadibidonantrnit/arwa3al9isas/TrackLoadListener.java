/*
 * Hands a successful load result for its item to playLoadedTrack on the player.
 */
package dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas;

final class TrackLoadListener implements LoadCallbacks.Listener {
	final Audioplayer_1606406829_320473ab74 player;
	final AudioItem item;

	TrackLoadListener(Audioplayer_1606406829_320473ab74 player,
			AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadResult lr) {
		Audioplayer_1606406829_320473ab74.playLoadedTrack(this.player, this.item,
				lr);
	}

	@Override
	public final void onError(String trackURL, int errorCode) {
		// Only error codes -3 and -1 record the URL in failedUrl; other codes are ignored here.
		if ((errorCode == -3) || (errorCode == -1)) {
			this.player.failedUrl = trackURL;
		}
	}
}
