package com.ixlerel.dev5820.app63127;

/**
 * How remote tracks are played.
 */
public enum PlaybackType {
    /**
     * STREAM is the only value, so every remote track takes the same path.
     */
    STREAM
}
