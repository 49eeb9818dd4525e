package com.ixlerel.dev5820.app63127;

/**
 * One URL's record in an AudioCacheMap: its state, its cached file and its playback position.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, STOPPED, STREAMING, PLAYING,
        PAUSED
    }

    public CacheState state = CacheState.NONE;
    /** A pinned entry keeps its file: it is never dropped to make room in the map. */
    public boolean pinned;
    /** Whether the file holds the downloaded audio. */
    public boolean cached;
    /** The path of the cached file, "" when there is none. */
    public String file = "";
    /** The playback resume position, in milliseconds. */
    public int progress;

    /**
     * A fresh record: state NONE, unpinned, not cached, no file and progress 0.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * A field-by-field copy, so changing the copy's fields leaves this record's own fields as they
     * were.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.state = state;
        item.pinned = pinned;
        item.cached = cached;
        item.file = file;
        item.progress = progress;
        return item;
    }
}
