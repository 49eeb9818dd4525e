/*
 * When run, it removes the owner's dialog 3 and shows a long toast with the
 * unable_to_get_track_info text, using the owner as the toast's Context.
 */
package com.ixlerel.dev5820.app63127;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Audioplayer_1577815709_05e39543cb_eed29bbc98 owner;

    TrackInfoErrorRunnable(Audioplayer_1577815709_05e39543cb_eed29bbc98 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
