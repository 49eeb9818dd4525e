/*
 * Closes dialog 3 and shows the unable_to_get_track_info string in a toast; duration 1 equals
 * Toast.LENGTH_LONG.
 */
package com.ixlerel.dev5820.app63127;

import android.widget.Toast;

final class Audioplayer_1577832592_06d2411dfd_9d09cc6bd3$19 implements Runnable {
    final Audioplayer_1577832592_06d2411dfd_9d09cc6bd3 activity;

    Audioplayer_1577832592_06d2411dfd_9d09cc6bd3$19(Audioplayer_1577832592_06d2411dfd_9d09cc6bd3 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
