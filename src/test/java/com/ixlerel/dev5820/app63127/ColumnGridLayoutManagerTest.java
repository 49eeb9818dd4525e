/*
 * Checks that ColumnGridLayoutManager sets its span count from the width its RecyclerView is laid
 * out at, under Robolectric screen qualifiers. spanCountAtWidth builds a resumed activity,
 * attaches a RecyclerView of a fixed pixel width holding a manager constructed with 3, runs the
 * main looper so layout happens, and reads the span count. The RecyclerView is kept in a field so
 * the wide test can detach and reattach it afterwards.
 */
package com.ixlerel.dev5820.app63127;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    /**
     * Set by spanCountAtWidth and read afterwards by the wide test, so that test must call
     * spanCountAtWidth first.
     */
    private RecyclerView recyclerView;

    private int spanCountAtWidth(int widthPx) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(manager);
        FrameLayout root = new FrameLayout(activity);
        root.addView(recyclerView, new FrameLayout.LayoutParams(widthPx,
                ViewGroup.LayoutParams.MATCH_PARENT));
        activity.setContentView(root);
        // Runs the layout queued on the main looper, so the manager has seen its measured width
        // before getSpanCount is read.
        shadowOf(Looper.getMainLooper()).idle();
        return manager.getSpanCount();
    }

    // 360dp at xxhdpi is a reference width of 1080px, so 360px per column of the default three.
    @Test
    @Config(qualifiers = "w600dp-h800dp-xxhdpi")
    public void wideRecyclerViewGetsTheColumnsClosestToTheReferenceWidth() {
        // 1600px over 360px per column is about 4.44 columns, so the expected count is the nearest
        // whole number, 4.
        assertEquals(4, spanCountAtWidth(1600));
        // Attached again, as after a configuration change, it counts from the same base.
        ViewGroup root = (ViewGroup) recyclerView.getParent();
        // Removing and re-adding to the same parent makes the view go through detach, attach and a
        // new layout.
        root.removeView(recyclerView);
        root.addView(recyclerView);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, ((ColumnGridLayoutManager) recyclerView.getLayoutManager()).getSpanCount());
    }

    /**
     * At w320dp the screen is narrower than the 360dp reference, so 3 is expected although 900px
     * at 360px a column would give 2.5 columns.
     */
    @Test
    @Config(qualifiers = "w320dp-h800dp-xxhdpi")
    public void narrowScreenKeepsTheDefaultColumns() {
        assertEquals(3, spanCountAtWidth(900));
    }
}
