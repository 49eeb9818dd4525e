package com.ixlerel.dev5820.app63127;

/**
 * The kind of a playlist track, named by the strings of the track types resource array.
 */
public enum TrackType {
    /** A file bundled under the playlist's folder in the app's assets. */
    ASSET,
    /** A path on the device's storage. */
    FILE,
    /** An audio file at a remote URL; it can be streamed or downloaded. */
    REMOTE,
    /** A live stream (a Shoutcast server); it can only be streamed. */
    LIVE_STREAM,
    /** A podcast feed URL, expanded into one remote track per episode. */
    PODCAST;

    /**
     * True only for LIVE_STREAM. The adapter offers no download entries for such tracks.
     */
    public boolean isLiveStream() {
        return this == LIVE_STREAM;
    }
}
