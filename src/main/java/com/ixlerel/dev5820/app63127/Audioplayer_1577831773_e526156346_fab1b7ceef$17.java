/*
 * Fills the owner's track-info fields once track data for one AudioItem arrives, then shows the
 * result. Title and description always come from the item, artist, album and genre come from info,
 * or are empty strings when info is null, and the comment is always cleared. Dialog 3 is removed
 * first and dialog 2 shown last.
 */
package com.ixlerel.dev5820.app63127;

// Enclosing instance: Audioplayer_1577831773_e526156346_fab1b7ceef
final class Audioplayer_1577831773_e526156346_fab1b7ceef$17
implements DataCallback {

	Audioplayer_1577831773_e526156346_fab1b7ceef$17(Audioplayer_1577831773_e526156346_fab1b7ceef paramOuter, AudioItem paramAudioItem){
		owner = paramOuter;
		item = paramAudioItem;
	}

	@Override
	public final void onDataLoaded(final TrackInfo info) {
		this.owner.removeDialog(3);

		Audioplayer_1577831773_e526156346_fab1b7ceef.access$4500(owner);
		owner.trackInfoTitle = this.item.title;

		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoGenre = info.genre;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoGenre = "";
		}

		owner.trackInfoComment = "";
		owner.trackInfoDescription = this.item.description;

		Audioplayer_1577831773_e526156346_fab1b7ceef.access$4300(owner);
		owner.trackInfoAvailable = true;

		Audioplayer_1577831773_e526156346_fab1b7ceef.access$4700(owner);
		owner.showDialog(2);
	}

	private final Audioplayer_1577831773_e526156346_fab1b7ceef owner;
	private final AudioItem item;
}
