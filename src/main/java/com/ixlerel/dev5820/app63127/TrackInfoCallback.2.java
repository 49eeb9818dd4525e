/*
 * Receives looked-up track metadata and copies it into the player's current-track fields, using
 * blanks when the result is null, then refreshes the notification, marks the info ready and shows
 * the track info dialog.
 */
package com.ixlerel.dev5820.app63127;

final class TrackInfoCallback implements DataCallback {
	final Audioplayer_1577832395_79bafed47d_d53cf6cc05 audioPlayer;
	final AudioItem item;

	TrackInfoCallback(Audioplayer_1577832395_79bafed47d_d53cf6cc05 audioPlayer, AudioItem item) {
		this.audioPlayer = audioPlayer;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo trackInfo) {
		audioPlayer.removeDialog(3); // track info request dialog
		audioPlayer.updateCurrentTrackInfo();

		// Title and description come from the audio item, not from the lookup result.
		audioPlayer.trackTitle = item.title;

		if (trackInfo != null) {
			audioPlayer.trackArtist = trackInfo.artist;
			audioPlayer.trackAlbum = trackInfo.album;
			audioPlayer.trackYear = trackInfo.year;
		} else {
			audioPlayer.trackArtist = "";
			audioPlayer.trackAlbum = "";
			audioPlayer.trackYear = "";
		}

		audioPlayer.trackComment = "";
		audioPlayer.trackDescription = item.description;

		audioPlayer.updateNotification();

		audioPlayer.trackInfoReady = true;

		audioPlayer.displayCurrentTrackInfo();

		audioPlayer.showDialog(2); // track info dialog
	}
}
