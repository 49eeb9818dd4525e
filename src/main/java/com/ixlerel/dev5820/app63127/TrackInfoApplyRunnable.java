/*
 * Fills the player's current-track fields from the audio item alone, with artist, album, year and
 * comment left blank, then refreshes the notification, marks the info ready and shows it.
 */
package com.ixlerel.dev5820.app63127;

final class TrackInfoApplyRunnable implements Runnable {
	final Audioplayer_1577832395_79bafed47d_d53cf6cc05 audioPlayer;
	final AudioItem item;

	TrackInfoApplyRunnable(Audioplayer_1577832395_79bafed47d_d53cf6cc05 audioPlayer, AudioItem item) {
		this.audioPlayer = audioPlayer;
		this.item = item;
	}

	@Override
	public final void run() {
		audioPlayer.removeDialog(3); // track info request dialog
		// This runs before the fields below are assigned, so it does not see this item's title or
		// description.
		audioPlayer.updateCurrentTrackInfo();
		audioPlayer.trackTitle = item.title;
		audioPlayer.trackArtist = "";
		audioPlayer.trackAlbum = "";
		audioPlayer.trackYear = "";
		audioPlayer.trackComment = "";
		audioPlayer.trackDescription = item.description;
		audioPlayer.updateNotification();

		audioPlayer.trackInfoReady = true;
		audioPlayer.displayCurrentTrackInfo();

		audioPlayer.showDialog(2); // track info dialog
	}
}
