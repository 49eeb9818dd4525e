package com.ixlerel.dev5820.app63127;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs as an IntentService: load, expand and save requests are queued and handled one at a time on
 * one worker thread, while cancel requests are acted on at once in onStartCommand.
 */
public class Audioplayer_1577815315_9bcb3c4a98_92f25a9195_PlaylistManager extends IntentService {
    /**
     * Volatile because it is set on the main thread in onStartCommand and read on the worker
     * thread. Nothing resets it, so once set every later request handled by this instance sees it.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistLoader fileTask;
    private volatile Playlist.PlaylistExpander expandTask;
    /**
     * The playlist shared across components. It is replaced after a successful load or expand and
     * read by expand and save, so an expand or save with no prior load finds null and reports an
     * error.
     */
    private static Playlist sharedPlaylist;

    private static final String ACTION_PREFIX = "com.ixlerel.dev5820.app63127.Audioplayer_1577815315_9bcb3c4a98_92f25a9195.PlaylistManager.";

    private static final String STATUS = "STATUS";

    /**
     * The action to load a playlist from file.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    /**
     * The action to expand the playlist with metadata.
     */
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    /**
     * The action to save the playlist to a file.
     */
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * The action to stop a running task.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Name of the playlist file.
     */
    private static final String EXTRA_FILENAME = "com.ixlerel.dev5820.app63127.PlaylistManager.extra.FILENAME";

    /**
     * The resource ids of the track arrays.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev5820.app63127.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev5820.app63127.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev5820.app63127.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev5820.app63127.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Defines whether or not to save a playlist right after expanding it.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev5820.app63127.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Defines the max age of a playlist in milliseconds. A value of 0 or less disables the age check.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev5820.app63127.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * A playlist ID.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev5820.app63127.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * The current status of the manager.
     */
    private static final String EXTRA_STATUS = "com.ixlerel.dev5820.app63127.PlaylistManager.extra.STATUS";

    /**
     * Broadcast actions.
     */
    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Sets the worker thread name. The status starts as UNKNOWN and is not persisted until the
     * first setStatus call.
     */
    public Audioplayer_1577815315_9bcb3c4a98_92f25a9195_PlaylistManager() {
        super("Audioplayer_1577815315_9bcb3c4a98_92f25a9195_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels running tasks.
     */
    @Override
    public void onDestroy() {
        // A running save is left alone so it can finish writing the file. Only a pending or
        // running load is marked cancelled.
        if (status != PlaylistStatus.SAVING && fileTask != null) {
            // cancel loading as we are destroyed
            // a saving task should always continue
            if (fileTask.isPending() || fileTask.isRunning()) {
                fileTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        if (expandTask != null) {
            if (expandTask.isPending() || expandTask.isRunning()) {
                expandTask.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Handles cancel requests right away, as queued intents are
     * processed one after the other on the worker thread.
     * <p/>
     * ATTENTION:
     * Cancelling only affects the parts of the logic
     * where cancellation checks were integrated.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel has to be handled here because onHandleIntent would only see it after the
            // running request finished. Setting the loader state only takes effect where the
            // loader checks it.
            if (ACTION_CANCEL.equals(action)) {
                // this is thread-safe
                cancelled = true;

                // cancel running tasks
                if (fileTask != null) {
                    fileTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expandTask != null) {
                    expandTask.cancel();
                }

                // Stops the service once all started requests are done, which leads to onDestroy.
                stopSelf();
            }
        }
        // The super call still queues the cancel intent for onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs on a worker thread and handles load, expand and save requests.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // 86.400.000 millisecs = 24h
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                } else {

                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // This is checked after loading, so a cancel that arrives during the load
                    // throws the result away. Even then the loaded playlist may already have been
                    // passed to AudioService inside loadPlaylist.
                    if (cancelled || (fileTask != null && fileTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                // broadcast the newly loaded playlist
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // store the playlist as static data member
                                sharedPlaylist = playlist;

                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                // Stores the playlist in sharedPlaylist before the broadcast goes
                                // out, so receivers that call getSharedPlaylist see the new
                                // playlist.
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // no playlist was loaded; report the current status
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Sends the status set by loadPlaylist (STALE, NOT_FOUND or
                            // ERROR_LOADING) so receivers can tell why no playlist was
                            // loaded.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Reads the static field once into a local variable so that a concurrent
                // setSharedPlaylist cannot swap the playlist partway through the expand.
                final Playlist currentPlaylist = sharedPlaylist;
                if (currentPlaylist != null) {
                    // variables for playlist expansion
                    final String playlistId = currentPlaylist.id;

                    // A resource id of 0 is the default when an extra is missing, and
                    // getStringArray fails for id 0. All four extras are therefore required.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check. savePlaylist then rejects it and
                    // broadcasts an error.
                    final boolean saveAfterExpanding =
                            !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;

                    // expand playlist
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, currentPlaylist.id);
                        return;
                    } else {
                        final Resources res = getResources();

                        if (res != null) {
                            // use helper function to fill extra data
                            expandTask = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (expandTask != null) {

                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);

                                expandTask.description = currentPlaylist.description;
                                expandTask.artwork = currentPlaylist.artwork;
                                expandTask.author = currentPlaylist.author;
                                expandTask.genre = currentPlaylist.genre;

                                expandedPlaylist = expandTask.setTracks(files, titles, descriptions, trackTypes).expand();
                            }
                        }
                    }

                    // work with expanded playlist
                    if (expandTask != null && expandTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // let the service know that the playlist was expanded
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            if (expandedPlaylist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // store the expanded playlist as static data member
                                sharedPlaylist = expandedPlaylist;

                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }

                            if (saveAfterExpanding) {
                                // Saving runs on the same worker thread as the expand, so the file
                                // receives the expanded playlist before the next queued request is
                                // handled.
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            // NO playlist was expanded
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            sendErrorBroadcast(null, playlistId);
                        }
                    }
                } else {
                    // there is no playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Loads a playlist from a file unless the stored one
     * is older than the specified max age.
     */
    private Playlist loadPlaylist(String filename, long maxLoadAgeMillisecs) {
        // Returns null whenever the file is missing, fails, is cancelled or is too old. The reason
        // is left in the status.
        Playlist playlist = null;

        fileTask = new Playlist.PlaylistLoader();
        if (fileTask != null) {
            try {
                // The time is taken before loading, so the time spent loading does not count
                // toward the playlist's age.
                long now = System.currentTimeMillis();

                fileTask.load(this, filename);

                if (!fileTask.isCancelled() && !fileTask.hasFailed()) {
                    // age of the stored playlist
                    long playlistAge = now - fileTask.timestamp;

                    // a max age of 0 or less disables the check
                    if (maxLoadAgeMillisecs <= 0 || (playlistAge >= 0 && playlistAge <= maxLoadAgeMillisecs)) {
                        playlist = fileTask.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // inject new playlist in service's component
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (fileTask.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Saves a playlist to a file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Rejects the request before a save task is created, so fileTask still refers to the
        // previous task.
        if (playlist == null || filename == null || "".equals(filename)) {
            // PlaylistLoader cannot save a null playlist
            // A playlist cannot be saved without a filename
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Assigning fileTask lets onDestroy find this task. onDestroy skips it while the status is
        // SAVING.
        fileTask = new Playlist.PlaylistLoader(playlist);
        if (fileTask == null) {
            return;
        }

        try {
            fileTask.save(this, filename);

            setStatus(PlaylistStatus.SAVED);
            sendSavedBroadcast(filename);
        } catch (IOException ioe) {
            ioe.printStackTrace();

            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    /**
     * Sets the in-memory status first and then persists it, so other components can read it
     * through readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // store status persistently
        storeStatus(STATUS, status);
    }

    private void storeStatus(String key, PlaylistStatus status) {
        final SharedPreferences sharedPreferences =
                getSharedPreferences("com.ixlerel.dev5820.app63127.Audioplayer_1577815315_9bcb3c4a98_92f25a9195.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            if (sharedPreferencesEditor != null) {
                sharedPreferencesEditor.putString(key, status.name());
                // commit() writes synchronously, which is acceptable here because this always runs
                // off the main thread. The value is readable as soon as setStatus returns.
                sharedPreferencesEditor.commit();
            }
        }
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences sharedPreferences =
                contextWrapper.getSharedPreferences("com.ixlerel.dev5820.app63127.Audioplayer_1577815315_9bcb3c4a98_92f25a9195.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(STATUS)) {
                final String sStatus = sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name());
                // valueOf throws if the stored name is not a current PlaylistStatus constant, for
                // example after a constant is renamed.
                status = PlaylistStatus.valueOf(sStatus);
            }
        }

        return status;
    }

    /**
     * Returns an indicator whether the PlaylistManager is currently
     * expanding a playlist or not.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // The persisted status stays EXPANDING if the process dies partway through an expand, so
        // this can report true after a restart.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns an indicator whether the PlaylistManager is busy
     * with loading a playlist or not.
     */
    static boolean isBusyLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as busy loading because an expand replaces the shared playlist.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns an indicator whether the PlaylistManager is busy
     * with saving a playlist or not.
     */
    static boolean isBusySaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as busy saving because an expand may be followed by a save.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(Audioplayer_1577815315_9bcb3c4a98_92f25a9195_PlaylistManager.ACTION_LOAD, null,
                context, Audioplayer_1577815315_9bcb3c4a98_92f25a9195_PlaylistManager.class);
        loadIntent.putExtra(Audioplayer_1577815315_9bcb3c4a98_92f25a9195_PlaylistManager.EXTRA_FILENAME, filename);
        // A max age of 0 disables the age check, so intents from this factory load the stored
        // playlist no matter how old it is.
        loadIntent.putExtra(Audioplayer_1577815315_9bcb3c4a98_92f25a9195_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Broadcast when playlist was saved.
     */
    private void sendSavedBroadcast(String filename) {
        // use local broadcast so data never leaves process
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcast when failed. Provide error status.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        // use local broadcast so data never leaves process
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status current at the time of sending, so the caller must call setStatus
        // before sending this broadcast.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

}
