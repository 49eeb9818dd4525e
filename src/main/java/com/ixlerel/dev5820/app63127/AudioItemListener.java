/*
 * Passes a response for an item request to the player's handleItemResponse together with the bound
 * item; an error only records the failing stream URL on the player.
 */
package com.ixlerel.dev5820.app63127;

final class AudioItemListener implements ItemRequest.ItemCallback {

	final Audioplayer_1577832395_79bafed47d_d53cf6cc05 audioPlayer;
	final AudioItem item;

	AudioItemListener(
			final Audioplayer_1577832395_79bafed47d_d53cf6cc05 audioPlayer,
			final AudioItem item) {

		this.audioPlayer = audioPlayer;
		this.item = item;
	}

	@Override
	public final void onResponse(final Response info) {
		audioPlayer.handleItemResponse(this.item, info);
	}

	@Override
	public final void onError(final String streamUrl, final int errorCode) {
		// Only codes -3 and -1 record the URL; any other error code leaves lastStreamUrl
		// unchanged.
		if (errorCode == -3) {
			audioPlayer.lastStreamUrl = streamUrl;
		} else if (errorCode == -1) {
			audioPlayer.lastStreamUrl = streamUrl;
		}
	}
}
