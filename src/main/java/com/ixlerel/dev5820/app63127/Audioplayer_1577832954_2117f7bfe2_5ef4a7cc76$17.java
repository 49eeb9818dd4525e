/*
 * Fills the player activity's track info fields for one audio item once a track info lookup
 * answers, then removes dialog 3 and shows dialog 2. Title and description always come from the
 * item and the comment is always cleared.
 */
package com.ixlerel.dev5820.app63127;

final class Audioplayer_1577832954_2117f7bfe2_5ef4a7cc76$17
    implements TrackInfoCallback
{

    @Override
    public final void onTrackInfo(TrackInfo ti)
    {
        outer.removeDialog(3);
        Audioplayer_1577832954_2117f7bfe2_5ef4a7cc76.access$4500(outer);
        outer.infoTitle = val$item.title;
        // A null TrackInfo still opens the dialog, with artist, album and genre set to empty
        // strings rather than left at values from an earlier track.
        if(ti != null)
        {
            outer.infoArtist = ti.artist;
            outer.infoAlbum = ti.album;
            outer.infoGenre = ti.genre;
        } else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
        outer.infoDescription = val$item.description;
        Audioplayer_1577832954_2117f7bfe2_5ef4a7cc76.access$4300(outer);
        outer.showTrackInfo = true;
        Audioplayer_1577832954_2117f7bfe2_5ef4a7cc76.access$4700(outer);
        outer.showDialog(2);
    }

    final Audioplayer_1577832954_2117f7bfe2_5ef4a7cc76 outer;
    final AudioItem val$item;

    Audioplayer_1577832954_2117f7bfe2_5ef4a7cc76$17(Audioplayer_1577832954_2117f7bfe2_5ef4a7cc76 audioplayer_1577832954_2117f7bfe2_5ef4a7cc76, AudioItem audioitem)
    {
        outer = audioplayer_1577832954_2117f7bfe2_5ef4a7cc76;
        val$item = audioitem;
    }
}
