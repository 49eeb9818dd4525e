package com.ixlerel.dev5820.app63127;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and sizes from the current theme.
 */
public final class ThemeUtils {
    /** The screen width, in dp, that the default column count of a grid is meant for. */
    private static final int REFERENCE_WIDTH_DP = 360;

    private ThemeUtils() {
    }

    /** The resource an attribute of the theme points at, or 0 when it points at none. */
    public static int getAttributeResourceId(Context context, int attr) {
        final TypedValue value = new TypedValue();
        // resolveRefs is true, so references are followed to the final resource. The call returns
        // false when the theme lacks the attribute.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static Context getThemedContext(Context context, int theme) {
        // The theme is laid over the given context's theme.
        return new ContextThemeWrapper(context, theme);
    }

    public static int getPrimaryTextColor(Context context) {
        return getAttributeColor(context, android.R.attr.textColorPrimary);
    }

    public static int getSecondaryTextColor(Context context, int fallback) {
        final TypedArray a =
                context.obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
        try {
            // fallback is used when the theme gives no textColorSecondary.
            return a.getColor(0, fallback);
        } finally {
            // Recycled in finally, so the TypedArray goes back to the pool even when getColor
            // throws.
            a.recycle();
        }
    }

    public static int getAttributeColor(Context context, int attr) {
        final TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            // Gives 0, which is transparent, when the theme does not define the attribute.
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    /** Grids pick their column count from the width when the screen is wider than the reference. */
    public static boolean adaptsColumns(Context context) {
        // Strictly wider: a screen exactly 360 dp wide keeps the default column count.
        return context.getResources().getConfiguration().screenWidthDp > REFERENCE_WIDTH_DP;
    }

    /** The reference width in pixels. */
    public static int getReferenceWidth(Context context) {
        // At density 2.0 this gives 720 px, and at 1.5 it gives 540 px.
        return Math.round(REFERENCE_WIDTH_DP * context.getResources().getDisplayMetrics().density);
    }
}
