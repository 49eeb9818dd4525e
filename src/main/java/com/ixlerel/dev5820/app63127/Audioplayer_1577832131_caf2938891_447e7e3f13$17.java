/*
 * Callback that fills the player's track fields from one AudioItem and the TrackInfo it receives,
 * then refreshes the track view and replaces dialog 3 with dialog 2.
 */
package com.ixlerel.dev5820.app63127;

final
class Audioplayer_1577832131_caf2938891_447e7e3f13$17
implements
	DataCallback {

	final Audioplayer_1577832131_caf2938891_447e7e3f13	audioPlayer;
	final AudioItem										item;

	Audioplayer_1577832131_caf2938891_447e7e3f13$17(Audioplayer_1577832131_caf2938891_447e7e3f13 audioplayer, AudioItem audioitem)
	{
		audioPlayer = audioplayer;
		item = audioitem;
	}

	@Override
	public final void onResult(TrackInfo _trackInfo)
	{
		audioPlayer.removeDialog(3);
		Audioplayer_1577832131_caf2938891_447e7e3f13.clearTrackInfo(audioPlayer);
		audioPlayer.itemTitle = item.title;
		// A null TrackInfo leaves artist, album and genre as empty strings rather than null.
		if (_trackInfo != null)
		{
			audioPlayer.artist = _trackInfo.artist;
			audioPlayer.album = _trackInfo.album;
			audioPlayer.genre = _trackInfo.genre;
		} else
		{
			audioPlayer.artist = "";
			audioPlayer.album = "";
			audioPlayer.genre = "";
		}
		audioPlayer.coverUrl = "";
		audioPlayer.itemUrl = item.url;
		Audioplayer_1577832131_caf2938891_447e7e3f13.resetPlaybackState(audioPlayer);
		audioPlayer.infoShown = true;
		Audioplayer_1577832131_caf2938891_447e7e3f13.updateTrackView(audioPlayer);
		audioPlayer.showDialog(2);
	}

}
