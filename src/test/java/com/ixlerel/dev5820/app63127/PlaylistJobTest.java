/*
 * Runs the launcher activity against a FeedServer with two episodes, the track arrays holding one
 * PODCAST entry that points at the feed. The server's request count tells a fetch apart from a
 * load from the saved file. Every started controller is recorded so tearDown can close whichever
 * screens are still open before it stops the server and clears the arrays. tapRefresh selects
 * Refresh without settling, so a test can see the spinner before the services do their work.
 */
package com.ixlerel.dev5820.app63127;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.view.MenuItem;
import android.widget.ProgressBar;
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

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The playlist of a podcast feed, run from the launcher activity: expanded and saved on the first
 * start, loaded from its file on the next, expanded again by the refresh action.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackArraysShadow.class)
public class PlaylistJobTest {
    private static final String FILE = "Audioplayer_1577832043_604f8a8cb1_ac08472472_playlist.json";
    /**
     * Only the episodes appear: the single podcast entry is replaced by its items.
     */
    private static final List<String> EPISODES = List.of("Episode 1", "Episode 2");

    private final List<ActivityController<Audioplayer_1577832043_604f8a8cb1_ac08472472>> started =
            new ArrayList<>();
    private FeedServer server;
    private ServiceHost host;

    @Before
    public void setUp() throws Exception {
        // Only the feed itself is ever fetched; the enclosure addresses are not requested.
        server = new FeedServer(FeedServer.rss(
                FeedServer.item("Episode 1", "First", "http://localhost/1.mp3"),
                FeedServer.item("Episode 2", "Second", "http://localhost/2.mp3")));
        TrackArraysShadow.put(R.array.Audioplayer_1577832043_604f8a8cb1_ac08472472_track_files,
                server.url("/feed.xml"));
        TrackArraysShadow.put(R.array.Audioplayer_1577832043_604f8a8cb1_ac08472472_track_titles,
                "Feed");
        TrackArraysShadow.put(
                R.array.Audioplayer_1577832043_604f8a8cb1_ac08472472_track_descriptions, "Episodes");
        TrackArraysShadow.put(R.array.Audioplayer_1577832043_604f8a8cb1_ac08472472_track_types,
                "PODCAST");
        // One host serves every screen a test starts, so work left from a closed screen is settled
        // by the same host.
        host = new ServiceHost();
    }

    @After
    public void tearDown() {
        for (ActivityController<?> controller : started) {
            controller.pause().stop().destroy();
        }
        server.close();
        TrackArraysShadow.clear();
    }

    @Test
    public void firstStartExpandsAndSavesTheFeedNextStartLoadsItFromTheFile() {
        final Audioplayer_1577832043_604f8a8cb1_ac08472472 first = start();
        assertEquals(EPISODES, titles(first));
        assertTrue(new File(first.getFilesDir(), FILE).isFile());
        // One request, from the expansion on the first start.
        assertEquals(1, server.requests.get());

        // Removed from the list so tearDown does not destroy it a second time; the settle lets
        // pending service work finish before the next start.
        started.remove(0).pause().stop().destroy();
        host.settle();
        assertEquals(EPISODES, titles(start()));
        // Still one request: the second start read the saved file instead of the feed.
        assertEquals(1, server.requests.get());
    }

    @Test
    public void refreshFetchesTheFeedAgainWithTheSpinnerRunningUntilTheResult() {
        final Audioplayer_1577832043_604f8a8cb1_ac08472472 activity = start();
        final MenuItem refresh = tapRefresh(activity);
        // While the fetch is pending the Refresh item shows a ProgressBar as its action view.
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        host.settle();
        assertNull(refresh.getActionView());
        // Two requests, one from the first start and one from the refresh.
        assertEquals(2, server.requests.get());
        assertEquals(EPISODES, titles(activity));
    }

    @Test
    public void feedThatCannotBeFetchedLeavesTheListAndStopsTheSpinner() {
        final Audioplayer_1577832043_604f8a8cb1_ac08472472 activity = start();
        // With the server closed the refresh fetch fails, while the rows from the first start
        // remain.
        server.close();
        final MenuItem refresh = tapRefresh(activity);
        host.settle();
        assertNull(refresh.getActionView());
        assertEquals(EPISODES, titles(activity));
        assertEquals(PlaylistStatus.ERROR_EXPANDING,
                Audioplayer_1577832043_604f8a8cb1_ac08472472_PlaylistManager.getStatus(activity));
    }

    private Audioplayer_1577832043_604f8a8cb1_ac08472472 start() {
        final ActivityController<Audioplayer_1577832043_604f8a8cb1_ac08472472> controller =
                Robolectric.buildActivity(Audioplayer_1577832043_604f8a8cb1_ac08472472.class)
                        .setup();
        // Recorded before settling, so the screen is still closed in tearDown if a later step
        // fails.
        started.add(controller);
        host.settle();
        return controller.get();
    }

    /** Opens the options menu as the framework builds it and selects Refresh. */
    private static MenuItem tapRefresh(Audioplayer_1577832043_604f8a8cb1_ac08472472 activity) {
        final Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        final MenuItem refresh = menu.findItem(R.id.refresh);
        activity.onOptionsItemSelected(refresh);
        return refresh;
    }

    /** The titles on the rows of the list. */
    private static List<String> titles(Audioplayer_1577832043_604f8a8cb1_ac08472472 activity) {
        final List<String> titles = new ArrayList<>();
        // Only rows that have been laid out are children, which covers both episodes here.
        for (int i = 0; i < activity.recyclerView.getChildCount(); ++i) {
            titles.add(((TextView) activity.recyclerView.getChildAt(i).findViewById(R.id.title))
                    .getText().toString());
        }
        return titles;
    }
}
