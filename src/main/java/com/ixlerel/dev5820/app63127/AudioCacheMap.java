package com.ixlerel.dev5820.app63127;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache records of audio URLs (state, cached file, pinned flag, playback position), kept in
 * the order they were first set. The service's main thread and the loader, saver and updater
 * workers use it, so every access is synchronized. Setters on an unknown URL create its entry;
 * when the map is at its capacity, a new entry first drops the oldest unpinned one (deleting its
 * cached file, if any, and telling the deleteListener).
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleteResult(String url, String path, boolean deleted);
    }

    /**
     * Unbounded and shared by every user, so entries set on it are seen everywhere.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /** The folder for cached audio, shared by all maps; set by AudioCacheService.onCreate. */
    private static volatile String directory = "";

    /**
     * Volatile because it is set from one thread and read by the workers that change the map.
     */
    public volatile StatusListener statusListener;
    public volatile DeleteListener deleteListener;

    /**
     * Integer.MAX_VALUE means no bound in practice.
     */
    private final int capacity;
    /**
     * Insertion-ordered: a put on an existing key keeps its place, so iteration starts at the URL
     * set first, and eviction relies on this.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    /** A map without a bound on its entries. */
    public AudioCacheMap() {
        this(Integer.MAX_VALUE, null);
    }

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /** Puts the cache folder in the app's private files folder: files/audio_cache. */
    static void setDirectory(Context context) {
        // Shared by all maps; createPath reads it, so it must be set before any path is made.
        directory = new File(context.getFilesDir(), "audio_cache").getPath();
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * A path in the cache folder for the URL's file: the URL's hash and its last path segment
     * (kept short and safe as a file name), so one URL always gets the same path.
     */
    public String createPath(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        if (name == null)
            name = "audio";
        // Characters other than letters, digits, dot, underscore and dash become "_": "my song
        // (1).mp3" gives "my_song__1_.mp3".
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        // The tail is kept, so a long name keeps its extension.
        if (name.length() > 64)
            name = name.substring(name.length() - 64);
        // The same URL always gives the same hash and so the same path; a hash of -1 prints as
        // "ffffffff".
        return new File(directory, Integer.toHexString(url.hashCode()) + "_" + name).getPath();
    }

    /**
     * Adds the other map's entries. On a URL both maps hold, this map's entry is kept when it holds
     * a cached file (pinned or cached); otherwise the other map's entry replaces it.
     */
    public void mergeFrom(AudioCacheMap other) {
        // The other map is copied under its own lock before this one is taken, so the two locks
        // are never held together and two maps merging into each other cannot deadlock.
        Map<String, CacheItem> incoming = other.snapshot();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : incoming.entrySet()) {
                CacheItem own = items.get(entry.getKey());
                // When this map is full, an incoming entry may evict its oldest unpinned entry.
                if (own == null || !(own.pinned || own.cached))
                    add(entry.getKey(), entry.getValue());
            }
        }
    }

    public synchronized CacheItem.CacheState getState(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized boolean isCached(String url) {
        CacheItem item = items.get(url);
        return item != null && item.cached;
    }

    /**
     * The cached file's path for a URL, or for a path that is an entry's own file (CacheSyncTask
     * passes CacheItem.file); "" when there is none.
     */
    public synchronized String getPath(String name) {
        CacheItem item = items.get(name);
        // An exact URL match returns the entry's file field as it is; the scan below is linear in
        // the map's size.
        if (item != null)
            return item.file;
        for (CacheItem each : items.values())
            if (each.file.length() > 0 && each.file.equals(name))
                return name;
        return "";
    }

    public synchronized String getFileName(String url) {
        return new File(getPath(url)).getName();
    }

    /** Sets the state and tells the statusListener; DOWNLOADED also marks the file cached. */
    public void setState(String url, CacheItem.CacheState state) {
        synchronized (this) {
            // The listener is called after the lock is released, so its code never runs while
            // holding the map's lock.
            markState(entry(url), state);
        }
        notifyStatus(url, state);
    }

    public void setProgressAndState(String url, int progress, CacheItem.CacheState state) {
        synchronized (this) {
            CacheItem item = entry(url);
            item.progress = progress;
            markState(item, state);
        }
        notifyStatus(url, state);
    }

    public synchronized void setProgress(String url, int progress) {
        entry(url).progress = progress;
    }

    public synchronized void setPath(String url, String path) {
        entry(url).file = path;
    }

    /** Unpinning lets the file go (it was deleted or is missing): the entry is no longer cached. */
    public synchronized void setPinned(String url, boolean pinned) {
        CacheItem item = entry(url);
        item.pinned = pinned;
        if (!pinned)
            item.cached = false;
    }

    public synchronized void setCached(String url, boolean cached) {
        entry(url).cached = cached;
    }

    public synchronized boolean contains(String url) {
        return items.containsKey(url);
    }

    /** A copy of the URL's entry, CacheItem.empty() when the URL is unknown. */
    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        // A copy, so the caller cannot change an entry outside the lock.
        return item != null ? item.copy() : CacheItem.empty();
    }

    /**
     * Writes the entries to the app-private file, through a temporary file that replaces it only
     * when all entries were written; a cancelled save leaves the old file as it was.
     */
    public void save(Context context, String filename, CancelableTask task) throws IOException {
        // Written from a snapshot so the lock is not held during file I/O.
        Map<String, CacheItem> entries = snapshot();
        String tempName = filename + ".tmp";
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(tempName, Context.MODE_PRIVATE)))) {
            // The full count is written even when a cancel cuts the loop short; such a file is
            // deleted below and never replaces the old one.
            out.writeInt(entries.size());
            for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
                if (task.isCancelled())
                    break;
                CacheItem item = entry.getValue();
                // Field order must match load. writeUTF fails for strings longer than 65535
                // encoded bytes.
                out.writeUTF(entry.getKey());
                out.writeUTF(item.state.name());
                out.writeBoolean(item.pinned);
                out.writeBoolean(item.cached);
                out.writeUTF(item.file);
                out.writeInt(item.progress);
            }
        }
        // A failed rename throws and leaves the temporary file behind.
        if (task.isCancelled())
            context.deleteFile(tempName);
        else if (!context.getFileStreamPath(tempName).renameTo(context.getFileStreamPath(filename)))
            throw new IOException("Unable to replace " + filename);
    }

    /**
     * Adds the entries of the app-private file written by save; stops early when the task is
     * cancelled. A missing file throws FileNotFoundException.
     */
    public void load(Context context, String filename, CancelableTask task) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                context.openFileInput(filename)))) {
            // A file shorter than its count ends in EOFException, an IOException; entries read
            // before it stay added.
            for (int count = in.readInt(); count > 0 && !task.isCancelled(); --count) {
                String url = in.readUTF();
                CacheItem item = new CacheItem();
                // A state name the enum does not know throws IllegalArgumentException, not
                // IOException.
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.pinned = in.readBoolean();
                item.cached = in.readBoolean();
                item.file = in.readUTF();
                item.progress = in.readInt();
                // Locked per entry, so readers are not blocked for the whole file. Entries go
                // through add: a known URL is replaced, a full map evicts, and no status listener
                // is told.
                synchronized (this) {
                    add(url, item);
                }
            }
        }
    }

    /**
     * Each entry is copied, so the result can be read without the lock.
     */
    private synchronized Map<String, CacheItem> snapshot() {
        Map<String, CacheItem> copy = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
            copy.put(entry.getKey(), entry.getValue().copy());
        return copy;
    }

    private static void markState(CacheItem item, CacheItem.CacheState state) {
        item.state = state;
        // Only DOWNLOADED changes cached; other states leave it as it was.
        if (state == CacheItem.CacheState.DOWNLOADED)
            item.cached = true;
    }

    private void notifyStatus(String url, CacheItem.CacheState state) {
        // Read once so the null check and the call use the same listener.
        StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(url, state);
    }

    /** The URL's entry, made when missing. Called holding the lock. */
    private CacheItem entry(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            add(url, item);
        }
        return item;
    }

    /** Puts the URL's entry; a new URL in a full map first drops the oldest unpinned entry. */
    private void add(String url, CacheItem item) {
        // Only a new URL evicts; replacing an existing one never does. When every entry is pinned,
        // none is dropped and the map grows past its capacity.
        if (items.size() >= capacity && !items.containsKey(url)) {
            Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, CacheItem> oldest = it.next();
                if (!oldest.getValue().pinned) {
                    // At most one entry is dropped per add: the first unpinned one in insertion
                    // order.
                    it.remove();
                    // Only a cached entry with a path owns a file to delete.
                    if (oldest.getValue().cached && oldest.getValue().file.length() > 0)
                        deleteFile(oldest.getKey(), oldest.getValue().file);
                    break;
                }
            }
        }
        items.put(url, item);
    }

    private void deleteFile(final String url, final String path) {
        // FileDeleteTask deletes the file; deleteListener is read when the result arrives, not
        // when the entry was dropped.
        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onResult(boolean deleted) {
                DeleteListener listener = deleteListener;
                if (listener != null)
                    listener.onDeleteResult(url, path, deleted);
            }
        }).execute(path);
    }
}
