/*
 * Opens the track info dialog for one audio item without any looked-up track info. It removes
 * dialog 3, takes title and description from the item, and follows the same steps as the
 * null-TrackInfo branch in the $17 callback.
 */
package com.ixlerel.dev5820.app63127;

final class Audioplayer_1577832954_2117f7bfe2_5ef4a7cc76$18
    implements Runnable
{

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audioplayer_1577832954_2117f7bfe2_5ef4a7cc76.access$4500(outer);
        outer.infoTitle = val$item.title;
        // Artist, album, genre and comment are emptied so that values from a previously shown
        // track are not displayed.
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoDescription = val$item.description;
        Audioplayer_1577832954_2117f7bfe2_5ef4a7cc76.access$4300(outer);
        outer.showTrackInfo = true;
        Audioplayer_1577832954_2117f7bfe2_5ef4a7cc76.access$4700(outer);
        outer.showDialog(2);
    }

    final Audioplayer_1577832954_2117f7bfe2_5ef4a7cc76 outer;
    final AudioItem val$item;

    Audioplayer_1577832954_2117f7bfe2_5ef4a7cc76$18(Audioplayer_1577832954_2117f7bfe2_5ef4a7cc76 audioplayer_1577832954_2117f7bfe2_5ef4a7cc76, AudioItem audioitem)
    {
        outer = audioplayer_1577832954_2117f7bfe2_5ef4a7cc76;
        val$item = audioitem;
    }
}
