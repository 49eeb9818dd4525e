/*
 * Removes the owner's dialog 3 and shows the unable_to_get_track_info string as a long toast, with
 * the owner as the toast's context.
 */
package com.ixlerel.dev5820.app63127;

import android.widget.Toast;

final class Audioplayer_1577832456_828c7b9ab3_ff19741434$19 implements Runnable {
    final Audioplayer_1577832456_828c7b9ab3_ff19741434 owner;

    Audioplayer_1577832456_828c7b9ab3_ff19741434$19(Audioplayer_1577832456_828c7b9ab3_ff19741434 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
