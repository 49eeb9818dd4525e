/*
 * Robolectric tests of AudioCacheMap on its own: entries round-trip through save and load, a
 * cancelled save leaves the earlier file in place, load of an absent file throws, one map merges
 * into another, and a size-limited map evicts. Each test builds fresh maps. The save and load
 * tests share the name "cache.dat" in the app's storage, so within one test the load reads what
 * the last completed save wrote.
 */
package com.ixlerel.dev5820.app63127;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    /**
     * Supplies the Context that save and load resolve the file name against.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void savedEntriesLoadBack() throws Exception {
        AudioCacheMap map = new AudioCacheMap();
        map.setPath("http://host/a.mp3", "/cache/a.mp3");
        map.setPinned("http://host/a.mp3", true);
        // Progress and state are set in one call; 4200 must come back unchanged after the load.
        map.setProgressAndState("http://host/a.mp3", 4200, CacheItem.CacheState.DOWNLOADED);
        // Entry b gets progress and a PAUSED state but never a path, and the test expects isCached
        // false for it, while a, with a path and DOWNLOADED, is cached.
        map.setProgressAndState("http://host/b.mp3", 900, CacheItem.CacheState.PAUSED);
        // A fresh CancelSignal is never cancelled, so the save runs to completion.
        map.save(app, "cache.dat", new CancelSignal());

        AudioCacheMap loaded = new AudioCacheMap();
        loaded.load(app, "cache.dat", new CancelSignal());

        CacheItem a = loaded.getItem("http://host/a.mp3");
        assertEquals(CacheItem.CacheState.DOWNLOADED, a.state);
        assertTrue(a.pinned);
        assertTrue(loaded.isCached("http://host/a.mp3"));
        assertEquals("/cache/a.mp3", loaded.getPath("http://host/a.mp3"));
        assertEquals(4200, a.progress);
        CacheItem b = loaded.getItem("http://host/b.mp3");
        assertEquals(CacheItem.CacheState.PAUSED, b.state);
        assertEquals(900, b.progress);
        assertFalse(loaded.isCached("http://host/b.mp3"));
    }

    @Test
    public void cancelledSaveKeepsTheOldFileAndMissingFileThrows() throws Exception {
        AudioCacheMap map = new AudioCacheMap();
        // The first save writes a file holding only a.
        map.setState("http://host/a.mp3", CacheItem.CacheState.DOWNLOADED);
        map.save(app, "cache.dat", new CancelSignal());
        map.setState("http://host/b.mp3", CacheItem.CacheState.DOWNLOADED);
        CancelSignal cancelled = new CancelSignal();
        // Cancelled before save is called, so the second save, which would add b, must leave the
        // first file as it was; the asserts below check for a and against b.
        cancelled.cancel();
        map.save(app, "cache.dat", cancelled);

        AudioCacheMap loaded = new AudioCacheMap();
        loaded.load(app, "cache.dat", new CancelSignal());
        assertTrue(loaded.contains("http://host/a.mp3"));
        assertFalse(loaded.contains("http://host/b.mp3"));
        try {
            loaded.load(app, "missing.dat", new CancelSignal());
            // Reached only if load returns normally; the expected FileNotFoundException jumps past
            // it to the empty catch.
            throw new AssertionError("a missing file must throw");
        } catch (FileNotFoundException expected) {
        }
    }

    // The receiver keeps its entries that hold a cached file; its other entries are replaced, and
    // the other map's new URLs are added.
    @Test
    public void mergeKeepsEntriesHoldingAFileAndAddsTheRest() {
        AudioCacheMap loaded = new AudioCacheMap();
        loaded.setPath("http://host/kept.mp3", "/cache/kept.mp3");
        loaded.setPinned("http://host/kept.mp3", true);
        loaded.setState("http://host/kept.mp3", CacheItem.CacheState.DOWNLOADED);
        // old has no path in the receiver, so it is not kept; live's entry for it, with a path and
        // DOWNLOADING, replaces it.
        loaded.setState("http://host/old.mp3", CacheItem.CacheState.ERROR);

        AudioCacheMap live = new AudioCacheMap();
        // live reports PLAYING for kept, yet the receiver's DOWNLOADED entry with its path must
        // win.
        live.setState("http://host/kept.mp3", CacheItem.CacheState.PLAYING);
        live.setPath("http://host/old.mp3", "/cache/old.mp3");
        live.setState("http://host/old.mp3", CacheItem.CacheState.DOWNLOADING);
        // new.mp3 exists only in live, created by setProgress alone; the merge must add it with
        // progress 1500.
        live.setProgress("http://host/new.mp3", 1500);

        loaded.mergeFrom(live);

        assertEquals(CacheItem.CacheState.DOWNLOADED, loaded.getState("http://host/kept.mp3"));
        assertEquals("/cache/kept.mp3", loaded.getPath("http://host/kept.mp3"));
        assertEquals(CacheItem.CacheState.DOWNLOADING, loaded.getState("http://host/old.mp3"));
        assertEquals("/cache/old.mp3", loaded.getPath("http://host/old.mp3"));
        assertEquals(1500, loaded.getItem("http://host/new.mp3").progress);
    }

    @Test
    public void fullMapDropsItsOldestUnpinnedEntry() {
        // A map limited to two entries; the second constructor argument is passed as null.
        AudioCacheMap map = new AudioCacheMap(2, null);
        // Pinned first, so it is the oldest entry; adding the third URL must evict first.mp3, the
        // oldest unpinned one, and keep the pinned one.
        map.setPinned("http://host/pinned.mp3", true);
        map.setState("http://host/first.mp3", CacheItem.CacheState.STOPPED);
        map.setState("http://host/second.mp3", CacheItem.CacheState.PLAYING);

        assertTrue(map.contains("http://host/pinned.mp3"));
        assertFalse(map.contains("http://host/first.mp3"));
        assertTrue(map.contains("http://host/second.mp3"));
    }
}
