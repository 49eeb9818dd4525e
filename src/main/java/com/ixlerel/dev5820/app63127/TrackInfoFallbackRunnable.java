/*
 * Swaps the owner's dialog 3 for dialog 2 after filling the track info fields from the item's
 * title and location.
 */
package com.ixlerel.dev5820.app63127;

/**
 * Shows the track info dialog with only the item's own data.
 */
final class TrackInfoFallbackRunnable implements Runnable {

    final Audioplayer_1577815709_05e39543cb_eed29bbc98 owner;
    final AudioItem item;

    TrackInfoFallbackRunnable(Audioplayer_1577815709_05e39543cb_eed29bbc98 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audioplayer_1577815709_05e39543cb_eed29bbc98.access$4500(owner);
        owner.trackInfoTitle = item.title;
        // Artist, album, genre and details are cleared so that values from a previously shown
        // track don't remain on the owner.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoGenre = "";
        owner.trackInfoDetails = "";
        owner.trackInfoLocation = item.location;
        Audioplayer_1577815709_05e39543cb_eed29bbc98.access$4300(owner);
        owner.trackInfoRequested = true;
        Audioplayer_1577815709_05e39543cb_eed29bbc98.access$4700(owner);
        owner.showDialog(2);
    }
}
