/*
 * Tests the PlaylistManager service by calling onHandleIntent on the test thread with the requests
 * the activity would send, named by action and extra prefixes. handle() clears the broadcast list,
 * runs one request and idles the main looper so the local broadcasts arrive; received() reduces
 * them to the names after the broadcast prefix. The loaded playlist and status are read through
 * static getters on the manager class, so one request's result is what the next checks see. The
 * feed tests serve a feed from a FeedServer and count its requests to show that a load does not
 * fetch.
 */
package com.ixlerel.dev5820.app63127;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The PlaylistManager's expand, save and load jobs, driven as the activity drives them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackArraysShadow.class)
public class PlaylistManagerTest {
    /**
     * Actions are this prefix plus action.NAME and broadcasts this prefix plus broadcast.NAME.
     */
    private static final String PM = "com.ixlerel.dev5820.app63127."
            + "Audioplayer_1577832043_604f8a8cb1_ac08472472.PlaylistManager.";
    /**
     * The extras use their own prefix, without the activity name that the action prefix has.
     */
    private static final String EXTRA = "com.ixlerel.dev5820.app63127.PlaylistManager.extra.";
    private static final String FILE = "Audioplayer_1577832043_604f8a8cb1_ac08472472_playlist.json";
    /**
     * The folder an expanded playlist is expected to report.
     */
    private static final String FOLDER = "Audioplayer_1577832043_604f8a8cb1_ac08472472/playlist_10";

    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private Application app;
    private Audioplayer_1577832043_604f8a8cb1_ac08472472_PlaylistManager manager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Clears arrays left by another test before this one sets its own.
        TrackArraysShadow.clear();
        final IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PM + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Only created, never started, so requests go straight into onHandleIntent rather than
        // through the service's queue.
        manager = Robolectric.buildService(
                Audioplayer_1577832043_604f8a8cb1_ac08472472_PlaylistManager.class).create().get();
    }

    @After
    public void tearDown() {
        // Unregistered so this receiver does not keep collecting broadcasts during a later test.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    @Test
    public void expandsFeedSavesItAndLoadsItBackWithoutFetching() throws Exception {
        // The middle item has no enclosure, so only the two episodes should be added.
        try (FeedServer server = new FeedServer(FeedServer.rss(
                FeedServer.item("Episode 1", "First", "http://example.com/1.mp3"),
                FeedServer.item("News", "No audio", null),
                FeedServer.item("Episode 2", "Second", "http://example.com/2.mp3")))) {
            setTracks(server.url("/feed.xml"));
            assertTrue(Playlist.isExpandable(app,
                    R.array.Audioplayer_1577832043_604f8a8cb1_ac08472472_track_types,
                    R.array.Audioplayer_1577832043_604f8a8cb1_ac08472472_track_files));

            handle(expandIntent());
            // SAVE_AFTER_EXPANDING makes the save follow the expansion as a second broadcast.
            assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), received());
            final Playlist expanded = loaded();
            assertEquals(FOLDER, expanded.folder);
            // Three items: the bundled asset and the two episodes, with the item without an
            // enclosure left out.
            assertEquals(3, expanded.size());
            assertEquals("morning_tone.ogg", expanded.getItemUri(0));
            assertEquals(TrackType.ASSET, expanded.getItem(0).type);
            final AudioItem episode = expanded.getItem(1);
            assertEquals("http://example.com/1.mp3", episode.uri);
            assertEquals("Episode 1", episode.title);
            assertEquals("First", episode.description);
            assertEquals(TrackType.REMOTE, episode.type);
            assertEquals("http://example.com/2.mp3", expanded.getItemUri(2));
            assertEquals(PlaylistStatus.SAVED, status());
            assertTrue(new File(app.getFilesDir(), FILE).isFile());

            final int requests = server.requests.get();
            // 86,400,000 ms is 24 hours, and a playlist saved moments ago is well inside that.
            handle(loadIntent(86400000L));
            assertEquals(List.of("PLAYLIST_LOADED"), received());
            assertTrue(loaded().isEqualTo(expanded));
            assertEquals(PlaylistStatus.FRESH, status());
            // An unchanged request count shows the load read the file without fetching the feed.
            assertEquals(requests, server.requests.get());
        }
    }

    @Test
    public void feedThatCannotBeFetchedFailsTheExpansion() throws Exception {
        // The empty feed is never served, since /missing.xml gets a 404 from FeedServer.
        try (FeedServer server = new FeedServer(FeedServer.rss())) {
            setTracks(server.url("/missing.xml"));
            handle(expandIntent());
        }
        // A failed expansion sends one ERROR broadcast whose STATUS extra holds the status name.
        assertEquals(List.of("ERROR"), received());
        assertEquals(PlaylistStatus.ERROR_EXPANDING.name(),
                broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
    }

    /** A playlist is at most a day old from its expansion, however often it is saved again. */
    @Test
    public void resavedPlaylistKeepsItsExpansionTimeAndGoesStaleAfterADay() throws Exception {
        // Builds a one-asset playlist directly, so no feed or server is needed.
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", FOLDER)
                .expand(new String[] {"a.ogg"}, new String[] {"A"}, new String[] {""},
                        new String[] {"ASSET"});
        final Playlist playlist = expander.build();
        // 25 hours back is 90,000,000 ms, an hour past the one-day limit used below.
        playlist.expandedTime = System.currentTimeMillis() - 25 * 3600 * 1000L;
        new Playlist.PlaylistLoader(playlist).save(app, FILE);

        handle(loadIntent(0L));  // no age limit, as createLoadIntent() asks
        assertEquals(List.of("PLAYLIST_LOADED"), received());
        // A SAVE with only a file name writes back the playlist that the load just put in place.
        handle(new Intent(PM + "action.SAVE").putExtra(EXTRA + "FILENAME", FILE));
        assertEquals(List.of("PLAYLIST_SAVED"), received());

        // Loaded again with a one-day limit, it is refused as STALE, so the save above kept the
        // old expansion time.
        handle(loadIntent(86400000L));
        assertEquals(List.of("PLAYLIST_NOT_LOADED"), received());
        assertEquals(PlaylistStatus.STALE.name(),
                broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    /** The track arrays of the activity, with a podcast feed after the first asset. */
    private static void setTracks(String feedUrl) {
        TrackArraysShadow.put(R.array.Audioplayer_1577832043_604f8a8cb1_ac08472472_track_files,
                "morning_tone.ogg", feedUrl);
        TrackArraysShadow.put(R.array.Audioplayer_1577832043_604f8a8cb1_ac08472472_track_titles,
                "Morning Tone", "Feed");
        TrackArraysShadow.put(
                R.array.Audioplayer_1577832043_604f8a8cb1_ac08472472_track_descriptions,
                "A short A note", "Episodes");
        TrackArraysShadow.put(R.array.Audioplayer_1577832043_604f8a8cb1_ac08472472_track_types,
                "ASSET", "PODCAST");
    }

    /** The EXPAND request as the activity's expandPlaylist() makes it. */
    private Intent expandIntent() {
        // Set as the loaded playlist before the request, as the activity has one loaded when it
        // asks to expand; its path is the folder the first test expects.
        final Playlist.PlaylistExpander base = new Playlist.PlaylistExpander(app);
        base.path = FOLDER;
        base.source = Playlist.PlaylistSource.AUTOMATIC;
        base.id = "com.ixlerel.dev5820.app63127.Audioplayer_1577832043_604f8a8cb1_ac08472472";
        Audioplayer_1577832043_604f8a8cb1_ac08472472_PlaylistManager
                .setLoadedPlaylist(base.build());
        // The four resource ids name the parallel track arrays that setTracks filled.
        return new Intent(PM + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID",
                        R.array.Audioplayer_1577832043_604f8a8cb1_ac08472472_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID",
                        R.array.Audioplayer_1577832043_604f8a8cb1_ac08472472_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID",
                        R.array.Audioplayer_1577832043_604f8a8cb1_ac08472472_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID",
                        R.array.Audioplayer_1577832043_604f8a8cb1_ac08472472_track_types)
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private static Intent loadIntent(long maxAgeMillis) {
        return new Intent(PM + "action.LOAD").putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
    }

    /** Runs one request on this thread, as the service's worker would, and delivers broadcasts. */
    private void handle(Intent intent) {
        // Cleared first so received() reports only this request's broadcasts.
        broadcasts.clear();
        manager.onHandleIntent(intent);
        // Delivers the broadcasts posted to the main looper while the request ran.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> received() {
        final List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Every action received starts with the prefix, since the filter registers no others.
            names.add(intent.getAction().substring((PM + "broadcast.").length()));
        }
        return names;
    }

    private static Playlist loaded() {
        return Audioplayer_1577832043_604f8a8cb1_ac08472472_PlaylistManager.getLoadedPlaylist();
    }

    private PlaylistStatus status() {
        return Audioplayer_1577832043_604f8a8cb1_ac08472472_PlaylistManager.getStatus(app);
    }
}
