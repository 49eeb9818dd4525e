/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * chosen by the intent's action, and reports each outcome as a local broadcast. Each step records
 * a PlaylistStatus in a volatile field and in shared preferences, so other components can ask for
 * the state through getStatus and the is-helpers without binding. The loaded or expanded playlist
 * is kept in a static field; expand and save read that field, so a load or setCurrentPlaylist must
 * come first. A cancel intent is acted on in onStartCommand on the main thread, where it marks the
 * live loader and expander while an earlier job may still be running.
 */
package com.ixlerel.dev5820.app63127;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1577815561_c285d5597a_a8b02fb0dc_PlaylistManager extends IntentService {

    private static final String ACTION_LOAD = "com.ixlerel.dev5820.app63127.Audioplayer_1577815561_c285d5597a_a8b02fb0dc.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.ixlerel.dev5820.app63127.Audioplayer_1577815561_c285d5597a_a8b02fb0dc.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.ixlerel.dev5820.app63127.Audioplayer_1577815561_c285d5597a_a8b02fb0dc.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.ixlerel.dev5820.app63127.Audioplayer_1577815561_c285d5597a_a8b02fb0dc.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.ixlerel.dev5820.app63127.Audioplayer_1577815561_c285d5597a_a8b02fb0dc.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlerel.dev5820.app63127.Audioplayer_1577815561_c285d5597a_a8b02fb0dc.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlerel.dev5820.app63127.Audioplayer_1577815561_c285d5597a_a8b02fb0dc.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.ixlerel.dev5820.app63127.Audioplayer_1577815561_c285d5597a_a8b02fb0dc.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.ixlerel.dev5820.app63127.Audioplayer_1577815561_c285d5597a_a8b02fb0dc.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.ixlerel.dev5820.app63127.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev5820.app63127.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev5820.app63127.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.ixlerel.dev5820.app63127.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev5820.app63127.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev5820.app63127.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev5820.app63127.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev5820.app63127.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev5820.app63127.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PREFS_NAME = "com.ixlerel.dev5820.app63127.Audioplayer_1577815561_c285d5597a_a8b02fb0dc.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    // one day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
    
    /**
     * Loader of the current load or save; volatile because onStartCommand and onDestroy change its
     * state on the main thread while onHandleIntent uses it on the worker thread.
     */
    private volatile Playlist.PlaylistLoader task;
    /**
     * Also read by both error broadcasts to fill EXTRA_STATUS, so setStatus must run before a
     * broadcast is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Static, so the playlist outlives this service instance between jobs while the process lives,
     * and package code can read it through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Nothing here sets it back to false, so once a cancel arrives, every later load or expand
     * handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    
    /**
     * Expander of the latest expand job; it stays set afterwards and is still checked for
     * cancellation by later load jobs.
     */
    private volatile Playlist.PlaylistExpander expander;

    public Audioplayer_1577815561_c285d5597a_a8b02fb0dc_PlaylistManager() {
        super("Audioplayer_1577815561_c285d5597a_a8b02fb0dc_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone so that a save in progress is not marked
        // cancelled; any other pending or running loader is cancelled by setting its state
        // directly.
        if(status != PlaylistStatus.SAVING) {
            if(task != null && (task.isPending() || task.isRunning()) ) {
                task.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if(expander != null) {
            if(expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(task != null) {
                    task.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override protected void onHandleIntent(Intent intent) {
        if(intent == null)
            return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // With no extra the limit is one day; a value of 0 or less accepts a file of any age.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            Playlist playlist = null;
            // A missing or empty filename ends the job with ERROR_LOADING; a null filename is left
            // out of the error broadcast.
            if(filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendErrorBroadcast(filename, null);
            } else {
                playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation wins over a result: a playlist that did load is dropped and
                // CANCELLED_LOADING is sent instead.
                if(cancelled || (task != null && task.isCancelled()) || (expander != null && expander.isCancelled()) ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);
                } else if(playlist != null) {
                    if(null != playlist) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static field is set before the broadcast so that receivers calling
                        // getCurrentPlaylist see the new playlist.
                        setCurrentPlaylist(playlist);
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                } else {
                    //playlist == null
                    Intent errorIntent = new Intent();
                    // Here status holds whatever loadPlaylist left, STALE, NOT_FOUND or
                    // ERROR_LOADING, so receivers tell the reasons apart through EXTRA_STATUS.
                    errorIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra(EXTRA_STATUS, status.name());
                    errorIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(errorIntent);
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Takes one snapshot of the static field; pId keeps the source id for the broadcasts
            // even after the field is replaced.
            Playlist p = currentPlaylist;
            if(p == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, null);
                return;
            }
            String pId = p.id;
            // All four ids must name string-array resources; a missing extra gives 0, for which
            // getStringArray throws Resources.NotFoundException.
            final int filesResId =
                    intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId =
                    intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId =
                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId =
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            Playlist expanded = null;
            // Only an empty filename turns saving off; a null filename with the flag set still
            // reaches savePlaylist, which then sets ERROR_SAVING and sends an error after the
            // expanded broadcast.
            boolean saveAfterExpanding = !"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            // By this point p cannot be null because of the early return above.
            if(cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, p.id);
                return;
            } else if(p != null) {
                Resources res = getResources();
                if(res != null) {
                    // The new expander is stored in the field before the tracks are built, so a
                    // cancel arriving on the main thread during addTracks or build can reach it.
                    expander = new Playlist.PlaylistExpander(p.id, p.name);
                    if(expander != null) {
                        String[] myFiles = res.getStringArray(filesResId);
                        String[] myTitles = res.getStringArray(titlesResId);
                        String[] myDescriptions = res.getStringArray(descriptionsResId);
                        String[] myTrackTypes = res.getStringArray(trackTypesResId);
                        // The source playlist's options, flags, settings and extras carry over, so
                        // the expanded playlist keeps them alongside the added tracks.
                        expander.options = p.options;
                        expander.flags = p.flags;
                        expander.settings = p.settings;
                        expander.extras = p.extras;
                        expanded = expander.addTracks(myFiles, myTitles, myDescriptions, myTrackTypes).build();
                    }
                }
            }
            // As with loading, cancellation is checked before the result, so a playlist that was
            // built is discarded once the expander reports cancelled.
            if(expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, pId);
            } else if(expanded != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // The listener gets the expanded playlist.
                AudioService.onPlaylistExpanded(expanded);
                if(null != expanded) {
                    Intent intentPlaylistExpanded = new Intent();
                    intentPlaylistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    intentPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                    setCurrentPlaylist(expanded);
                    intentPlaylistExpanded.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                    broadcastManager.sendBroadcast(intentPlaylistExpanded);
                }
                // Saving changes status to SAVING and then SAVED or ERROR_SAVING, so EXPANDED
                // remains only when no save follows.
                if(saveAfterExpanding) {
                    savePlaylist(expanded, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, pId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // SAVING is set before savePlaylist so that onDestroy leaves the save's loader
            // running.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }
    
    /**
     * Returns the playlist only when the file loads without cancellation or failure and is young
     * enough; otherwise it returns null with status STALE, ERROR_LOADING or NOT_FOUND, or still
     * LOADING when the loader was cancelled. The loader goes into the field first so a cancel can
     * reach it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        task = new Playlist.PlaylistLoader();
        Playlist pl = null;
        if(task == null)
            return null;

        //check if cached playlist is outdated
        try {
            // The clock is read before loading, so the time the load takes is not counted in the
            // age.
            long currentTime = System.currentTimeMillis();
            task.load(Audioplayer_1577815561_c285d5597a_a8b02fb0dc_PlaylistManager.this, filename);
            if (!task.isCancelled() && !task.hasFailed()) {
                long age = (currentTime - task.timestamp);
                // Example: with the one-day limit of 86400000 and a timestamp 90000000 ms old, age
                // exceeds the limit and the result is STALE; a timestamp later than now gives a
                // negative age and is also STALE.
                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    pl = task.getPlaylist(Audioplayer_1577815561_c285d5597a_a8b02fb0dc_PlaylistManager.this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears only about fresh loads, not stale or failed ones.
                    AudioService.onPlaylistLoaded(pl);
                }
            } else if (task.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return pl;
    }
    
    /**
     * Rejects a null playlist and a null or empty filename with ERROR_SAVING. Otherwise a new
     * loader wrapping the playlist replaces the task field, so later cancels and onDestroy act on
     * it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            task = new Playlist.PlaylistLoader(playlist);
            if(task != null) {
                try {
                    task.save(Audioplayer_1577815561_c285d5597a_a8b02fb0dc_PlaylistManager.this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendSavedBroadcast(filename);
                    
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    sendErrorBroadcast(filename, null);
                }
            }
        }
    }
    
    /**
     * Matches the start of every ACTION_ and BROADCAST_ constant, so receivers can build or match
     * those action names from it; the EXTRA_ keys use a shorter prefix.
     */
    public static String getActionPrefix() {
        return "com.ixlerel.dev5820.app63127.Audioplayer_1577815561_c285d5597a_a8b02fb0dc.PlaylistManager."; //$NON-NLS-1$
    }
    
    /**
     * commit writes synchronously, so once this returns, a getStatus call from another component
     * sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(PREF_STATUS, newStatus);
    }
    
    private void saveStatus(String prefName, PlaylistStatus value) {
        SharedPreferences pref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(pref != null) {
            SharedPreferences.Editor prefEditor = pref.edit();
            if(prefEditor != null) {
                prefEditor.putString(prefName, value.name());
                prefEditor.commit();
            }
        }
    }
    
    /**
     * Gives UNKNOWN when no status was ever stored; a stored name that matches no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(pref != null && pref.contains(PREF_STATUS))
            status = PlaylistStatus.valueOf(pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }
    
    static boolean isExpanding(ContextWrapper c) {
        boolean expanding = getStatus(c) == PlaylistStatus.EXPANDING;
        return expanding;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        boolean loadingOrExpanding = status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
        return loadingOrExpanding;
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        boolean savingOrExpanding = status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
        return savingOrExpanding;
    }

    /**
     * The max age of 0 turns off the staleness check, so a load started from this intent accepts a
     * cached file of any age.
     */
    static Intent createLoadIntent (Context c, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, c, Audioplayer_1577815561_c285d5597a_a8b02fb0dc_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    private void sendSavedBroadcast(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * EXTRA_STATUS comes from the current field, so the caller sets the status first; a null
     * filename or id is left out rather than put as null.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        if(playlistId != null)
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(errorIntent);
    }

}
