/*
 * Runnable that dismisses dialog 3 and shows the unable_to_get_track_info string as a toast.
 */
package com.ixlerel.dev5820.app63127;

import android.widget.Toast;

final
class Audioplayer_1577832131_caf2938891_447e7e3f13$19 implements Runnable {

	final Audioplayer_1577832131_caf2938891_447e7e3f13	audioPlayer;

	Audioplayer_1577832131_caf2938891_447e7e3f13$19(Audioplayer_1577832131_caf2938891_447e7e3f13 audioplayer) {
		audioPlayer = audioplayer;
	}

	@Override
	public final void run()
	{
		audioPlayer.removeDialog(3);
		// A duration of 1 equals Toast.LENGTH_LONG.
		Toast.makeText(audioPlayer, R.string.unable_to_get_track_info, 1).show();
	}

}
