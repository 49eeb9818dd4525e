/*
 * DataCallback for one item that closes dialog 3, copies title and location from the item and
 * artist, album and genre from the loaded TrackInfo into the activity, then shows dialog 2.
 */
package com.ixlerel.dev5820.app63127;

/**
 * Fills the track info fields of the activity and shows the track info dialog.
 */
final class TrackInfoLoadCallback implements DataCallback {
    final Audioplayer_1577815467_3dd26210ff_4470b26da7 outer;
    final AudioItem item;

    TrackInfoLoadCallback(Audioplayer_1577815467_3dd26210ff_4470b26da7 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onDataLoaded(TrackInfo trackInfo) {
        outer.removeDialog(3);

        outer.refreshControls();

        outer.trackInfoTitle = item.title;
        // A null trackInfo gives empty strings for artist, album and genre instead of nulls; the
        // comment field is empty in both cases.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoGenre = trackInfo.genre;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoGenre = "";
        }
        outer.trackInfoComment = "";
        outer.trackInfoLocation = item.location;

        outer.applyTrackInfo();

        outer.trackInfoReady = true;
        outer.refreshViews();

        outer.showDialog(2);
    }
}
