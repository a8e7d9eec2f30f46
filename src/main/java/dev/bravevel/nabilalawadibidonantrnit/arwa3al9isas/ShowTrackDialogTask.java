/*
 * Runnable that swaps the player's dialog 3 for dialog 2 showing only the item's URL and track
 * type. It cancels the track-info time limit and removes any info dialog, then blanks title,
 * artist, description and comment before buildInfoText, so no text from an earlier track remains.
 */
package dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas;

final class ShowTrackDialogTask implements Runnable {
	final Audioplayer_1606406829_320473ab74 player;
	final AudioItem item;

	ShowTrackDialogTask(Audioplayer_1606406829_320473ab74 player,
			AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void run() {
		this.player.removeDialog(3);
		Audioplayer_1606406829_320473ab74.cancelTrackInfoTimeLimit(this.player);
		Audioplayer_1606406829_320473ab74.removeInfoDialog(this.player);
		this.player.infoUrl = item.url;
		this.player.infoTitle = "";
		this.player.infoArtist = "";
		this.player.infoDescription = "";
		this.player.infoComment = "";
		this.player.infoTrackType = item.trackType;
		Audioplayer_1606406829_320473ab74.buildInfoText(this.player);
		this.player.showingInfo = true;
		this.player.showDialog(2);
	}
}
