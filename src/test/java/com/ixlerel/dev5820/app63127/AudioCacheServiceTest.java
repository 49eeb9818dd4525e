/*
 * Robolectric tests of AudioCacheService and the intent services it starts: FileDownloader,
 * AudioCacheSaver and AudioCacheLoader. Robolectric only records a started service, so each test
 * fetches the recorded intent with nextStarted, builds that service with it and calls handleIntent
 * to run its work on the test thread. A loopback HttpServer serves 40000 seeded random bytes and
 * records the Accept header of each request. After the work runs, the tests read the registered
 * map and load the saved file into a fresh AudioCacheMap to check what reached disk.
 */
package com.ixlerel.dev5820.app63127;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The name under which setCurrent registers the service's map and under which it is saved.
     */
    private static final String CACHE_FILE = "audio_cache.dat";

    private final Application app = RuntimeEnvironment.getApplication();
    private final byte[] audio = new byte[40000];
    private HttpServer server;
    private String url;
    /**
     * volatile because the server's handler thread writes it and the test thread reads it.
     */
    private volatile String acceptHeader;

    @Before
    public void setUp() throws IOException {
        // The fixed seed gives the same bytes each run; the downloaded file is compared with them
        // byte for byte.
        new Random(7).nextBytes(audio);
        // Port 0 lets the system pick a free port; the port actually bound is read back to build
        // the url.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/track.mp3", exchange -> {
            acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Declaring the exact length sends a fixed-length body of 40000 bytes.
            exchange.sendResponseHeaders(200, audio.length);
            exchange.getResponseBody().write(audio);
            exchange.close();
        });
        server.start();
        url = "http://localhost:" + server.getAddress().getPort() + "/track.mp3";
    }

    @After
    public void tearDown() {
        // Stops the server at once, with no wait for open exchanges.
        server.stop(0);
        // The registry of cache maps is static: it would outlive the test.
        AudioCacheService.registerCache(CACHE_FILE, null);
    }

    /** The next service started with the given class (Robolectric records started services). */
    private Intent nextStarted(Class<?> serviceClass) {
        Intent intent;
        // Each call removes the intents it walks past, skipping other services, so two calls in a
        // row find two separate starts of the class.
        while ((intent = shadowOf(app).getNextStartedService()) != null)
            if (serviceClass.getName().equals(intent.getComponent().getClassName()))
                return intent;
        throw new AssertionError(serviceClass.getSimpleName() + " was not started");
    }

    @Test
    public void downloadIsPinnedAndTheCacheSavedWhenDownloadsFinish() throws Exception {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        service.setCurrent(CACHE_FILE);
        // true here means a FileDownloader start was recorded; nothing downloads until that
        // service is run below.
        assertTrue(service.download(url));

        // handleIntent runs the downloader's work synchronously, fetching from the loopback
        // server.
        Robolectric.buildIntentService(FileDownloader.class, nextStarted(FileDownloader.class))
                .create().handleIntent();

        CacheItem item = service.getCacheItem(url);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.pinned);
        assertTrue(service.isDownloaded(url));
        assertEquals("audio/*", acceptHeader);
        String path = service.getFilePath(url);
        assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
        // CacheSyncTask checks the file through getFilePath(item.file).
        assertEquals(path, service.getFilePath(item.file));

        // With no download left, the cache is saved.
        Robolectric.buildIntentService(AudioCacheSaver.class, nextStarted(AudioCacheSaver.class))
                .create().handleIntent();
        // A separate map loaded from disk shows what the saver wrote, not the service's in-memory
        // state.
        AudioCacheMap saved = new AudioCacheMap();
        saved.load(app, CACHE_FILE, new CancelSignal());
        assertEquals(CacheItem.CacheState.DOWNLOADED, saved.getState(url));
        assertTrue(saved.getItem(url).pinned);
        assertEquals(path, saved.getPath(url));

        // Asking again for the cached file leaves no download notification behind.
        assertTrue(service.download(url));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aChangeMadeAfterTheSaverWroteTheFileIsSavedByTheNextSave() throws Exception {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        service.setCurrent(CACHE_FILE);
        // The change that the first conditional save must write.
        service.setStatus(url, CacheItem.CacheState.DOWNLOADED);
        Intent saveIfChanged = new Intent(AudioCacheService.ACTION_SAVE_CACHE)
                .putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true);
        // Each one-second advance keeps the change, the save and the next change at distinct clock
        // times.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        // A save requested only if the map changed, with start id 1; it must still start a saver,
        // or nextStarted would throw.
        service.onStartCommand(saveIfChanged, 0, 1);
        Intent save = nextStarted(AudioCacheSaver.class);
        // The saver writes the file; its SAVED broadcast waits on the main looper meanwhile.
        Robolectric.buildIntentService(AudioCacheSaver.class, save).create().get()
                .onHandleIntent(save);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        // This change falls between the saver's write and the delivery of its SAVED broadcast.
        service.setStatus(url, CacheItem.CacheState.PAUSED);
        // Idling now delivers SAVED after the change; the next conditional save must still see the
        // change as unsaved.
        shadowOf(Looper.getMainLooper()).idle();

        service.onStartCommand(saveIfChanged, 0, 2);
        save = nextStarted(AudioCacheSaver.class);
        Robolectric.buildIntentService(AudioCacheSaver.class, save).create().handleIntent();
        AudioCacheMap saved = new AudioCacheMap();
        saved.load(app, CACHE_FILE, new CancelSignal());
        // PAUSED on disk proves the later change was written by the second save.
        assertEquals(CacheItem.CacheState.PAUSED, saved.getState(url));
    }

    @Test
    public void deleteCachedRemovesTheFileAndUnpinsTheEntry() throws Exception {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        service.setCurrent(CACHE_FILE);
        // The static registry returns the same map that setCurrent registered for this file name.
        AudioCacheMap map = AudioCacheService.getCache(CACHE_FILE);
        // createPath picks the cache path for the url; its parent directory is created before the
        // audio is written there.
        File file = new File(map.createPath(url));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), audio);
        map.setPath(url, file.getPath());
        service.setPinned(url, true);
        service.setStatus(url, CacheItem.CacheState.DOWNLOADED);

        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // FileDeleteTask runs at once
        assertTrue(service.deleteCached(url));
        // Idling the main looper delivers whatever the delete posted there before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(file.exists());
        assertFalse(service.isDownloaded(url));
        assertFalse(service.getCacheItem(url).pinned);
    }

    @Test
    public void loaderReportsAMissingFileAndRegistersALoadedMap() throws Exception {
        // Collects the loader's broadcasts in arrival order; index 0 is the first run, index 1 the
        // second.
        final List<Intent> broadcasts = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.ixlerel.dev5820.app63127.AudioCacheLoader.broadcast.LOADED");
        filter.addAction("com.ixlerel.dev5820.app63127.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        // An intent matches a filter only if the filter holds all its categories, so broadcasts
        // carrying the default category need this.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        Intent load = new Intent(app, AudioCacheLoader.class)
                .putExtra(AudioCacheService.EXTRA_FILENAME, CACHE_FILE)
                .putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, true);

        // No file exists yet, so this first run must report FILE_NOT_FOUND.
        Robolectric.buildIntentService(AudioCacheLoader.class, load).create().handleIntent();
        assertEquals("com.ixlerel.dev5820.app63127.AudioCacheLoader.broadcast.FILE_NOT_FOUND",
                broadcasts.get(0).getAction());
        assertEquals(CACHE_FILE, broadcasts.get(0).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertTrue(broadcasts.get(0).getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
        // A missing file leaves no map registered under its name.
        assertNull(AudioCacheService.getCache(CACHE_FILE));

        AudioCacheMap map = new AudioCacheMap();
        map.setState(url, CacheItem.CacheState.DOWNLOADED);
        // Writes the file so that the second run of the same intent loads it.
        map.save(app, CACHE_FILE, new CancelSignal());
        Robolectric.buildIntentService(AudioCacheLoader.class, load).create().handleIntent();
        assertEquals("com.ixlerel.dev5820.app63127.AudioCacheLoader.broadcast.LOADED",
                broadcasts.get(1).getAction());
        // The loaded map is registered under the file name and holds the saved DOWNLOADED entry.
        assertTrue(AudioCacheService.getCache(CACHE_FILE).isCached(url));
    }
}
