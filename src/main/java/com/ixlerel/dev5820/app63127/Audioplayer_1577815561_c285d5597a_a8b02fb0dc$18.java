/*
 * Performs the same steps, in the same order, as the $17 callback does for a null TrackInfo: it
 * removes dialog 3, calls access$4500, fills the fields, calls access$4300, sets showingTrackInfo,
 * calls access$4700 and then shows dialog 2. The outer object and the item are both fixed at
 * construction.
 */
package com.ixlerel.dev5820.app63127;

/**
 * Fallback that shows the track info dialog with only the item's own title and description,
 * clearing the other fields.
 */
final class Audioplayer_1577815561_c285d5597a_a8b02fb0dc$18 implements Runnable {

    final Audioplayer_1577815561_c285d5597a_a8b02fb0dc outer;
    final AudioItem item;

    Audioplayer_1577815561_c285d5597a_a8b02fb0dc$18(Audioplayer_1577815561_c285d5597a_a8b02fb0dc outer,
                                                    AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public void run() {
        outer.removeDialog(3);

        Audioplayer_1577815561_c285d5597a_a8b02fb0dc.access$4500(outer);
        outer.trackInfoTitle = this.item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.item.description;
        Audioplayer_1577815561_c285d5597a_a8b02fb0dc.access$4300(outer);
        outer.showingTrackInfo = true;
        Audioplayer_1577815561_c285d5597a_a8b02fb0dc.access$4700(outer);
        outer.showDialog(2);
    }
}
