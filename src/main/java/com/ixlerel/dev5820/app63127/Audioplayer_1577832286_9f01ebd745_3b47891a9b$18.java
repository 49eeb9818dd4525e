/*
 * Runnable for one AudioItem that fills the info fields from the item alone, leaving artist,
 * album, genre and comment empty. It then runs the same steps as the null-TrackInfo result path:
 * remove dialog 3, submit the list, set infoReady, show the toast and open dialog 2.
 */
package com.ixlerel.dev5820.app63127;

final class Audioplayer_1577832286_9f01ebd745_3b47891a9b$18
    implements Runnable {

    final Audioplayer_1577832286_9f01ebd745_3b47891a9b this$0;

    Audioplayer_1577832286_9f01ebd745_3b47891a9b$18(Audioplayer_1577832286_9f01ebd745_3b47891a9b audioplayer, AudioItem audioitem) {
        this$0 = audioplayer;
        item = audioitem;
    }

    final AudioItem item;

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.submitSearchButton();
        this$0.infoTitle = item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoComment = "";
        this$0.infoUrl = item.url;
        this$0.submitSimpleList();
        this$0.infoReady = true;
        this$0.submitToast();
        this$0.showDialog(2);
    }
}
