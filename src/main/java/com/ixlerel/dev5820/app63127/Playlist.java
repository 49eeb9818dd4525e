package com.ixlerel.dev5820.app63127;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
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
    /**
     * Saved and restored with the playlist by PlaylistLoader.
     */
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** The track arrays the playlist was built from. */
    public String[] files, titles, descriptions, trackTypes;
    /** When the playlist was expanded (milliseconds since the epoch). */
    long expandedTime;

    /**
     * Package-private so that PlaylistExpander and PlaylistLoader can fill it directly.
     */
    final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means no current track; setCurrentIndex keeps the value either -1 or a valid index.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    /** True when the track types name a podcast feed, so the playlist has to be expanded. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        final Resources res = context.getResources();
        final String[] types = res.getStringArray(typesRes);
        final String[] files = res.getStringArray(filesRes);
        // Stops at the shorter array, so a type without a matching file entry is ignored.
        for (int i = 0; i < types.length && i < files.length; ++i) {
            // A PODCAST entry with an empty file has no feed to fetch.
            if (TrackType.PODCAST.name().equals(types[i]) && !TextUtils.isEmpty(files[i])) {
                return true;
            }
        }
        return false;
    }

    /** Playlists are shared between the activity and the player service on the main thread. */
    public static void checkState() {
        // Throws rather than locking, so each caller must already be on the main thread.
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
        // An out-of-range index, such as 5 in a list of 5, clears the current track to -1 instead
        // of throwing.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even when currentIndex is -1.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isSamePlaylist(Playlist other) {
        // Compares ids only, and two playlists with null ids are never the same.
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isSameInstance(Playlist other) {
        return this == other;
    }

    /** The same playlist holding the same tracks in the same order. */
    public boolean isEqualTo(Object other) {
        // Deliberately not equals(), so collections and hashing still compare playlists by
        // identity.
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
            // A null uri matches nothing, not even an item whose uri is null.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Puts the tracks in a random order; the current track stays current. */
    public void shuffle() {
        final AudioItem current = getCurrentItem();
        // A new Random on each call, so successive shuffles give different orders.
        Collections.shuffle(items, new Random());
        if (current != null) {
            // Looked up again because shuffling has moved the current track.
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
        // Only a track that ended repeats; a manual next still moves on under ONE_TRACK.
        if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.TRACK_ENDED
                && currentIndex != -1) {
            return currentIndex;
        }
        // From -1, meaning no current track, this starts at index 0.
        int index = currentIndex + 1;
        if (index >= items.size()) {
            // Returns -1 without touching currentIndex, so the last track stays current.
            if (repeatMode == RepeatMode.OFF) {
                return -1;
            }
            // Reshuffled at each wrap, so every pass plays in a new order. Index 0 then points
            // into that new order, not at the old first track.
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
        // With 4 tracks and index 0, ALL_TRACKS goes to 3 and any other mode stays at 0. From -1
        // the result is the same, because -2 is also below 0.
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
        /**
         * PENDING until expand() starts. build() without expand() moves it to DONE.
         */
        private enum Phase { PENDING, RUNNING, DONE, FAILED }

        public String id;
        /** The asset folder; it becomes the playlist's folder. */
        public String path;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String[] files, titles, descriptions, trackTypes;

        /**
         * Volatile because cancel() and the state queries may run on a thread other than the one
         * running expand().
         */
        private volatile Phase phase = Phase.PENDING;
        private volatile boolean cancelled;
        /** The expanded tracks; null until expand() is done. */
        private List<AudioItem> tracks;
        private long expandedTime;

        /** The context is not kept; the caller sets id and path. */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String path) {
            this.id = id;
            this.path = path;
        }

        /** Appends the tracks of the given string array resources. */
        public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes,
                                          int descriptionsRes, int typesRes) {
            final Resources res = context.getResources();
            append(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
            return this;
        }

        /**
         * Appends the given tracks, then turns every track into playlist items: each podcast feed
         * is fetched and gives one remote track per episode, other tracks stay as they are.
         * Blocking; a feed that cannot be read makes build() return null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] types) {
            append(files, titles, descriptions, types);
            phase = Phase.RUNNING;
            final List<AudioItem> expanded = new ArrayList<>();
            try {
                // The arrays are parallel, so titles, descriptions and trackTypes must be at least
                // as long as files. The cancel check runs before each track.
                for (int i = 0; i < this.files.length && !cancelled; ++i) {
                    // valueOf throws IllegalArgumentException for an unknown type name, and that
                    // exception is not caught here.
                    final TrackType type = TrackType.valueOf(trackTypes[i]);
                    if (type == TrackType.PODCAST) {
                        readFeed(this.files[i], expanded);
                    } else {
                        expanded.add(new AudioItem(this.files[i], this.titles[i],
                                this.descriptions[i], type));
                    }
                }
                // A cancelled loop still lands here with the tracks read so far, but build()
                // returns null for it.
                tracks = expanded;
                expandedTime = System.currentTimeMillis();
                phase = Phase.DONE;
            } catch (IOException | XmlPullParserException e) {
                Log.w("Playlist", "Cannot expand playlist " + id, e);
                // tracks stays null, and build() returns null for FAILED.
                phase = Phase.FAILED;
            }
            return this;
        }

        /** The playlist, or null when expansion failed or was cancelled. */
        public Playlist build() {
            // A cancel wins even after a successful expand().
            if (cancelled || phase == Phase.FAILED) {
                return null;
            }
            final Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.folder = path;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            playlist.files = files;
            playlist.titles = titles;
            playlist.descriptions = descriptions;
            playlist.trackTypes = trackTypes;
            playlist.expandedTime = expandedTime;
            // Only expand() sets tracks. Without it, each array entry becomes one item as it
            // stands, podcast feeds included.
            if (tracks != null) {
                playlist.items.addAll(tracks);
            } else if (files != null) {
                for (int i = 0; i < files.length; ++i) {
                    playlist.items.add(new AudioItem(files[i], titles[i], descriptions[i],
                            TrackType.valueOf(trackTypes[i])));
                }
            }
            // Shuffled once here; next() reshuffles at each wrap.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            // A build without expand() counts as done.
            if (phase == Phase.PENDING) {
                phase = Phase.DONE;
            }
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return phase == Phase.RUNNING;
        }

        public boolean isPending() {
            return phase == Phase.PENDING;
        }

        private void append(String[] files, String[] titles, String[] descriptions,
                            String[] types) {
            // Each call appends, so resource tracks added by addTracks come before the tracks
            // passed to expand().
            this.files = concat(this.files, files);
            this.titles = concat(this.titles, titles);
            this.descriptions = concat(this.descriptions, descriptions);
            this.trackTypes = concat(this.trackTypes, types);
        }

        private static String[] concat(String[] head, String[] tail) {
            if (head == null || tail == null) {
                // A null side is dropped and two nulls give an empty array, never null. For
                // example, [a] and [b, c] give [a, b, c].
                return head != null ? head : tail != null ? tail : new String[0];
            }
            final String[] all = Arrays.copyOf(head, head.length + tail.length);
            System.arraycopy(tail, 0, all, head.length, tail.length);
            return all;
        }

        /** Adds a remote track for each RSS item of the feed that has an enclosure. */
        private void readFeed(String url, List<AudioItem> out)
                throws IOException, XmlPullParserException {
            final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Connecting may take up to 15 seconds, and each read up to 30.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            try (InputStream in = connection.getInputStream()) {
                final XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take the encoding from the stream itself.
                parser.setInput(in, null);
                AudioItem item = null;
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !cancelled;
                        event = parser.next()) {
                    // getName() is null for text events; the equals calls below are written to
                    // accept null.
                    final String name = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        // Tags outside an item, such as the channel's own title, are skipped
                        // because item is still null.
                        if ("item".equals(name)) {
                            item = new AudioItem(null, "", "", TrackType.REMOTE);
                        } else if (item != null && "title".equals(name)) {
                            // nextText() leaves the parser on the closing tag, and the loop's
                            // next() moves past it.
                            item.title = parser.nextText();
                        } else if (item != null && "description".equals(name)) {
                            item.description = parser.nextText();
                        } else if (item != null && "enclosure".equals(name)) {
                            // Only the url attribute is used, and a later enclosure in the same
                            // item replaces it.
                            item.uri = parser.getAttributeValue(null, "url");
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                        // Items without an enclosure url are dropped.
                        if (!TextUtils.isEmpty(item.uri)) {
                            out.add(item);
                        }
                        item = null;
                    }
                }
            } finally {
                // Disconnected even when reading or parsing throws.
                connection.disconnect();
            }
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

        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; throws FileNotFoundException when there is none. */
        public void load(Context context, String file) throws IOException {
            state = State.LOADING;
            try (InputStream in = context.openFileInput(file)) {
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                final byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
                playlist = fromJson(new JSONObject(bytes.toString("UTF-8")));
                // lastModified is the saved expandedTime, not the file's modification time.
                lastModified = playlist.expandedTime;
                // If another thread changed the state during the load, for example to CANCELLED,
                // that state is kept rather than overwritten.
                if (state == State.LOADING) {
                    state = State.LOADED;
                }
            } catch (IOException | JSONException | IllegalArgumentException e) {
                if (state == State.LOADING) {
                    state = State.FAILED;
                }
                // Every failure leaves this method as an IOException, with JSON and enum errors
                // wrapped inside it.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        /** The playlist that load() read. */
        public Playlist read(Context context) {
            // Null until load() succeeds, unless a playlist was given to the constructor; the
            // context is not used.
            return playlist;
        }

        /** Writes the playlist, with the time it was expanded, to the app-private file. */
        public void save(Context context, String file) throws IOException {
            state = State.SAVING;
            try (OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE)) {
                // Written in a single write; MODE_PRIVATE replaces any earlier contents of the
                // file.
                out.write(toJson(playlist).toString().getBytes(StandardCharsets.UTF_8));
                // As in load(), a state changed by another thread during the save is kept.
                if (state == State.SAVING) {
                    state = State.SAVED;
                }
            } catch (IOException | JSONException e) {
                if (state == State.SAVING) {
                    state = State.FAILED;
                }
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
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

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            final JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("artist", item.artist)
                        .put("album", item.album).put("year", item.year)
                        .put("type", item.type.name()));
            }
            // JSONObject.put with a null value removes the key. A null id, folder or array is
            // therefore absent from the file and is read back as null.
            return new JSONObject().put("id", playlist.id).put("folder", playlist.folder)
                    .put("state", playlist.state.name())
                    .put("repeatMode", playlist.repeatMode.name())
                    .put("shuffleMode", playlist.shuffleMode.name())
                    .put("currentIndex", playlist.currentIndex)
                    .put("expandedTime", playlist.expandedTime)
                    .put("files", toJson(playlist.files)).put("titles", toJson(playlist.titles))
                    .put("descriptions", toJson(playlist.descriptions))
                    .put("trackTypes", toJson(playlist.trackTypes))
                    .put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            final Playlist playlist = new Playlist();
            playlist.id = json.optString("id", null);
            playlist.folder = json.optString("folder", null);
            // state, repeatMode, shuffleMode, expandedTime, items and currentIndex are required,
            // and getString or getLong throws when one is missing. id, folder and the arrays are
            // optional.
            playlist.state = AudioService.PlaybackState.valueOf(json.getString("state"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.expandedTime = json.getLong("expandedTime");
            playlist.files = fromJson(json.optJSONArray("files"));
            playlist.titles = fromJson(json.optJSONArray("titles"));
            playlist.descriptions = fromJson(json.optJSONArray("descriptions"));
            playlist.trackTypes = fromJson(json.optJSONArray("trackTypes"));
            final JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); ++i) {
                final JSONObject item = items.getJSONObject(i);
                // Missing item fields stay null because of the null fallbacks, but an item without
                // a type fails the whole load.
                final AudioItem audioItem = new AudioItem(item.optString("uri", null),
                        item.optString("title", null), item.optString("description", null),
                        TrackType.valueOf(item.getString("type")));
                audioItem.artist = item.optString("artist", null);
                audioItem.album = item.optString("album", null);
                audioItem.year = item.optString("year", null);
                playlist.items.add(audioItem);
            }
            // Set after the items exist, so a saved index beyond them comes back as -1.
            playlist.setCurrentIndex(json.getInt("currentIndex"));
            return playlist;
        }

        private static JSONArray toJson(String[] array) {
            return array != null ? new JSONArray(Arrays.asList(array)) : null;
        }

        private static String[] fromJson(JSONArray json) throws JSONException {
            if (json == null) {
                return null;
            }
            final String[] array = new String[json.length()];
            for (int i = 0; i < array.length; ++i) {
                array[i] = json.getString(i);
            }
            return array;
        }
    }
}
