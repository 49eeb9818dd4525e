/*
 * An IntentService that loads, expands and saves playlists on its worker thread, reporting each
 * outcome through local broadcasts and recording the current phase as a PlaylistStatus name in
 * shared preferences. Callers start it with action intents (createLoadIntent builds the load one),
 * and onHandleIntent dispatches each queued intent to the load, expand or save path. A cancel
 * intent is caught in onStartCommand on the main thread, which sets flags on the current loader
 * and expander that the worker thread checks once its step returns. The static lastPlaylist links
 * runs: successful loads and expansions set it, while expand and save read it as their input.
 * Static status helpers let other components read the persisted phase without binding to the
 * service.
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

public class Audioplayer_1577815644_27734d0bd5_a792e47f54_PlaylistManager extends IntentService {

    /**
     * Base for the action and broadcast names below, and also used as the shared preferences file
     * name.
     */
    private static final String INNER_PACKAGE_NAME = "com.ixlerel.dev5820.app63127.Audioplayer_1577815644_27734d0bd5_a792e47f54.PlaylistManager";

    private static final String ACTION_PREFIX = INNER_PACKAGE_NAME + ".";

    private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Extras use a different prefix from actions and broadcasts, so senders and receivers must use
     * these exact keys.
     */
    private static final String EXTRA_PREFIX = "com.ixlerel.dev5820.app63127.PlaylistManager.";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private static final String PREFERENCES_NAME = INNER_PACKAGE_NAME;
    private static final String PREFERENCE_STATUS = "STATUS";

    /**
     * Shared across service instances and with other classes; the broadcast helpers set it before
     * sending, so receivers reading getLastPlaylist see the playlist just reported.
     */
    private static Playlist lastPlaylist;

    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /**
     * Status, loader, expander and cancelled are written on the worker thread and read from
     * onStartCommand and onDestroy on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load and each save, so cancel and onDestroy act on whichever loader ran
     * last.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Assigned in onCreate, which runs before any intent is handled.
     */
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1577815644_27734d0bd5_a792e47f54_PlaylistManager() {
        // The name passed to IntentService names its worker thread.
        super(Audioplayer_1577815644_27734d0bd5_a792e47f54_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left alone; otherwise a load or save still in
        // progress is marked cancelled. The expander is cancelled in either case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isExpanding() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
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
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the maximum age is 86400000 ms (24 × 60 × 60 × 1000, one day);
                // createLoadIntent passes 0, which turns the staleness check off.
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (fileName != null && !"".equals(fileName)) {
                    final Playlist currentPlaylist = loadPlaylist(fileName, maxAgeMilliseconds);
                    // Any cancellation wins over the result, including one on an expander left
                    // from an earlier intent. Example: a load that returns a playlist after a
                    // cancel ends as CANCELLED_LOADING with an error broadcast, not a loaded one.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (currentPlaylist != null) {
                            broadcastPlaylistLoaded(currentPlaylist, fileName);
                        } else {
                            broadcastPlaylistNotLoaded(fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(fileName, (String) null);
                    }
                } else {
                    // A null or empty file name is an error; a null name is simply left out of the
                    // error broadcast.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(fileName, (String) null);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always works on the playlist most recently loaded or expanded; with
                // none, the error broadcast carries neither file name nor id.
                final Playlist currentPlaylist = lastPlaylist;
                if (currentPlaylist != null) {
                    final String playlistId = currentPlaylist.id;
                    // Each id defaults to 0 when its extra is missing; all four must name string
                    // arrays for getStringArray to succeed.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty name turns saving off, but a null name passes this check;
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    final boolean saveAfterExpand = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist newPlaylist = null;
                    // Checked before any resources are read, so a cancel that arrived earlier
                    // skips the work and reports the playlist id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast((String) null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] types = res.getStringArray(typesResId);
                                expander.repeat = currentPlaylist.repeat;
                                expander.shuffle = currentPlaylist.shuffle;
                                expander.autoPlay = currentPlaylist.autoPlay;
                                expander.startPosition = currentPlaylist.startPosition;
                                newPlaylist = expander.setTracks(files, titles, descriptions, types).expand();
                            }
                        }
                    }
                    // Cancellation is checked before success, so a cancelled expander reports
                    // CANCELLED_EXPANDING even if expand returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast((String) null, playlistId);
                    } else if (newPlaylist != null) {
                        // Order: the status becomes EXPANDED, AudioService is notified, the
                        // broadcast also replaces lastPlaylist, then an optional save moves the
                        // status on to SAVING and SAVED or ERROR_SAVING and sends its own
                        // broadcast.
                        setStatus(PlaylistStatus.EXPANDED);
                        // The expanded playlist is passed here, and is also broadcast and saved.
                        AudioService.playlistExpanded(newPlaylist);
                        broadcastPlaylistExpanded(newPlaylist);
                        if (saveAfterExpand) {
                            savePlaylist(newPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast((String) null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast((String) null, (String) null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // Saves lastPlaylist; when it or the file name is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    /**
     * Returns a playlist only when the file was read and is fresh. Otherwise it returns null with
     * status NOT_FOUND, ERROR_LOADING or STALE, or with LOADING left unchanged when the loader was
     * cancelled.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds) {
        Playlist newPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before the load, so the age is measured from the start of the
                // request.
                final long cachedTimestamp = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with a maximum of 86400000 and a timestamp 90000000 ms before the
                    // clock reading, the age exceeds the limit, the status becomes STALE and the
                    // caller broadcasts not-loaded. A negative age, meaning a timestamp after the
                    // clock reading, also counts as stale.
                    final long cacheAge = cachedTimestamp - loader.timestamp;
                    boolean playlistIsStale;
                    if (maxAgeMilliseconds <= 0) {
                        playlistIsStale = false;
                    } else {
                        playlistIsStale = cacheAge < 0 || cacheAge > maxAgeMilliseconds;
                    }
                    if (playlistIsStale) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        newPlaylist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist here, before onHandleIntent sends the
                        // loaded broadcast.
                        AudioService.playlistLoaded(newPlaylist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    /**
     * Wraps the playlist in a new loader that becomes the current one, so a cancel or onDestroy
     * during the save sees it. It ends with either SAVED and a saved broadcast or ERROR_SAVING and
     * an error broadcast.
     */
    private void savePlaylist(Playlist currentPlaylist, String fileName) {
        final boolean saveSuccessful;
        if (currentPlaylist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(currentPlaylist);
            saveSuccessful = loader != null && saveToFile(loader, fileName);
        } else {
            saveSuccessful = false;
        }
        if (saveSuccessful) {
            setStatus(PlaylistStatus.SAVED);
            sendSavedBroadcast(fileName);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(fileName, (String) null);
        }
    }

    /**
     * Only IOException is turned into false; any other exception from save propagates to
     * onHandleIntent.
     */
    private boolean saveToFile(Playlist.PlaylistLoader loader, String fileName) {
        try {
            loader.save(this, fileName);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The field feeds the status extra of later broadcasts; the preference lets the static
     * getStatus read it from other components.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(PREFERENCE_STATUS, this.status);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, 0);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on this worker thread, so the status is stored
                // before the broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. The stored string comes from name(), so
     * valueOf matches as long as the enum constants keep their names.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, 0);
        if (prefs != null && prefs.contains(PREFERENCE_STATUS)) {
            newStatus = PlaylistStatus.valueOf(prefs.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return newStatus;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus currentStatus = getStatus(context);
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus currentStatus = getStatus(context);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * A maximum age of 0 disables the staleness check, so any successfully read file is reported
     * as loaded.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        final Intent loadPlaylistIntent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
                Audioplayer_1577815644_27734d0bd5_a792e47f54_PlaylistManager.class);
        loadPlaylistIntent.putExtra(EXTRA_FILENAME, fileName);
        loadPlaylistIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadPlaylistIntent;
    }

    private void broadcastPlaylistLoaded(Playlist currentPlaylist, String fileName) {
        if (currentPlaylist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // lastPlaylist is set before sending, so receivers see the new playlist when they
            // handle the broadcast.
            setLastPlaylist(currentPlaylist);
            intent.putExtra(EXTRA_FILENAME, fileName);
            intent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist currentPlaylist) {
        if (currentPlaylist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setLastPlaylist(currentPlaylist);
            intent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String fileName) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra carries the reason, such as NOT_FOUND, STALE or ERROR_LOADING.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendSavedBroadcast(String fileName) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendErrorBroadcast(String fileName, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        // File name and playlist id are added only when non-null, so receivers must allow for
        // either being absent.
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Lets other classes build or match the action strings defined here.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
