/*
 * Drives the player screen as a user would, with ServiceHost settled after every action so its
 * effects reach the views before the checks. ShadowMediaPlayer makes every source a 3 s track, so
 * advancing the main looper clock with idleFor moves playback time by exactly that much. Without
 * TrackArraysShadow values the app's own three tracks are used, Morning Tone, Evening Chime and
 * Night Hum; launchWith swaps in a bundled asset plus one track of a chosen kind. The helpers tap
 * rows, click views and pick options or context menu entries, and the assertions read the title,
 * the play and pause buttons, the time labels and the seek bar.
 */
package com.ixlerel.dev5820.app63127;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Playback as the user drives it from the player screen: rows, buttons, seek bar and menus. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackArraysShadow.class)
public class PlaybackJobTest {
    /**
     * Kept so tearDown and recreate can act on the screen started last; each launch replaces it.
     */
    private ActivityController<Audioplayer_1577832043_604f8a8cb1_ac08472472> controller;
    private Audioplayer_1577832043_604f8a8cb1_ac08472472 activity;
    private ServiceHost host;

    @Before
    public void setUp() {
        // Every track is 3 s long and prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    /** Closes the screen, so that its receivers leave the process-wide LocalBroadcastManager. */
    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        // Clears swapped track arrays so a later test sees the app's own tracks again.
        TrackArraysShadow.clear();
    }

    /** Starts the app afresh (new services, a new screen reading the saved choices). */
    private void launch() {
        host = new ServiceHost();
        controller = Robolectric.buildActivity(Audioplayer_1577832043_604f8a8cb1_ac08472472.class)
                .setup();
        activity = controller.get();
        // Settles the services the new screen started before the test acts on it.
        host.settle();
    }

    /** Starts the app with the bundled first track and one more track of the given kind. */
    private void launchWith(String file, String title, String type) {
        // The four arrays run in parallel: index 0 keeps the bundled asset, index 1 is the given
        // track, and both descriptions are empty.
        TrackArraysShadow.put(R.array.Audioplayer_1577832043_604f8a8cb1_ac08472472_track_files,
                "morning_tone.ogg", file);
        TrackArraysShadow.put(R.array.Audioplayer_1577832043_604f8a8cb1_ac08472472_track_titles,
                "Morning Tone", title);
        TrackArraysShadow.put(
                R.array.Audioplayer_1577832043_604f8a8cb1_ac08472472_track_descriptions, "", "");
        TrackArraysShadow.put(R.array.Audioplayer_1577832043_604f8a8cb1_ac08472472_track_types,
                "ASSET", type);
        launch();
    }

    private View row(int index) {
        // The adapter position is looked up after layout, so the row must already be on screen.
        return activity.recyclerView.findViewHolderForAdapterPosition(index).itemView;
    }

    private void tap(int index) {
        row(index).performClick();
        host.settle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.settle();
    }

    private void choose(int menuId) {
        // A fresh menu each time, filled by onCreateOptionsMenu only, before the chosen item is
        // passed to onOptionsItemSelected.
        final Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(menuId));
        host.settle();
    }

    /** Long-presses the row and picks its context menu entry of the given group. */
    private void chooseFromRow(int index, int group) {
        // Under Robolectric the context menu appears as an AlertDialog listing the menu items, so
        // the entry is found by its group id rather than its position.
        row(index).showContextMenu();
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        final ListAdapter entries = dialog.getListView().getAdapter();
        for (int i = 0; i < entries.getCount(); ++i) {
            if (((MenuItem) entries.getItem(i)).getGroupId() == group) {
                shadowOf(dialog).clickOnItem(i);
                return;
            }
        }
        fail("no context menu entry of group " + group);
    }

    private void play(long millis) {
        // Advancing the main looper clock runs the tasks posted for that span, which is how
        // playback time passes here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.settle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private void assertPlaying(String title) {
        assertEquals(title, text(R.id.track_title));
        assertEquals(View.GONE, visibility(R.id.play));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
    }

    private void assertStopped() {
        // After a stop the title, the buttons and the current time all go back to their empty
        // state.
        assertEquals("No track selected", text(R.id.track_title));
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.GONE, visibility(R.id.pause));
        assertEquals("0:00", text(R.id.time_current));
    }

    private String sharedText() {
        // Each call takes the next started activity off the queue, so each share is read once.
        final Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * Row 1 of the app's own tracks is Evening Chime, and next and prev step from it to Night Hum
     * and back.
     */
    @Test
    public void rowTapPlaysAndTheControlsPauseResumeSkipSeekAndStop() {
        launch();
        tap(1);
        assertPlaying("Evening Chime");
        // The 3000 ms from the media info shows as 0:03.
        assertEquals("0:03", text(R.id.time_total));
        final SeekBar seekBar = activity.findViewById(R.id.seekbar);
        play(1000);
        assertEquals("0:01", text(R.id.time_current));
        // The seek bar counts milliseconds, so one second of play puts it in the range from 1000
        // up to 2000.
        assertTrue(seekBar.getProgress() >= 1000 && seekBar.getProgress() < 2000);

        // Paused, the time blinks and stands still; play resumes where it was.
        click(R.id.pause);
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.GONE, visibility(R.id.pause));
        // Half a second in the time label is hidden, after a full second it shows again, and the
        // value stays at 0:01.
        play(500);
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
        play(500);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
        assertEquals("0:01", text(R.id.time_current));
        click(R.id.play);
        assertPlaying("Evening Chime");
        play(1000);
        assertEquals("0:02", text(R.id.time_current));

        click(R.id.next);
        assertPlaying("Night Hum");
        assertEquals("0:00", text(R.id.time_current));
        click(R.id.prev);
        assertPlaying("Evening Chime");

        // Dragged to 2.5 s, the track ends within a second and the next one plays.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2500, true);
        // The listener is called directly with fromUser true, as a drag would call it; 2500 ms
        // shows as 0:02 and leaves 500 ms, so the next second of play runs past the end and the
        // next track starts.
        host.settle();
        assertEquals(2500, seekBar.getProgress());
        assertEquals("0:02", text(R.id.time_current));
        play(1000);
        assertPlaying("Night Hum");

        // Stop clears the title and puts the seek bar back to 0 as well.
        choose(R.id.stop);
        assertStopped();
        assertEquals(0, seekBar.getProgress());
    }

    /**
     * The AutoPlayTrack extra of 1 starts Evening Chime at launch; recreate keeps the same intent,
     * so still hearing Night Hum after the rotation shows the extra was not acted on again.
     */
    @Test
    public void autoPlayTrackOfTheLaunchPlaysOnceAndNotAgainAfterARotation() {
        host = new ServiceHost();
        controller = Robolectric.buildActivity(Audioplayer_1577832043_604f8a8cb1_ac08472472.class,
                new Intent().putExtra("AutoPlayTrack", 1)).setup();
        activity = controller.get();
        host.settle();
        assertPlaying("Evening Chime");
        click(R.id.next);

        controller.recreate();
        activity = controller.get();
        host.settle();
        assertPlaying("Night Hum");
    }

    @Test
    public void repeatButtonWrapsTheLastTrackToTheFirstOrStopsThere() {
        launch();
        final ImageButton repeat = activity.findViewById(R.id.indicator_repeat);
        // Taken before any click, while repeat is off, to compare with the tint after the button
        // has gone round its three states.
        final ColorFilter offTint = repeat.getColorFilter();
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(repeat.getDrawable()).getCreatedFromResId());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertNotEquals(offTint, repeat.getColorFilter());
        // Row 2 is the last track; 3 s of play runs it to the end, where repeat-all goes back to
        // row 0.
        tap(2);
        play(3000);
        assertPlaying("Morning Tone");

        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(offTint, repeat.getColorFilter());
        // With repeat off the same run to the end leaves the player stopped.
        tap(2);
        play(3000);
        assertStopped();
    }

    @Test
    public void modesChosenFromTheMenuAndTheShuffleButtonAreKeptAfterARestart() {
        launch();
        // Repeat is set from the menu and shuffle from the button, so both ways of saving a mode
        // are covered by the restart below.
        choose(R.id.repeat_mode_all);
        final ColorFilter allTint =
                ((ImageButton) activity.findViewById(R.id.indicator_repeat)).getColorFilter();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // The rows show the shuffled order: a tap plays the track its row names.
        final String[] shown = new String[3];
        // The row titles are read before any tap, so each tap can be checked against the name its
        // row showed.
        for (int i = 0; i < 3; ++i) {
            shown[i] = ((TextView) row(i).findViewById(R.id.title)).getText().toString();
        }
        for (int i = 0; i < 3; ++i) {
            tap(i);
            assertPlaying(shown[i]);
        }

        // Destroying this screen before launching the next one means tearDown then only has the
        // second screen left to close.
        controller.pause().stop().destroy();
        launch();
        final Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        // The checked states are set by onPrepareOptionsMenu, not by onCreateOptionsMenu.
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertEquals(allTint,
                ((ImageButton) activity.findViewById(R.id.indicator_repeat)).getColorFilter());
    }

    @Test
    public void shareSendsThePlayingTrackOrARowsTrackWithItsAddress() {
        // Row 1 is a REMOTE track with an address; row 0 is the bundled asset, which is shared
        // without one.
        launchWith("http://localhost/episode.mp3", "Episode One", "REMOTE");
        tap(0);
        choose(R.id.share);
        assertEquals("Listening to Morning Tone", sharedText());

        // The group 4 entry of row 1's menu shares that row's track, not the one playing.
        chooseFromRow(1, 4);
        assertEquals("Listening to Episode One http://localhost/episode.mp3", sharedText());
    }

    @Test
    public void aTrackThatFailsToLoadShowsTheErrorInTheTitle() {
        // No asset is named missing.ogg, so preparing row 1 fails and the error takes the title's
        // place with play left showing.
        launchWith("missing.ogg", "Missing", "ASSET");
        tap(1);
        assertEquals("Unable to play Missing", text(R.id.track_title));
        assertEquals(View.VISIBLE, visibility(R.id.play));
    }
}
