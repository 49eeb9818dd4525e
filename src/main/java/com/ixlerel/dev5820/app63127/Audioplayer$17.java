/*
 * Handles the track info result for one AudioItem: it removes dialog 3, fills the player's info
 * fields from the TrackInfo, sets showInfo and opens dialog 2.
 */
package com.ixlerel.dev5820.app63127;

final class Audioplayer$17
implements DataCallback{
    final Audioplayer player;
    final AudioItem audioItem;

    Audioplayer$17(Audioplayer paramAudioplayer, AudioItem paramAudioItem)
    {
        this.player = paramAudioplayer;
        this.audioItem = paramAudioItem;
    }

    @Override
    public final void onData(TrackInfo paramTrackInfo)
    {
        this.player.removeDialog(3);
        Audioplayer.access$4500(this.player);
        this.player.infoName = this.audioItem.name;
        // A null TrackInfo still opens the dialog with the item's name and URL; only title, artist
        // and album are left blank.
        if (paramTrackInfo != null)
        {
            this.player.infoTitle = paramTrackInfo.title;
            this.player.infoArtist = paramTrackInfo.artist;
            this.player.infoAlbum = paramTrackInfo.album;
        }
        else
        {
            this.player.infoTitle = "";
            this.player.infoArtist = "";
            this.player.infoAlbum = "";
        }
        // infoExtra is cleared in both cases, so text from an earlier item never carries over.
        this.player.infoExtra = "";
        this.player.infoUrl = this.audioItem.url;
        Audioplayer.access$4300(this.player);
        this.player.showInfo = true;
        Audioplayer.access$4700(this.player);
        this.player.showDialog(2);
    }
}
