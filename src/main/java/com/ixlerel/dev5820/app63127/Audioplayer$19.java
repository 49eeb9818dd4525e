/*
 * Removes dialog 3 and shows the unable_to_get_track_info text as a long toast (duration 1 is
 * Toast.LENGTH_LONG).
 */
package com.ixlerel.dev5820.app63127;

import android.widget.Toast;

final class Audioplayer$19
implements Runnable{
    final Audioplayer player;

    Audioplayer$19(Audioplayer paramAudioplayer)
    {
        this.player = paramAudioplayer;
    }

    @Override
    public final void run()
    {
        this.player.removeDialog(3);
        Toast.makeText(this.player, R.string.unable_to_get_track_info, 1).show();
    }
}
