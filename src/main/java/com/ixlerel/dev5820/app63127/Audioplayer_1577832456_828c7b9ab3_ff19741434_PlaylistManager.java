/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * tracks each step as a PlaylistStatus, and reports results as local broadcasts. The status is
 * kept in a volatile field and also committed to private SharedPreferences, so the static
 * getStatus helpers can read it from any ContextWrapper without a service instance. The static
 * currentPlaylist passes results between requests: a successful load or expand stores its playlist
 * there, and a later expand or save works from it. An expand or save therefore needs a playlist
 * loaded or set first. Cancel requests are acted on in onStartCommand on the calling thread rather
 * than waiting in the queue.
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

public class Audioplayer_1577832456_828c7b9ab3_ff19741434_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names are built on this prefix, while extra keys use the separate
     * EXTRA_PREFIX.
     */
    private static final String ACTION_PREFIX = "com.ixlerel.dev5820.app63127.Audioplayer_1577832456_828c7b9ab3_ff19741434.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Name of the private preferences file that holds the last status under the STATUS key.
     */
    private static final String PLAYLIST_MANAGER_STATE_PREFS_NAME = "com.ixlerel.dev5820.app63127.Audioplayer_1577832456_828c7b9ab3_ff19741434.PlaylistManager";

    private static final String STATUS = "STATUS";

	private static final String EXTRA_PREFIX = "com.ixlerel.dev5820.app63127.PlaylistManager.extra.";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    /**
     * These are public so receivers can register for them; they are sent through
     * LocalBroadcastManager, so only receivers in this app process get them.
     */
    public static final String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String ACTION_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Volatile because onStartCommand and onDestroy read these tasks and mark them cancelled on
     * the main thread while onHandleIntent uses them on the worker thread. loadTask holds either
     * the reader from the last load or the writer from the last save.
     */
    private volatile Playlist.PlaylistLoader loadTask;
    private volatile Playlist.PlaylistExpander expandTask;
    /**
     * Once a cancel request sets this it stays true for the life of this service instance, so any
     * load or expand handled afterwards ends as cancelled.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Starts as UNKNOWN until the first request sets it; broadcastError and the not-loaded
     * broadcast send its name, so it must be set before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1577832456_828c7b9ab3_ff19741434_PlaylistManager() {
        super("Audioplayer_1577832456_828c7b9ab3_ff19741434_PlaylistManager");
    }

    /**
     * Lets other classes supply the playlist that the next expand or save will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private static Playlist currentPlaylist;
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress keeps its writer in loadTask, so skipping the cancel while SAVING
        // lets that write finish, while an unfinished load is marked cancelled. Expansion is
        // cancelled in either case.
        if (status != PlaylistStatus.SAVING) {
            if (loadTask != null && (loadTask.isPending() ||
                    loadTask.isRunning())) {
                loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expandTask != null && (expandTask.isPending() ||
                expandTask.isRunning())) {
            expandTask.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel sets the flag and cancels
     * the current tasks while a load or expand may still be busy in onHandleIntent. Other intents
     * go to IntentService, which queues them for onHandleIntent in arrival order.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loadTask != null) {
                    loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expandTask != null) {
                    expandTask.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Handles one queued request on the worker thread, chosen by action; each branch sets a status
     * first, so getStatus shows the work in progress.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist playlist = null;
                // A null or empty filename fails at once with ERROR_LOADING and an ACTION_ERROR
                // broadcast, without trying to open anything.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Checked after loading, so a cancel that arrived while the file was being read
                // turns even a successful load into CANCELLED_LOADING; by then AudioService has
                // already been given the playlist.
                if (cancelled || (loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        final Intent intentLoaded = new Intent();
                        intentLoaded.setAction(ACTION_PLAYLIST_LOADED);
                        intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only when a playlist was actually read; the
                        // broadcast carries the filename and the playlist id.
                        currentPlaylist = playlist;
                        intentLoaded.putExtra(EXTRA_FILENAME, filename);
                        intentLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(intentLoaded);
                    }
                } else {
                    // loadPlaylist returned null, so status holds the reason it set, such as
                    // STALE, NOT_FOUND or ERROR_LOADING, and receivers get that name in
                    // EXTRA_STATUS.
                    final Intent intentNotLoaded = new Intent();
                    intentNotLoaded.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    intentNotLoaded.putExtra(EXTRA_STATUS, status.name());
                    intentNotLoaded.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intentNotLoaded);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works from the playlist left by an earlier load, expand or
                // setCurrentPlaylist; with none it fails with ERROR_EXPANDING.
                final Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Kept so the cancel and failure broadcasts below can name the playlist.
                final String playlistId = playlistToExpand.id;
                // The four string-array resource ids come from the intent; a missing extra gives
                // 0, which is not a valid resource id, so getStringArray would throw
                // Resources.NotFoundException.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving follows only when the flag is set and the filename is not empty; a null
                // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;
                if (cancelled) {
                    // Early return here: the checks below would report a second error
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                } else {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The expander starts from the current playlist's id and title, copies its
                        // description, artwork, author and extras, then adds the tracks from the
                        // four arrays and builds the expanded playlist.
                        expandTask = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                        if (expandTask != null) {
                            final String[] filenames = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expandTask.description = playlistToExpand.description;
                            expandTask.artwork = playlistToExpand.artwork;
                            expandTask.author = playlistToExpand.author;
                            expandTask.extras = playlistToExpand.extras;
                            expandedPlaylist = expandTask.addTracks(filenames, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel from onStartCommand or onDestroy can land during addTracks or build; it
                // is reported as CANCELLED_EXPANDING even if a playlist was built, and nothing is
                // stored or saved.
                if (expandTask != null && expandTask.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService, receivers and currentPlaylist all get the expanded playlist.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        final Intent intentExpanded = new Intent();
                        intentExpanded.setAction(ACTION_PLAYLIST_EXPANDED);
                        intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);

                        // currentPlaylist is replaced before the broadcast is sent, so a receiver
                        // that calls getCurrentPlaylist sees the expanded playlist.
                        currentPlaylist = expandedPlaylist;

                        intentExpanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(intentExpanded);
                    }

                    // Runs on the same worker thread right after expanding, so the SAVED or
                    // ERROR_SAVING status replaces EXPANDED.
                    if (saveAfterExpanding)
                        savePlaylist(expandedPlaylist, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }


            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; if it is null, or the filename is null or
                // empty, savePlaylist reports ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Opens the file, checks its age, then reads it, returning null with a status that tells why
     * when a step stops it; on success the status becomes FRESH and AudioService gets the playlist
     * before it is returned. The loader is stored in loadTask first so a cancel can reach it
     * during open or read.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        loadTask = new Playlist.PlaylistLoader();
        if (loadTask != null) {
            try {
                // The clock is read before opening, so time spent opening does not count toward
                // the file's age.
                long now = System.currentTimeMillis();
                loadTask.open(this, filename);
                // A cancelled open leaves the status at LOADING and only a failure sets
                // ERROR_LOADING; the caller's cancel check then reports the cancellation.
                if (loadTask.isCancelled() || loadTask.hasFailed()) {
                    if (!loadTask.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                long age = now - loadTask.timestamp;
                // A maxAgeMillis of 0 or less turns the check off, as createLoadIntent does. With
                // the one-day default, a file stamped two days ago gives an age of 172800000, over
                // 86400000, so it is STALE; a stamp later than now gives a negative age and is
                // STALE too.
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                Playlist playlist = loadTask.read(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }
        return null;
    }

    /**
     * Writes the playlist through a PlaylistLoader built from it and on success sets SAVED and
     * sends ACTION_PLAYLIST_SAVED; a null playlist, a null or empty filename, or an IOException
     * all end with ERROR_SAVING and an ACTION_ERROR broadcast with the filename when it is not
     * null.
     */
    private void savePlaylist(final Playlist expandedPlaylist, final String filename) {
        boolean saved = false;
        if (expandedPlaylist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loadTask = new Playlist.PlaylistLoader(expandedPlaylist);
            if (loadTask == null) {
                return;
            }
            try {
                loadTask.save(this, filename);
                saved = true;
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                saved = false;
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the in-memory status and persists it at once, so components polling getStatus see
     * each change.
     */
    private void setStatus(PlaylistStatus status_) {
        status = status_;
        saveStatus(STATUS, status);
    }

    private void saveStatus(final String key, final PlaylistStatus priceState) {
        SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER_STATE_PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, priceState.name());
                // commit writes synchronously on the worker thread, so the stored value is current
                // before the next step, such as a broadcast, runs.
                editor.commit();
            }
        }
    }

    /**
     * Reads the stored status instead of the field, so it works from any context without a running
     * instance; with no stored value it returns UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PLAYLIST_MANAGER_STATE_PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(STATUS))
                status = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * The max age of 0 disables the staleness check in loadPlaylist, so a load started from this
     * intent accepts a file of any age; load intents without the extra get the one-day default
     * instead.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1577832456_828c7b9ab3_ff19741434_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Always carries the current status name, so callers set the failure status first; filename
     * and playlist id are added only when not null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
