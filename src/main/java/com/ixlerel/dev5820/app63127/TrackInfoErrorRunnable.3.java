/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast. It changes no
 * track fields, so the earlier values stay.
 */
package com.ixlerel.dev5820.app63127;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1577831641_b56b0d12ba_c10a7c6c2c activity;

    TrackInfoErrorRunnable(Audioplayer_1577831641_b56b0d12ba_c10a7c6c2c activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, 
            R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG)
           .show(); 
    }
    
}
