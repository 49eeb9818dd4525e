/*
 * Shows the track info dialog for one AudioItem without looked-up data: title and location come
 * from the item, artist, album, genre and comment are cleared, and the same steps as the data
 * callback then close dialog 3 and open dialog 2.
 */
package com.ixlerel.dev5820.app63127;

final class Audioplayer_1577832592_06d2411dfd_9d09cc6bd3$18 implements Runnable {
    final Audioplayer_1577832592_06d2411dfd_9d09cc6bd3 activity;
    final AudioItem audioItem;

    Audioplayer_1577832592_06d2411dfd_9d09cc6bd3$18(Audioplayer_1577832592_06d2411dfd_9d09cc6bd3 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audioplayer_1577832592_06d2411dfd_9d09cc6bd3.dismissDialog(this.activity);
        this.activity.infoTitle = this.audioItem.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoGenre = "";
        this.activity.infoComment = "";
        this.activity.infoLocation = this.audioItem.location;
        Audioplayer_1577832592_06d2411dfd_9d09cc6bd3.applyTrackInfo(this.activity);
        this.activity.trackInfoShown = true;
        Audioplayer_1577832592_06d2411dfd_9d09cc6bd3.setTrackInfo(this.activity);
        this.activity.showDialog(2);
    }
}
