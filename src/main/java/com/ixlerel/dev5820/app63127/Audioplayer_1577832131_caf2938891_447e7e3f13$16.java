/*
 * Callback for a StreamInfoTask lookup on one AudioItem; it holds the player and the item so a
 * result can be passed to the player's static handleShoutcastInfo.
 */
package com.ixlerel.dev5820.app63127;

final
class Audioplayer_1577832131_caf2938891_447e7e3f13$16
implements
	StreamInfoTask.ItemCallback {

	final Audioplayer_1577832131_caf2938891_447e7e3f13	audioPlayer;
	final AudioItem										item;

	Audioplayer_1577832131_caf2938891_447e7e3f13$16(Audioplayer_1577832131_caf2938891_447e7e3f13 audioplayer, AudioItem audioitem)
	{
		audioPlayer = audioplayer;
		item = audioitem;
	}

	@Override
	public final void onResult(Response _response)
	{
		Audioplayer_1577832131_caf2938891_447e7e3f13.handleShoutcastInfo(audioPlayer, item, _response);
	}

	@Override
	public final void onError(String _error, int _code)
	{
		// Only codes -3 and -1 store the message on the player; any other error code is ignored.
		if (_code == -3 || _code == -1)
			audioPlayer.errorMessage = _error;
	}

}
