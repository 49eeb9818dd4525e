/*
 * Runnable that shows track info built only from the item: it closes dialog 3, fills the
 * activity's title and location from the item and leaves the other fields empty, then shows dialog
 * 2.
 */
package com.ixlerel.dev5820.app63127;

/**
 * Fallback if loading the track info data failed.
 */
final class TrackInfoFallback implements Runnable {
    final Audioplayer_1577815467_3dd26210ff_4470b26da7 outer;
    final AudioItem item;

    TrackInfoFallback(Audioplayer_1577815467_3dd26210ff_4470b26da7 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);

        outer.refreshControls();

        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoGenre = "";
        outer.trackInfoComment = "";
        outer.trackInfoLocation = item.location;

        outer.applyTrackInfo();

        // trackInfoReady is set only after every field is filled and applied, and before the views
        // refresh and dialog 2 opens.
        outer.trackInfoReady = true;
        outer.refreshViews();
        outer.showDialog(2);
    }
}
