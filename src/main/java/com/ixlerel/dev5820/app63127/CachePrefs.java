package com.ixlerel.dev5820.app63127;

/**
 * The offline cache settings. The app offers no screen to change them, so they are fixed: tracks
 * may be downloaded, cached files are used, and queued tracks are not downloaded on their own.
 */
public final class CachePrefs {
    /**
     * Only static settings live here, so the class is never instantiated.
     */
    private CachePrefs() {
    }

    /** Whether tracks may be downloaded to, and deleted from, the cache at all. */
    public static boolean isAllowed() {
        return true;
    }

    /** Whether cached files are kept and used. */
    public static boolean isCacheEnabled() {
        return true;
    }

    /** Whether tracks left QUEUED are downloaded without being asked again. */
    public static boolean isAutoDownloadEnabled() {
        // False, so a track left QUEUED stays queued until it is asked for again.
        return false;
    }
}
