/*
 * Callback bound to one Audioplayer and AudioItem: it stores some status messages on the player
 * and hands the final Response, with the item, to Audioplayer.access$2900.
 */
package com.ixlerel.dev5820.app63127;

final class Audioplayer$16
implements StreamInfoTask.ItemCallback{
    final Audioplayer player;
    final AudioItem audioItem;

    Audioplayer$16(Audioplayer paramAudioplayer, AudioItem paramAudioItem)
    {
        this.player = paramAudioplayer;
        this.audioItem = paramAudioItem;
    }

    @Override
    public final void onStatus(String paramString, int paramInt)
    {
        // Messages with any other status code are dropped, so statusMessage keeps its previous
        // value.
        if ((paramInt == -3) || (paramInt == -1))
            this.player.statusMessage = paramString;
    }

    @Override
    public final void onResult(Response paramResponse)
    {
        Audioplayer.access$2900(this.player, this.audioItem, paramResponse);
    }
}
