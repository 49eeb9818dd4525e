/*
 * Opens the track-info dialog for one AudioItem using only its title and path, leaving artist,
 * album, genre and comment blank. It runs the same steps, in the same order, as TrackInfoCallback
 * does for a null result.
 */
package com.ixlerel.dev5820.app63127;

final class TrackInfoRunnable implements Runnable {
    final Audioplayer_1577815315_9bcb3c4a98_92f25a9195 outer;
    final com.ixlerel.dev5820.app63127.AudioItem item;

    TrackInfoRunnable(Audioplayer_1577815315_9bcb3c4a98_92f25a9195 owner, com.ixlerel.dev5820.app63127.AudioItem item) {
        this.outer = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.clearTrackFields();
        this.outer.infoTitle = this.item.title;
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoGenre = "";
        this.outer.infoComment = "";
        this.outer.infoPath = this.item.path;
        this.outer.updateTrackDisplay();
        this.outer.trackInfoReady = true;
        this.outer.refreshDisplay();
        this.outer.showDialog(2);
    }
}
