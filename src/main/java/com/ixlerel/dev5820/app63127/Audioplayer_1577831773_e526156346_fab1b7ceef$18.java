/*
 * Fills the owner's track-info fields from the AudioItem alone, in the same order as the TrackInfo
 * callback, but with artist, album, genre and comment left empty. It removes dialog 3 first, marks
 * the info available before the final owner call, then shows dialog 2.
 */
package com.ixlerel.dev5820.app63127;

// Enclosing instance: Audioplayer_1577831773_e526156346_fab1b7ceef
final class Audioplayer_1577831773_e526156346_fab1b7ceef$18
implements Runnable {

	Audioplayer_1577831773_e526156346_fab1b7ceef$18(Audioplayer_1577831773_e526156346_fab1b7ceef paramOuter, AudioItem paramAudioItem) {
		owner = paramOuter;
		item = paramAudioItem;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);

		Audioplayer_1577831773_e526156346_fab1b7ceef.access$4500(owner);

		this.owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoGenre = "";
		owner.trackInfoComment = "";
		owner.trackInfoDescription = item.description;
		Audioplayer_1577831773_e526156346_fab1b7ceef.access$4300(owner);
		owner.trackInfoAvailable = true;
		Audioplayer_1577831773_e526156346_fab1b7ceef.access$4700(owner);
		owner.showDialog(2);
	}

	private final Audioplayer_1577831773_e526156346_fab1b7ceef owner;
	private final AudioItem item;
}
