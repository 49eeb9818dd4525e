/*
 * Handles loaded track info for one item in the same order as ShowTrackInfoRunnable, but takes
 * artist, album and genre from the loaded data when there is any. The title and description always
 * come from the item, and the comment is always cleared. A null result leaves artist, album and
 * genre empty, so dialog 2 still opens.
 */
package com.ixlerel.dev5820.app63127;

final class TrackInfoLoadedListener implements DataCallback {
    final Audioplayer_1577831641_b56b0d12ba_c10a7c6c2c activity;
    final AudioItem item;

    TrackInfoLoadedListener(Audioplayer_1577831641_b56b0d12ba_c10a7c6c2c activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onDataLoaded(TrackInfo trackInfo) {
        activity.removeDialog(3);
        Audioplayer_1577831641_b56b0d12ba_c10a7c6c2c.access$4500(activity);
        activity.trackTitle = item.title;
        if (null != trackInfo) {
            activity.trackArtist = trackInfo.artist;
            activity.trackAlbum = trackInfo.album;
            activity.trackGenre = trackInfo.genre;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackGenre = "";
        }

        activity.trackComment = "";
        activity.trackDescription = item.description;
        Audioplayer_1577831641_b56b0d12ba_c10a7c6c2c.access$4300(activity);
        activity.trackInfoAvailable = true;
        Audioplayer_1577831641_b56b0d12ba_c10a7c6c2c.access$4700(activity);
        activity.showDialog(2);
    }
}
