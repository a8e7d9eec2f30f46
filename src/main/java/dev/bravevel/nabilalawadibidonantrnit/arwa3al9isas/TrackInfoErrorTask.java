/*
 * Removes the player's dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package dev.bravevel.nabilalawadibidonantrnit.arwa3al9isas;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Audioplayer_1606406829_320473ab74 player;

	TrackInfoErrorTask(Audioplayer_1606406829_320473ab74 player) {
		this.player = player;
	}

	@Override
	public final void run() {
		this.player.removeDialog(3);
		Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
