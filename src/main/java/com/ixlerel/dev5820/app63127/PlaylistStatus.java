package com.ixlerel.dev5820.app63127;

/**
 * The last thing the PlaylistManager did with the playlist, kept in its preferences.
 */
public enum PlaylistStatus {
    /**
     * Loading, expanding and saving each have in-progress, done and error values. Only loading and
     * expanding can be cancelled.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
