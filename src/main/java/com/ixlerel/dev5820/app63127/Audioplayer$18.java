/*
 * Opens the info dialog for one AudioItem without track metadata. It takes the same steps as the
 * null-TrackInfo case of Audioplayer$17, so only the item's name and URL are filled, and title,
 * artist, album and extra are always empty.
 */
package com.ixlerel.dev5820.app63127;

final class Audioplayer$18
implements Runnable{
    final Audioplayer player;
    final AudioItem audioItem;

    Audioplayer$18(Audioplayer paramAudioplayer, AudioItem paramAudioItem)
    {
        this.player = paramAudioplayer;
        this.audioItem = paramAudioItem;
    }

    @Override
    public final void run()
    {
        this.player.removeDialog(3);
        Audioplayer.access$4500(this.player);
        this.player.infoName = this.audioItem.name;
        this.player.infoTitle = "";
        this.player.infoArtist = "";
        this.player.infoAlbum = "";
        this.player.infoExtra = "";
        this.player.infoUrl = this.audioItem.url;
        Audioplayer.access$4300(this.player);
        this.player.showInfo = true;
        Audioplayer.access$4700(this.player);
        this.player.showDialog(2);
    }
}
