/*
 * Fills the outer player's info fields for one audio item when no track info is available, then
 * removes dialog 3 and shows dialog 2.
 */
package com.ixlerel.dev5820.app63127;

final class Audioplayer_1577832832_c8a34ac4a0_6b6243924a$18 implements Runnable
{

    final Audioplayer_1577832832_c8a34ac4a0_6b6243924a outer;
    final AudioItem val$item;

    Audioplayer_1577832832_c8a34ac4a0_6b6243924a$18(Audioplayer_1577832832_c8a34ac4a0_6b6243924a audioplayer,
            AudioItem item)
    {
        outer = audioplayer;
        val$item = item;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audioplayer_1577832832_c8a34ac4a0_6b6243924a.access$4500(outer);
        outer.infoTitle = val$item.title;
        // Artist, album, genre and comment are set to empty strings so no values from an earlier
        // item remain; only title and description come from the item.
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoDescription = val$item.description;
        Audioplayer_1577832832_c8a34ac4a0_6b6243924a.access$4300(outer);
        outer.trackInfoRequested = true;
        Audioplayer_1577832832_c8a34ac4a0_6b6243924a.access$4700(outer);
        outer.showDialog(2);
    }
}
