package com.ixlerel.dev5820.app63127;

import android.content.Context;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index and the repeat and shuffle modes that decide
 * which track comes next. Built by a PlaylistExpander, saved and loaded by a PlaylistLoader.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Why the playlist moves on: the user asked for it, or the current track ended. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    public enum PlaylistSource { AUTOMATIC }

    public String id;
    /** The asset folder that asset tracks are relative to. */
    public String folder;
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** The track arrays the playlist was built from. */
    public String[] files, titles, descriptions, trackTypes;
    /** When the playlist was expanded (milliseconds since the epoch). */
    long expandedTime;

    final List<AudioItem> items = new ArrayList<>();
    private int currentIndex = -1;

    Playlist() {
    }

    /** True when the track types name a podcast feed, so the playlist has to be expanded. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        throw new UnsupportedOperationException("TODO");
    }

    /** Playlists are shared between the activity and the player service on the main thread. */
    public static void checkState() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Playlist used off the main thread");
        }
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        final AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isSameInstance(Playlist other) {
        return this == other;
    }

    /** The same playlist holding the same tracks in the same order. */
    public boolean isEqualTo(Object other) {
        if (!(other instanceof Playlist) || !isSamePlaylist((Playlist) other)) {
            return false;
        }
        final Playlist playlist = (Playlist) other;
        if (playlist.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); ++i) {
            if (!AudioItem.areSame(getItem(i), playlist.getItem(i))) {
                return false;
            }
        }
        return true;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); ++i) {
            if (AudioItem.areSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); ++i) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Puts the tracks in a random order; the current track stays current. */
    public void shuffle() {
        final AudioItem current = getCurrentItem();
        Collections.shuffle(items, new Random());
        if (current != null) {
            currentIndex = items.indexOf(current);
        }
    }

    /**
     * Moves to the track after the current one and returns its index, or -1 when there is none:
     * repeat one stays on the track that ended, repeat all wraps to the first track, and with
     * repeat off the end of the list stops.
     */
    public int next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return -1;
        }
        if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.TRACK_ENDED
                && currentIndex != -1) {
            return currentIndex;
        }
        int index = currentIndex + 1;
        if (index >= items.size()) {
            if (repeatMode == RepeatMode.OFF) {
                return -1;
            }
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                Collections.shuffle(items, new Random());
            }
            index = 0;
        }
        currentIndex = index;
        return index;
    }

    /**
     * Moves to the track before the current one and returns its index; before the first track,
     * repeat all wraps to the last one, otherwise the first track stays current.
     */
    public int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        int index = currentIndex - 1;
        if (index < 0) {
            index = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
        }
        currentIndex = index;
        return index;
    }

    /**
     * Builds a playlist from track arrays: those of the resources (addTracks) and, on the
     * PlaylistManager's worker, those that expand() fetches for podcast feeds.
     */
    public static class PlaylistExpander {
        public String id;
        /** The asset folder; it becomes the playlist's folder. */
        public String path;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String[] files, titles, descriptions, trackTypes;

        public PlaylistExpander(Context context) {
            throw new UnsupportedOperationException("TODO");
        }

        public PlaylistExpander(String id, String path) {
            throw new UnsupportedOperationException("TODO");
        }

        public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes,
                                          int descriptionsRes, int typesRes) {
            throw new UnsupportedOperationException("TODO");
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] types) {
            throw new UnsupportedOperationException("TODO");
        }

        /** The playlist, or null when expansion failed or was cancelled. */
        public Playlist build() {
            throw new UnsupportedOperationException("TODO");
        }

        public void cancel() {
            throw new UnsupportedOperationException("TODO");
        }

        public boolean isCancelled() {
            throw new UnsupportedOperationException("TODO");
        }

        public boolean isRunning() {
            throw new UnsupportedOperationException("TODO");
        }

        public boolean isPending() {
            throw new UnsupportedOperationException("TODO");
        }
    }

    /**
     * Saves a playlist to an app-private JSON file and loads it back.
     */
    public static class PlaylistLoader {
        public enum State { IDLE, LOADING, LOADED, SAVING, SAVED, CANCELLED, FAILED }

        public volatile State state = State.IDLE;
        /** When the saved playlist was expanded (milliseconds since the epoch). */
        public long lastModified;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            throw new UnsupportedOperationException("TODO");
        }

        /** Reads the file; throws FileNotFoundException when there is none. */
        public void load(Context context, String file) throws IOException {
            throw new UnsupportedOperationException("TODO");
        }

        /** The playlist that load() read. */
        public Playlist read(Context context) {
            throw new UnsupportedOperationException("TODO");
        }

        public void save(Context context, String file) throws IOException {
            throw new UnsupportedOperationException("TODO");
        }

        public boolean isLoading() {
            return state == State.LOADING;
        }

        public boolean isSaving() {
            return state == State.SAVING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isFailed() {
            return state == State.FAILED;
        }
    }
}
