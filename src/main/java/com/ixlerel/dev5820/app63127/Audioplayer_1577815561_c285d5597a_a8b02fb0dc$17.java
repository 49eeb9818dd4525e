/*
 * Fills the outer's track info fields for one AudioItem when track info arrives, then shows dialog
 * 2. The title and description always come from the item, while the artist, album and year come
 * from the TrackInfo when there is one. The Shoutcast field is always cleared.
 */
package com.ixlerel.dev5820.app63127;

final class Audioplayer_1577815561_c285d5597a_a8b02fb0dc$17 implements DataCallback {

    final Audioplayer_1577815561_c285d5597a_a8b02fb0dc outer;
    final AudioItem item;

    Audioplayer_1577815561_c285d5597a_a8b02fb0dc$17(Audioplayer_1577815561_c285d5597a_a8b02fb0dc outer,
                                                    AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);

        Audioplayer_1577815561_c285d5597a_a8b02fb0dc.access$4500(outer);
        outer.trackInfoTitle = this.item.title;

        // With a null TrackInfo the fields end up exactly as in the Runnable in $18, with only the
        // title and description filled.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.item.description;
        Audioplayer_1577815561_c285d5597a_a8b02fb0dc.access$4300(outer);
        // The flag is raised after every field is filled and before dialog 2 is shown, with
        // access$4700 called between the two.
        outer.showingTrackInfo = true;
        Audioplayer_1577815561_c285d5597a_a8b02fb0dc.access$4700(outer);

        outer.showDialog(2);
    }
}
