/*
 * Fills the owner's track-info fields for one AudioItem from fetched TrackInfo and opens the info
 * dialog. It removes dialog 3, clears and sets the fields, refreshes the display, then shows
 * dialog 2.
 */
package com.ixlerel.dev5820.app63127;

final class TrackInfoCallback implements DataCallback {
    final Audioplayer_1577815315_9bcb3c4a98_92f25a9195 outer;
    final com.ixlerel.dev5820.app63127.AudioItem item;

    TrackInfoCallback(Audioplayer_1577815315_9bcb3c4a98_92f25a9195 owner, com.ixlerel.dev5820.app63127.AudioItem item) {
        this.outer = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo data) {
        this.outer.removeDialog(3);
        this.outer.clearTrackFields();
        this.outer.infoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and genre blank. Title and path
        // always come from the item, not from the result.
        if (data != null) {
            this.outer.infoArtist = data.artist;
            this.outer.infoAlbum = data.album;
            this.outer.infoGenre = data.genre;
        } else {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoGenre = "";
        }
        this.outer.infoComment = "";
        this.outer.infoPath = this.item.path;
        this.outer.updateTrackDisplay();
        this.outer.trackInfoReady = true;
        this.outer.refreshDisplay();
        this.outer.showDialog(2);
    }
}
