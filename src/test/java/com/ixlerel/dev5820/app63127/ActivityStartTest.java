/*
 * Starts the main activity under Robolectric alongside a ServiceHost and checks its first screen.
 * It checks the title, the three sample tracks and the texts of the second row, the idle player
 * controls, and the options menu items. At the end it takes the activity through pause, stop and
 * destroy.
 */
package com.ixlerel.dev5820.app63127;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ActivityStartTest {
    @Test
    public void startShowsTheSamplePlaylistAndTheControls() {
        final ServiceHost host = new ServiceHost();
        final ActivityController<Audioplayer_1577832043_604f8a8cb1_ac08472472> controller =
                Robolectric.buildActivity(Audioplayer_1577832043_604f8a8cb1_ac08472472.class).setup();
        final Audioplayer_1577832043_604f8a8cb1_ac08472472 activity = controller.get();
        host.settle();

        assertEquals("Audio Player", activity.getActionBar().getTitle());
        final RecyclerView list = activity.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        // Position 1 is the second track; findViewHolderForAdapterPosition returns null for a row
        // that is not laid out, which would fail here.
        final View row = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Evening Chime", ((TextView) row.findViewById(R.id.title)).getText());
        assertEquals("A higher E note", ((TextView) row.findViewById(R.id.description)).getText());

        // No track has been chosen yet, so the bar shows the no_track text and the time is 0:00.
        assertEquals(activity.getString(R.string.no_track),
                ((TextView) activity.findViewById(R.id.track_title)).getText());
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_current)).getText());
        // When idle only play shows; pause stays hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        for (int id : new int[]{R.id.prev, R.id.next, R.id.indicator_shuffle,
                R.id.indicator_repeat, R.id.seekbar}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }

        // onCreateOptionsMenu is called directly on a MenuBuilder so that the items can be looked
        // up by id.
        final Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        for (int id : new int[]{R.id.share, R.id.stop, R.id.goto_current_track,
                R.id.repeat_mode, R.id.shuffle_mode}) {
            assertTrue(menu.findItem(id).isVisible());
        }
        // The sample playlist holds no feed, so there is nothing to refresh.
        assertNull(menu.findItem(R.id.refresh));
        // Its receivers would otherwise stay with the shared LocalBroadcastManager.
        controller.pause().stop().destroy();
    }
}
