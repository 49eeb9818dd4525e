/*
 * Beyond the class comment: TrackArraysShadow replaces the app's track arrays with one remote row
 * whose url points at a loopback server serving 30000 seeded bytes. The media player shadow
 * records each data source it opens, and AsyncTasks run inline on the test thread. start builds a
 * ServiceHost and the launcher activity; stop destroys the activity, then both services, and
 * host.settle runs after each step before any check. tearDown calls stop, which uses the
 * controller and host, so every test calls start first.
 */
package com.ixlerel.dev5820.app63127;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.ContextMenu;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The offline cache as the user drives it: a remote track's row menu in the launcher activity
 * downloads it, plays it from the cached file, deletes it, and the cache outlives a restart.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackArraysShadow.class)
public class CacheJobTest {
    private static final String CACHE_FILE = "audio_cache.dat";
    /**
     * The name of the player's older cache file, expected to be merged into the service's map and
     * then deleted at start.
     */
    private static final String OLDER_CACHE_FILE =
            "Audioplayer_1577832043_604f8a8cb1_ac08472472_cache.dat";

    private final byte[] audio = new byte[30000];
    /**
     * Data sources in the order the media player opened them; the last entry is the one playing
     * now.
     */
    private final List<DataSource> played = new ArrayList<>();
    private HttpServer server;
    private String url;
    private ServiceHost host;
    private ActivityController<Audioplayer_1577832043_604f8a8cb1_ac08472472> controller;

    @Before
    public void setUp() throws Exception {
        new Random(3).nextBytes(audio);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/episode.ogg", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
            exchange.sendResponseHeaders(200, audio.length);
            exchange.getResponseBody().write(audio);
            exchange.close();
        });
        server.start();
        url = "http://localhost:" + server.getAddress().getPort() + "/episode.ogg";
        // Row 0's file, title, description and type all come from these single-entry arrays.
        TrackArraysShadow.put(R.array.Audioplayer_1577832043_604f8a8cb1_ac08472472_track_files, url);
        TrackArraysShadow.put(R.array.Audioplayer_1577832043_604f8a8cb1_ac08472472_track_titles,
                "Episode");
        TrackArraysShadow.put(
                R.array.Audioplayer_1577832043_604f8a8cb1_ac08472472_track_descriptions, "One");
        TrackArraysShadow.put(R.array.Audioplayer_1577832043_604f8a8cb1_ac08472472_track_types,
                "REMOTE");
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(3000, 0);
        });
        // AsyncTasks (the file delete, the activity's cache sync) run at once, on this thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager is a static of the support library: the app's receivers would
        // outlive the test.
        stop();
        server.stop(0);
        TrackArraysShadow.clear();
        // The registry of cache maps is static: it would outlive the test.
        AudioCacheService.registerCache(CACHE_FILE, null);
    }

    private void start() {
        host = new ServiceHost();
        controller = Robolectric.buildActivity(Audioplayer_1577832043_604f8a8cb1_ac08472472.class)
                .setup();
        host.settle();
    }

    /** The app stops: the activity, then its services, are destroyed. */
    private void stop() {
        controller.pause().stop().destroy();
        host.get(AudioService.class).onDestroy();
        host.get(AudioCacheService.class).onDestroy();
        host.settle();
    }

    /** The row's context menu, built as the framework builds it on a long press. */
    private ContextMenu longPress(int row) {
        // Built as the framework builds it on a long press; the row view's createContextMenu then
        // fills in the entries the activity offers for that row.
        final ContextMenu menu = new ContextMenuBuilder(controller.get());
        controller.get().recyclerView.findViewHolderForAdapterPosition(row).itemView
                .createContextMenu(menu);
        return menu;
    }

    private static MenuItem entry(ContextMenu menu, int group) {
        // Returns the first item in the group, or null when the menu offers none, which the tests
        // use to check an entry is absent.
        for (int i = 0; i < menu.size(); ++i) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void select(int row, int group) {
        final MenuItem item = entry(longPress(row), group);
        // An absent entry fails here with its group number, not with a null pointer later.
        assertNotNull("entry " + group + " is not offered", item);
        controller.get().onContextItemSelected(item);
        host.settle();
    }

    private CacheItem cached() {
        return host.get(AudioCacheService.class).getCacheItem(url);
    }

    @Test
    public void downloadIsPinnedSavedAndLoadedBackAfterARestart() throws Exception {
        start();
        // Group 12 downloads; after settling, the file is on disk and the cache map is already
        // saved.
        select(0, 12); // download

        assertEquals(CacheItem.CacheState.DOWNLOADED, cached().state);
        assertTrue(cached().pinned);
        assertArrayEquals(audio, Files.readAllBytes(new File(cached().file).toPath()));
        // Loading into a fresh map shows the download's path reached the saved file.
        final AudioCacheMap saved = new AudioCacheMap();
        saved.load(RuntimeEnvironment.getApplication(), CACHE_FILE, new CancelSignal());
        assertTrue(saved.isCached(url));
        assertEquals(cached().file, saved.getPath(url));
        ContextMenu menu = longPress(0);
        assertNotNull(entry(menu, 19)); // delete cached file
        // Once the file is cached, download and download-and-play are no longer offered, only
        // delete.
        assertNull(entry(menu, 11));
        assertNull(entry(menu, 12));

        // The app stops and its process ends, taking the maps with it.
        stop();
        // Emptying the registry leaves only the saved file for the next start to load.
        AudioCacheService.registerCache(CACHE_FILE, null);
        start();

        // After the restart the entry, its pin and its file come back from the saved cache.
        assertEquals(CacheItem.CacheState.DOWNLOADED, cached().state);
        assertTrue(cached().pinned);
        assertTrue(new File(cached().file).exists());
        menu = longPress(0);
        assertNotNull(entry(menu, 19));
        assertNull(entry(menu, 12));
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFileThenDeleteRemovesIt() {
        start();
        // Group 11 downloads, then plays from the cached file.
        select(0, 11); // download and play

        final AudioService player = host.get(AudioService.class);
        final String path = cached().file;
        assertTrue(new File(path).exists());
        assertTrue(player.isPlaying());
        // Not streaming: the last source the player opened is the cached path, not the url.
        assertFalse(player.isStreaming());
        assertEquals(DataSource.toDataSource(path), played.get(played.size() - 1));

        // Group 19 deletes the cached file; afterwards the menu offers download again.
        select(0, 19); // delete cached file

        assertFalse(new File(path).exists());
        assertFalse(host.get(AudioCacheService.class).isDownloaded(url));
        final ContextMenu menu = longPress(0);
        assertNotNull(entry(menu, 12));
        assertNull(entry(menu, 19));
    }

    @Test
    public void thePlayersOlderCacheFileIsMergedAndDeleted() throws Exception {
        // The older map points at a real file in the app's files directory.
        final File download = new File(RuntimeEnvironment.getApplication().getFilesDir(), "old.ogg");
        Files.write(download.toPath(), audio);
        final AudioCacheMap older = new AudioCacheMap();
        older.setPath(url, download.getPath());
        older.setState(url, CacheItem.CacheState.DOWNLOADED);
        older.setPinned(url, true);
        // Saved under the older name, before start, so the service finds it when it starts.
        older.save(RuntimeEnvironment.getApplication(), OLDER_CACHE_FILE, new CancelSignal());

        start();

        assertTrue(host.get(AudioCacheService.class).isDownloaded(url));
        assertEquals(download.getPath(), cached().file);
        // getFileStreamPath resolves the name in the files directory where save wrote it; after
        // the merge it must be gone.
        assertFalse(RuntimeEnvironment.getApplication().getFileStreamPath(OLDER_CACHE_FILE)
                .exists());
    }
}
