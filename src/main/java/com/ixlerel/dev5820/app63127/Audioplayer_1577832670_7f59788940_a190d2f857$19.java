/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast, without stopping
 * the request or touching the track-info fields.
 */
package com.ixlerel.dev5820.app63127;

import android.widget.Toast;

final class Audioplayer_1577832670_7f59788940_a190d2f857$19 implements Runnable {

    final Audioplayer_1577832670_7f59788940_a190d2f857 audioplayer;

    Audioplayer_1577832670_7f59788940_a190d2f857$19(Audioplayer_1577832670_7f59788940_a190d2f857 audioplayer) {
        this.audioplayer = audioplayer;
    }

    @Override
    public final void run() {
        audioplayer.removeDialog(3);
        Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
