/*
 * Receives fetched track info for an item and shows it in dialog 2, after removing dialog 3 and
 * cancelling the track-info time limit.
 */
package dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas;

final class TrackInfoCallbackTask implements TrackInfoListener {
	final Audioplayer_1606406829_320473ab74 player;
	final AudioItem item;

	TrackInfoCallbackTask(Audioplayer_1606406829_320473ab74 player,
			AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.player.removeDialog(3);
		Audioplayer_1606406829_320473ab74.cancelTrackInfoTimeLimit(this.player);
		this.player.infoUrl = this.item.url;
		// A null trackInfo still opens the dialog, with blank title, artist and description.
		if (trackInfo != null) {
			this.player.infoTitle = trackInfo.title;
			this.player.infoArtist = trackInfo.artist;
			this.player.infoDescription = trackInfo.description;
		} else {
			this.player.infoTitle = "";
			this.player.infoArtist = "";
			this.player.infoDescription = "";
		}
		this.player.infoComment = "";
		this.player.infoTrackType = this.item.trackType;
		Audioplayer_1606406829_320473ab74.buildInfoText(this.player);
		this.player.showingInfo = true;
		// The old info dialog is removed only after the new text is built, just before dialog 2 is
		// shown.
		Audioplayer_1606406829_320473ab74.removeInfoDialog(this.player);
		this.player.showDialog(2);
	}
}
