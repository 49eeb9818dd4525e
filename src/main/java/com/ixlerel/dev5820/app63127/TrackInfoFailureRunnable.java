/*
 * Closes the pending track info request dialog and shows a long toast saying the track info could
 * not be fetched.
 */
package com.ixlerel.dev5820.app63127;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
	final Audioplayer_1577832395_79bafed47d_d53cf6cc05 audioPlayer;

	TrackInfoFailureRunnable(final Audioplayer_1577832395_79bafed47d_d53cf6cc05 audioPlayer) {
		this.audioPlayer = audioPlayer;
	}

	@Override
	public final void run() {
		audioPlayer.removeDialog(3); // track info request dialog
		Toast.makeText(audioPlayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
