/*
 * Removes dialog 3 on the outer object and shows a long toast with the unable_to_get_track_info
 * string, using outer as the toast's Context.
 */
package com.ixlerel.dev5820.app63127;

import android.widget.Toast;

final class Audioplayer_1577815561_c285d5597a_a8b02fb0dc$19 implements Runnable {

    final Audioplayer_1577815561_c285d5597a_a8b02fb0dc outer;

    Audioplayer_1577815561_c285d5597a_a8b02fb0dc$19(Audioplayer_1577815561_c285d5597a_a8b02fb0dc outer){
        this.outer = outer;
    }

    @Override
    public void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
