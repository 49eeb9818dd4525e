/*
 * Removes dialog 3 and shows a long toast about the track-info failure, using the owner as the
 * Context.
 */
package com.ixlerel.dev5820.app63127;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1577815315_9bcb3c4a98_92f25a9195 outer;

    TrackInfoErrorRunnable(Audioplayer_1577815315_9bcb3c4a98_92f25a9195 owner) {
        this.outer = owner;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
