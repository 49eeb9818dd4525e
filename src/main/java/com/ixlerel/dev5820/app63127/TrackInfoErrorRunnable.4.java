/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a toast.
 */
package com.ixlerel.dev5820.app63127;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    @Override
    public final void run() {
        audioplayer.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(audioplayer, com.ixlerel.dev5820.app63127.R.string.unable_to_get_track_info, 1).show();
    }

    final Audioplayer audioplayer;

    TrackInfoErrorRunnable(Audioplayer audioplayer1) {
        audioplayer = audioplayer1;
    }
}
