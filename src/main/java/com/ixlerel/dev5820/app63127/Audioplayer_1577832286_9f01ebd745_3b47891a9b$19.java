/*
 * Runnable that removes dialog 3 and shows a toast saying track info could not be retrieved.
 */
package com.ixlerel.dev5820.app63127;

import android.widget.Toast;

final class Audioplayer_1577832286_9f01ebd745_3b47891a9b$19
    implements Runnable {

    final Audioplayer_1577832286_9f01ebd745_3b47891a9b this$0;

    Audioplayer_1577832286_9f01ebd745_3b47891a9b$19(Audioplayer_1577832286_9f01ebd745_3b47891a9b audioplayer) {
        this$0 = audioplayer;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
