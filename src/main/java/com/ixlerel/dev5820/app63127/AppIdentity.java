package com.ixlerel.dev5820.app63127;

import android.content.Context;

/**
 * The app's name, as the manifest labels the application.
 */
public final class AppIdentity {
    private AppIdentity() {
    }

    /** The string resource of the application's label, or 0 when the label is plain text. */
    public static int getAppNameIndex(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int index) {
        // labelRes is 0 when the manifest label is plain text, so the label is then loaded from
        // the application info.
        if (index > 0) {
            return context.getString(index);
        }
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
