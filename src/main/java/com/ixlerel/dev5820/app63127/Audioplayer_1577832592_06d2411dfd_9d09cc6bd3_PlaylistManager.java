/*
 * Loads, expands and saves playlists on the IntentService worker thread, reporting each outcome by
 * local broadcast. Progress is kept as a status, held both in a field and in private
 * SharedPreferences, so other components can query it through getStatus. A load reads a file
 * through a PlaylistLoader, checks its age, and on success hands the playlist to AudioService. An
 * expand rebuilds the current playlist with track arrays taken from resources, then may save it.
 * Each success path makes its playlist current through sendLoadedBroadcast, while cancel requests
 * arrive on the main thread and set flags that the worker checks after its long steps.
 */
package com.ixlerel.dev5820.app63127;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1577832592_06d2411dfd_9d09cc6bd3_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.ixlerel.dev5820.app63127.Audioplayer_1577832592_06d2411dfd_9d09cc6bd3.PlaylistManager.";
    private static final String PREF_KEY_STATUS = "STATUS";
    private static final String PREF_NAME = "com.ixlerel.dev5820.app63127.Audioplayer_1577832592_06d2411dfd_9d09cc6bd3.PlaylistManager";

    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Extras use their own prefix, not ACTION_PREFIX, so senders and receivers must use these
     * constants rather than rebuild the keys.
     */
    private static final String EXTRA_PREFIX = "com.ixlerel.dev5820.app63127.PlaylistManager.";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Written on the worker thread but read on the main thread by onStartCommand and onDestroy,
     * hence volatile; savePlaylist also replaces loader, so a cancel during a save reaches the
     * saving loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only onStartCommand sets this, and nothing here resets it, so for the rest of this instance
     * later LOAD and EXPAND requests end as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * The in-memory copy of the last status, used for broadcast extras; the static queries read
     * the persisted copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it is shared by every instance of the service and by the static accessors below.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1577832592_06d2411dfd_9d09cc6bd3_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1577832592_06d2411dfd_9d09cc6bd3_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here because onCreate runs before any intent is handled, and every send method
        // depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) { // in this case we don't want to cancel an unfinished save action
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        // The expander is cancelled whatever the status, so an expansion in progress is abandoned
        // when the service is destroyed.
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker is still busy with an earlier request.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still queued here, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Persisted before the file is read, so isLoadingOrExpanding reports true for the
                // whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // one day
                if (filename != null && !"".equals(filename)) {
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation from any source overrides the load result, reporting
                    // CANCELLED_LOADING together with the filename.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                        return;
                    }
                    if (loadedPlaylist != null) {
                        sendLoadedBroadcast(BROADCAST_PLAYLIST_LOADED, loadedPlaylist, filename);
                    } else {
                        // Here the status is what loadPlaylist set, STALE, NOT_FOUND or
                        // ERROR_LOADING, which tells receivers why nothing was loaded.
                        sendNotLoadedBroadcast(BROADCAST_PLAYLIST_NOT_LOADED, status.name(), filename);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                final Resources res = getResources();

                // A missing extra leaves 0, which getStringArray rejects by throwing
                // Resources.NotFoundException; nothing here catches it.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename also passes this test, because "".equals(null) is false, and
                // savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A local snapshot that shadows the static field, so a playlist made current
                // elsewhere during this expand does not change which one is rebuilt.
                final Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }

                Playlist expandedPlaylist = null;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, currentPlaylist.id);
                    return;
                } else if (currentPlaylist != null) {
                    if (res != null) {
                        // Stored in the field before the build, so onStartCommand or onDestroy can
                        // cancel it while the build runs.
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                        if (expander != null) {
                            final String[] files = res.getStringArray(filesResId);

                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);

                            // carry the current track properties over from the loaded playlist
                            expander.currentTrack = currentPlaylist.currentTrack;
                            expander.currentDuration = currentPlaylist.currentDuration;
                            expander.currentPosition = currentPlaylist.currentPosition;
                            expander.playMode = currentPlaylist.playMode;

                            expandedPlaylist = expander.setTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Cancellation is tested before the result, so a cancelled build reports
                // CANCELLED_EXPANDING even if it returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, currentPlaylist.id);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The expanded playlist is passed here; sendLoadedBroadcast just below then
                    // makes it current.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    sendLoadedBroadcast(BROADCAST_PLAYLIST_EXPANDED, expandedPlaylist, null);
                    // The save runs after the EXPANDED broadcast, so the status moves from
                    // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpand) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, currentPlaylist.id);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist or a missing filename ends in ERROR_SAVING and an error
                // broadcast.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load, so the time spent reading the file does not count toward
                // the age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // check if playlist is still fresh
                    final long age = now - loader.timestamp;
                    // With the default of 86400000, a timestamp 90000000 ms old makes age exceed
                    // the limit, so STALE is set and null returned; a timestamp in the future
                    // gives a negative age, which is also STALE; a limit of 0 or less accepts any
                    // age.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only the fresh path builds a playlist and passes it to AudioService; the
                        // caller then makes it current.
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.setCustomPlaylist(playlist);
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist != null ? playlist : null;
    }

    private void savePlaylist(final Playlist p, final String filename) {
        if (p != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the field, so the onStartCommand and onDestroy handling acts on the
            // save in progress.
            loader = new Playlist.PlaylistLoader(p);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendSavedBroadcast(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached on rejected input or after an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        putStatus(PREF_KEY_STATUS, status);
    }

    private void putStatus(final String key, final PlaylistStatus value) {
        final SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so getStatus sees the new value once setStatus
                // returns.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN if no status was ever written. The stored name must match a PlaylistStatus
     * constant, otherwise valueOf throws IllegalArgumentException. The persisted value outlives
     * the service, so a process killed mid-load leaves LOADING recorded.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(final Context context, final String filename) {
        // A max age of 0 turns off the freshness check in loadPlaylist, so a loaded file is
        // accepted however old it is.
        Intent intent = new Intent(Audioplayer_1577832592_06d2411dfd_9d09cc6bd3_PlaylistManager.ACTION_LOAD, null, context, Audioplayer_1577832592_06d2411dfd_9d09cc6bd3_PlaylistManager.class);
        intent.putExtra(Audioplayer_1577832592_06d2411dfd_9d09cc6bd3_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audioplayer_1577832592_06d2411dfd_9d09cc6bd3_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void sendSavedBroadcast(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        // LocalBroadcastManager delivers only to receivers registered inside this process.
        broadcastManager.sendBroadcast(intent);
    }

    private void sendNotLoadedBroadcast(final String broadcast, final String status, final String filename) {
        final Intent intent = new Intent();
        intent.setAction(broadcast);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Makes p current before broadcasting, so receivers that call getCurrentPlaylist see it; a
     * null p sends nothing and leaves the current playlist unchanged.
     */
    private void sendLoadedBroadcast(final String broadcast, final Playlist p, String passFilenameToBroadcast) {
        final Intent intent = new Intent();
        intent.setAction(broadcast);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (p != null) {
            setCurrentPlaylist(p);
            if (passFilenameToBroadcast != null) {
                intent.putExtra(EXTRA_FILENAME, passFilenameToBroadcast);
            }
            intent.putExtra(EXTRA_PLAYLIST_ID, p.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void sendErrorBroadcast(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the field status, so every caller sets the error status first.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
