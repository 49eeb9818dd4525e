/*
 * Takes track info for one audio item, fills the outer player's info fields from it, then removes
 * dialog 3 and shows dialog 2.
 */
package com.ixlerel.dev5820.app63127;

final class Audioplayer_1577832832_c8a34ac4a0_6b6243924a$17 implements DataCallback
{

    final Audioplayer_1577832832_c8a34ac4a0_6b6243924a outer;
    final AudioItem val$item;

    Audioplayer_1577832832_c8a34ac4a0_6b6243924a$17(Audioplayer_1577832832_c8a34ac4a0_6b6243924a audioplayer,
            AudioItem item)
    {
        outer = audioplayer;
        val$item = item;
    }

    @Override
    public final void onData(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        Audioplayer_1577832832_c8a34ac4a0_6b6243924a.access$4500(outer);
        outer.infoTitle = val$item.title;
        // A null result still leads to dialog 2, with artist, album and genre set to empty strings
        // so no values from an earlier item remain.
        if (trackinfo != null)
        {
            outer.infoArtist = trackinfo.artist;
            outer.infoAlbum = trackinfo.album;
            outer.infoGenre = trackinfo.genre;
        } else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        // Comment is always cleared, and title and description come from the item, never from
        // trackinfo.
        outer.infoComment = "";
        outer.infoDescription = val$item.description;
        Audioplayer_1577832832_c8a34ac4a0_6b6243924a.access$4300(outer);
        outer.trackInfoRequested = true;
        Audioplayer_1577832832_c8a34ac4a0_6b6243924a.access$4700(outer);
        outer.showDialog(2);
    }
}
