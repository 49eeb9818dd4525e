/*
 * Fills the activity's track fields from the item alone: title and description come from the item,
 * while artist, album, genre and comment are cleared. It closes dialog 3, calls the activity's
 * helpers around the field updates, marks track info available and opens dialog 2.
 */
package com.ixlerel.dev5820.app63127;

final class ShowTrackInfoRunnable implements Runnable {
    final Audioplayer_1577831641_b56b0d12ba_c10a7c6c2c activity;
    final AudioItem item;

    ShowTrackInfoRunnable(Audioplayer_1577831641_b56b0d12ba_c10a7c6c2c activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audioplayer_1577831641_b56b0d12ba_c10a7c6c2c.access$4500(activity);
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackGenre = "";
        activity.trackComment = "";
        activity.trackDescription = item.description;
        Audioplayer_1577831641_b56b0d12ba_c10a7c6c2c.access$4300(activity);
        activity.trackInfoAvailable = true;
        Audioplayer_1577831641_b56b0d12ba_c10a7c6c2c.access$4700(activity);
        activity.showDialog(2);
    }
}
