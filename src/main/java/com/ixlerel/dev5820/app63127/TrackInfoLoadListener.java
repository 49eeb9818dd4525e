/*
 * Receives the track info result for one AudioItem, fills the owner's track info fields and then
 * swaps dialog 3 for dialog 2. The sequence matches TrackInfoFallbackRunnable, except that artist,
 * album and genre come from the result when there is one.
 */
package com.ixlerel.dev5820.app63127;

final class TrackInfoLoadListener implements TrackInfoCallback {

    final Audioplayer_1577815709_05e39543cb_eed29bbc98 owner;
    final AudioItem item;

    TrackInfoLoadListener(Audioplayer_1577815709_05e39543cb_eed29bbc98 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo siteResult) {
        owner.removeDialog(3);
        Audioplayer_1577815709_05e39543cb_eed29bbc98.access$4500(owner);
        owner.trackInfoTitle = item.title;
        // A null result leaves artist, album and genre empty, which gives the same display as the
        // fallback; details are always empty.
        if (siteResult != null) {
            owner.trackInfoArtist = siteResult.artist;
            owner.trackInfoAlbum = siteResult.album;
            owner.trackInfoGenre = siteResult.genre;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoGenre = "";
        }
        owner.trackInfoDetails = "";
        owner.trackInfoLocation = item.location;
        Audioplayer_1577815709_05e39543cb_eed29bbc98.access$4300(owner);
        owner.trackInfoRequested = true;
        Audioplayer_1577815709_05e39543cb_eed29bbc98.access$4700(owner);
        owner.showDialog(2);
    }
}
