/*
 * Handles loaded track data for one AudioItem: it closes dialog 3, fills the activity's info
 * fields, marks the info as shown and opens dialog 2. Title and location always come from the
 * item, while artist, album and genre come from trackInfo or become empty strings when it is null.
 */
package com.ixlerel.dev5820.app63127;

final class Audioplayer_1577832592_06d2411dfd_9d09cc6bd3$17 implements DataCallback {
    final Audioplayer_1577832592_06d2411dfd_9d09cc6bd3 activity;
    final AudioItem audioItem;

    Audioplayer_1577832592_06d2411dfd_9d09cc6bd3$17(Audioplayer_1577832592_06d2411dfd_9d09cc6bd3 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onDataLoaded(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audioplayer_1577832592_06d2411dfd_9d09cc6bd3.dismissDialog(this.activity);
        this.activity.infoTitle = this.audioItem.title;
        if (trackInfo != null) {
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoGenre = trackInfo.genre;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
        }
        // The comment is cleared whether or not trackInfo is present.
        this.activity.infoComment = "";
        this.activity.infoLocation = this.audioItem.location;
        Audioplayer_1577832592_06d2411dfd_9d09cc6bd3.applyTrackInfo(this.activity);
        this.activity.trackInfoShown = true;
        Audioplayer_1577832592_06d2411dfd_9d09cc6bd3.setTrackInfo(this.activity);
        this.activity.showDialog(2);
    }
}
