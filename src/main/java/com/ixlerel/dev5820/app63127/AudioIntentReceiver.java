/*
 * Declares a broadcast receiver whose onReceive body is empty, so each intent it receives is
 * ignored.
 */
package com.ixlerel.dev5820.app63127;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {
    public AudioIntentReceiver() {
    }

    @Override
    public void onReceive (Context context, Intent intent)
    {
    }
}
