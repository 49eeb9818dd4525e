/*
 * Reports a failed track info lookup by removing dialog 3 and showing a toast instead of opening
 * the info dialog.
 */
package com.ixlerel.dev5820.app63127;

import android.widget.Toast;

final class Audioplayer_1577832954_2117f7bfe2_5ef4a7cc76$19
    implements Runnable
{

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    final com.ixlerel.dev5820.app63127.Audioplayer_1577832954_2117f7bfe2_5ef4a7cc76 outer;

    Audioplayer_1577832954_2117f7bfe2_5ef4a7cc76$19(com.ixlerel.dev5820.app63127.Audioplayer_1577832954_2117f7bfe2_5ef4a7cc76 audioplayer_1577832954_2117f7bfe2_5ef4a7cc76)
    {
        outer = audioplayer_1577832954_2117f7bfe2_5ef4a7cc76;
    }
}
