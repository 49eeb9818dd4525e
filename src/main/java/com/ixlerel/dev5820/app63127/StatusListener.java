package com.ixlerel.dev5820.app63127;

/**
 * Told when the cache state of a URL changes.
 */
public interface StatusListener {
    /**
     * Called on every change of url's cache state, with the state it moved to.
     */
    void onStatusChanged(String url, CacheItem.CacheState state);
}
