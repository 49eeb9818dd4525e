/*
 * Runnable that reports missing track info: it closes dialog 3 on the activity, then shows a long
 * toast.
 */
package com.ixlerel.dev5820.app63127;

import android.widget.Toast;

/**
 * Fallback if track info is not available.
 */
final class TrackInfoFailure implements Runnable {
    final Audioplayer_1577815467_3dd26210ff_4470b26da7 outer;

    TrackInfoFailure(Audioplayer_1577815467_3dd26210ff_4470b26da7 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);

        // The activity itself serves as the toast's Context.
        Toast
                .makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }
}
