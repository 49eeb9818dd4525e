/*
 * Runnable that fills the player's track fields from one AudioItem alone, taking the same steps as
 * the $17 callback does when its TrackInfo is null.
 */
package com.ixlerel.dev5820.app63127;

final
class Audioplayer_1577832131_caf2938891_447e7e3f13$18 implements Runnable {

	final Audioplayer_1577832131_caf2938891_447e7e3f13	audioPlayer;
	final AudioItem										item;

	Audioplayer_1577832131_caf2938891_447e7e3f13$18(Audioplayer_1577832131_caf2938891_447e7e3f13 audioplayer, AudioItem audioitem) {
		audioPlayer = audioplayer;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is removed before dialog 2 is shown, in the same order as in $17.
		audioPlayer.removeDialog(3);
		Audioplayer_1577832131_caf2938891_447e7e3f13.clearTrackInfo(audioPlayer);
		audioPlayer.itemTitle = item.title;
		audioPlayer.artist = "";
		audioPlayer.album = "";
		audioPlayer.genre = "";
		audioPlayer.coverUrl = "";
		audioPlayer.itemUrl = item.url;
		Audioplayer_1577832131_caf2938891_447e7e3f13.resetPlaybackState(audioPlayer);
		audioPlayer.infoShown = true;
		Audioplayer_1577832131_caf2938891_447e7e3f13.updateTrackView(audioPlayer);
		audioPlayer.showDialog(2);
	}

}
