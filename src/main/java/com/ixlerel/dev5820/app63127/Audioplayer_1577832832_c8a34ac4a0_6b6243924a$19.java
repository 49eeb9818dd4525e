/*
 * Removes dialog 3 on the outer player and shows the unable_to_get_track_info string as a toast.
 */
package com.ixlerel.dev5820.app63127;

import android.widget.Toast;

final class Audioplayer_1577832832_c8a34ac4a0_6b6243924a$19
    implements Runnable
{

    final Audioplayer_1577832832_c8a34ac4a0_6b6243924a outer;

    Audioplayer_1577832832_c8a34ac4a0_6b6243924a$19(Audioplayer_1577832832_c8a34ac4a0_6b6243924a audioplayer)
    {
        outer = audioplayer;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // The literal 1 is the duration, the value of Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
