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

/**
 * Loads/Saves playlist data from/to a file stored in the app's storage area,
 * and expands playlists using track data read from string-array resources.
 *
 * @see Playlist
 */

public class Audioplayer_1577832286_9f01ebd745_3b47891a9b_PlaylistManager extends IntentService {
    // Kept so that running work can be cancelled
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * Both worker fields are volatile because onStartCommand() runs on the main thread while
     * onHandleIntent() assigns and uses them on the worker thread.
     */
    private volatile Playlist.PlaylistExpander playlistBuilder;
    // Status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // LocalBroadcastManager
    private LocalBroadcastManager broadcastManager;

    // Prefix used for action constants and persistent constants
    private static final String actionPrefix =
            "com.ixlerel.dev5820.app63127.Audioplayer_1577832286_9f01ebd745_3b47891a9b.PlaylistManager.";
    // Name of the shared preferences holding the persisted status
    private static final String prefsName =
            "com.ixlerel.dev5820.app63127.Audioplayer_1577832286_9f01ebd745_3b47891a9b.PlaylistManager";
    // Action to cancel the current task
    private static final String actionCancel = actionPrefix + "action.CANCEL";
    // Action to load playlist
    private static final String actionLoad = actionPrefix + "action.LOAD";
    // Action to expand playlist
    private static final String actionExpand = actionPrefix + "action.EXPAND";
    // Action to save playlist
    private static final String actionSave = actionPrefix + "action.SAVE";
    // Broadcasts
    private static final String broadcastPrefix = actionPrefix + "broadcast.";
    /**
     * All broadcasts go through LocalBroadcastManager, so only receivers in this process see them,
     * and each carries CATEGORY_DEFAULT.
     */
    private static final String broadcastPlaylistLoaded = broadcastPrefix + "PLAYLIST_LOADED";
    private static final String broadcastPlaylistNotLoaded = broadcastPrefix + "PLAYLIST_NOT_LOADED";
    private static final String broadcastPlaylistSaved = broadcastPrefix + "PLAYLIST_SAVED";
    private static final String broadcastPlaylistExpanded = broadcastPrefix + "PLAYLIST_EXPANDED";
    private static final String broadcastError = broadcastPrefix + "ERROR";
    // Cancelled
    private volatile boolean cancelled;
    // Extra used in intent
    private static final String extraPrefix = "com.ixlerel.dev5820.app63127.PlaylistManager.extra.";
    /**
     * Shared by load, expand and save. A null or empty value makes load and save report an error.
     */
    public static final String extraFilename = extraPrefix + "FILENAME";
    // Maximum age of the playlist file; older files are reported as stale.
    public final static String extraMaxAgeMillisecs = extraPrefix + "MAX_AGE_MILLISECS";
    // App specific expanding extra information.
    public final static String extraFilesResId = extraPrefix + "FILES_RES_ID"; // Resource id for array of file names
    /**
     * The four resource ids default to 0 when absent, and getStringArray(0) throws
     * Resources.NotFoundException on the worker thread.
     */
    public final static String extraTitlesResId = extraPrefix + "TITLES_RES_ID"; // Resource id for array of file title
    public final static String extraDescriptionsResId = extraPrefix + "DESCRIPTIONS_RES_ID"; // Resource id for array of descriptions
    public final static String extraTrackTypesResId = extraPrefix + "TRACK_TYPES_RES_ID"; // Resource id for array of track types
    // Whether to save the expanded playlist - stores the playlist into the playlist filename.
    public final static String extraSaveAfterExpanding = extraPrefix + "SAVE_AFTER_EXPANDING";
    /**
     * Put on loaded and expanded broadcasts, and on error broadcasts when an id is known.
     */
    public final static String extraPlaylistId = extraPrefix + "PLAYLIST_ID";
    /**
     * Holds status.name() at the moment the broadcast is sent, so receivers can tell NOT_FOUND,
     * STALE or the error kind apart.
     */
    public final static String extraPlaylistStatus = extraPrefix + "STATUS";

    // The most recently loaded or expanded playlist.
    private static Playlist currentPlaylist;

    /**
     * Set the current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Static and unsynchronized, so it outlives the service instance and is shared by
        // everything in the process.
        currentPlaylist = playlist;
    }

    /**
     * Get the current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Register the broadcast manager.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * If a task is running, try to tell it to stop doing its task.
     */
    @Override
    public void onDestroy() {
        // Cancel loading if still loading
        if (status != PlaylistStatus.SAVING &&
                playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending())) {
            // While saving, playlistStore holds the save task, so marking it cancelled here could
            // abort a write in progress.
            playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED; // Special state interpreted by PlaylistLoader
        }
        // Cancel expanding if still expanding
        if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    /**
     * Cancel any work currently running in the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so CANCEL takes effect at once
        // instead of waiting behind the queued work.
        if (intent != null) {
            final String action = intent.getAction();
            if (actionCancel.equals(action)) {
                // Cancel any work
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED; // Special state interpreted by PlaylistLoader
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                // The CANCEL intent is still handed to super, so it is also queued and later
                // ignored in onHandleIntent().
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Performs load, expand and save requests on the service's worker thread.
     * Cancellation is requested through onStartCommand().
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService runs intents one at a time on a single worker thread, so load, expand and
        // save never overlap.
        if (intent != null) {
            final String action = intent.getAction();
            if (actionLoad.equals(action)) {
                // Load playlist action.
                // Parameters:
                // filename - name of file to load
                // maxAgeMillisecs - if 0 or less, the file's age is ignored;
                // if > 0, a file older than maxAgeMillisecs is reported as stale
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(extraFilename);
                // Defaults to one day
                long maxAgeMillisecs = intent.getLongExtra(extraMaxAgeMillisecs, 86400000L);
                // With no file name the load fails straight away with ERROR_LOADING, and nothing
                // is read.
                if (filename != null && !"".equals(filename)) {
                    // The returned playlist is null on NOT_FOUND, STALE, load failure or
                    // cancellation. setStatus has already recorded which one.
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Broadcast back the cancellation
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
                            (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // A cancelled load sends an ERROR broadcast carrying CANCELLED_LOADING,
                        // not the NOT_LOADED broadcast.
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(broadcastPlaylistNotLoaded);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is one of NOT_FOUND, STALE or ERROR_LOADING,
                        // depending on where loadPlaylist stopped.
                        broadcastIntent.putExtra(extraPlaylistStatus, status.name());
                        broadcastIntent.putExtra(extraFilename, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        if (playlist != null) {
                            // Broadcast back the playlist
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(broadcastPlaylistLoaded);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // A later EXPAND intent reads from this field, so a load must finish
                            // before an expand can run.
                            currentPlaylist = playlist; // playlist was loaded but not expanded
                            broadcastIntent.putExtra(extraFilename, filename);
                            broadcastIntent.putExtra(extraPlaylistId, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    // No file name given
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (actionExpand.equals(action)) {
                // Expand playlist action.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist;
                // The playlist is read once, so a load that finishes later cannot swap the input
                // partway through an expand.
                Playlist unexpandedPlaylist = currentPlaylist;
                String playlistId = (unexpandedPlaylist != null ? unexpandedPlaylist.id : null);
                if (unexpandedPlaylist != null) {
                    // Mandatory intent extras:
                    int filesResId = intent.getIntExtra(extraFilesResId, 0); // Mandatory
                    int titlesResId = intent.getIntExtra(extraTitlesResId, 0); // Mandatory
                    int descriptionsResId = intent.getIntExtra(extraDescriptionsResId, 0); // Mandatory
                    int trackTypesResId = intent.getIntExtra(extraTrackTypesResId, 0); // Mandatory
                    // Optional intent extras:
                    String filename = intent.getStringExtra(extraFilename);
                    // A null filename passes this check. savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) &&
                            intent.getBooleanExtra(extraSaveAfterExpanding, false));
                    // cancelled is never reset, so after one CANCEL every later expand on this
                    // instance fails this way.
                    if (cancelled) {
                        // Task was cancelled, don't notify UI of success.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    } else if (unexpandedPlaylist == null) {
                        playlist = null;
                    } else {
                        // Expand the unexpanded playlist
                        Resources resources = getResources();
                        if (resources != null) {
                            // Type, flavour, baseUrl and options are copied from the loaded
                            // playlist before expand() adds the tracks.
                            playlistBuilder = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
                            if (playlistBuilder != null) {
                                // Read the track data from string-array resources.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Expand the playlist.
                                playlistBuilder.type = unexpandedPlaylist.type;
                                playlistBuilder.flavour = unexpandedPlaylist.flavour;
                                playlistBuilder.baseUrl = unexpandedPlaylist.baseUrl;
                                playlistBuilder.options = unexpandedPlaylist.options;
                                playlist = playlistBuilder
                                        .expand(files, titles, descriptions, trackTypes)
                                        .build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }
                    // Checked after expand() returns, because cancel() from onDestroy or
                    // onStartCommand can stop the expand partway.
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            // Broadcast back the playlist
                            setStatus(PlaylistStatus.EXPANDED);
                            // The audio service is passed the expanded playlist, as is
                            // currentPlaylist below.
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(broadcastPlaylistExpanded);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // This runs before sendBroadcast, so receivers that read
                                // getCurrentPlaylist() see the expanded playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(extraPlaylistId, playlist.id);
                                // The UI reads the expanded playlist from currentPlaylist
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            if (saveAfterExpanding) {
                                // The save runs after the EXPANDED broadcast, so a save failure
                                // later overwrites the status with ERROR_SAVING.
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // No current playlist to expand. Report error.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // No playlist id is available, so the broadcast carries only the status.
                    broadcastError(null, null);
                }
            } else if (actionSave.equals(action)) {
                // Save playlist action.
                // Parameters:
                // filename - name of file to save to
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(extraFilename);
                Playlist playlist = currentPlaylist;
                // The playlist may be loaded or expanded, whichever was stored last. A null
                // playlist is reported as ERROR_SAVING.
                savePlaylist(playlist, filename);
            } else if (actionCancel.equals(action)) {
                // Ignore this action. onStartCommand() already
                // took care of cancelling the intent and turning off
                // the service.
            }
        }
    }

    /**
     * Attempt to load the playlist from the app's storage area.
     *
     * @param filename   - name of the playlist file
     * @param maxFileAge - if 0 or less, the file's age is ignored;
     *                   if > 0, a file older than maxFileAge is reported as stale
     * @return - a Playlist object, or null
     */
    private Playlist loadPlaylist(String filename, long maxFileAge) {
        // Stored in the field so onDestroy and CANCEL can reach the task that is running.
        playlistStore = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (playlistStore != null) {
            try {

                // The time is taken before loading, so slow file reads do not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();

                // Load the playlist file.
                playlistStore.load(this, filename);

                if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
                    // Loading failed or was cancelled.
                    if (!playlistStore.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Check age
                    long creationDate = playlistStore.timestamp;
                    // Example: with now 100000, timestamp 40000 and maxFileAge 86400000, age is
                    // 60000, so the file is fresh. A timestamp in the future gives a negative age
                    // and counts as stale.
                    long age = now - creationDate;

                    // Has the playlist aged out?
                    if (maxFileAge <= 0 || (age >= 0 && age <= maxFileAge)) {
                        // We don't care about its age OR
                        // It's younger than the max 'old'.
                        playlist = playlistStore.createPlaylist(this);

                        // Let the rest of the service know we got a playlist
                        setStatus(PlaylistStatus.FRESH);

                        // Hand the loaded (not yet expanded) playlist to the audio service
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // Out of date
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fof) {
                // Didn't find the file.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // FileNotFoundException is caught first, since it is a subclass of IOException and
                // gets its own NOT_FOUND status.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Save a playlist to the given filename.
     *
     * @param playlist - the playlist to save
     * @param filename - name of the file to save to
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or an empty or null filename goes straight to the error broadcast below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the load task in playlistStore. onDestroy skips cancelling it while status
            // is SAVING.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Broadcast back the failure
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    // ------------------------------- State preservation code -----------------------
    // The status is persisted in SharedPreferences so that it can be queried
    // through the static helpers below.

    /**
     * Set the status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Every status change is written synchronously, so static readers in other components see
        // it straight away.
        persistStatus("STATUS", status);
    }

    /**
     * Persist the value for a key
     *
     * @param key   - the preference key
     * @param state - the status to store
     */
    private void persistStatus(String key, PlaylistStatus state) {
        android.content.SharedPreferences prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, state.name());
                // commit() blocks the worker thread until the write finishes, and its result is
                // ignored.
                editor.commit();
            }
        }
    }

    /**
     * Reads the persisted value, so it can be called without a service instance. It returns
     * UNKNOWN if nothing was ever saved.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String s = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored name matches no constant.
            status = PlaylistStatus.valueOf(s);
        }

        return status;
    }

    /**
     * The value can be out of date if the process died during an expand, because no code here
     * resets the status on restart.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus s = getStatus(contextWrapper);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus s = getStatus(contextWrapper);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    /**
     * Construct an Intent that can be used to start loading a playlist,
     * ignoring the age of the file.
     *
     * @param context  - the context to be associated with the Intent
     * @param filename - the name of the playlist file
     * @return - the Intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        // An age limit of 0 turns off the staleness check, so this load never reports STALE.
        Intent intent = new Intent(actionLoad, null, context,
                Audioplayer_1577832286_9f01ebd745_3b47891a9b_PlaylistManager.class);
        intent.putExtra(extraFilename, filename);
        intent.putExtra(extraMaxAgeMillisecs, 0L);
        return intent;
    }

    // ------------------------------- Indicators that something is done -----------------------

    /**
     * Send a broadcast that a playlist was saved.
     */
    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(broadcastPlaylistSaved);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(extraFilename, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Send a broadcast that there was an error executing in your service.
     *
     * @param filename   - the name of the playlist file
     * @param playlistId - the id of the playlist
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(broadcastError);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Status comes from the field, so callers must call setStatus before this method.
        broadcastIntent.putExtra(extraPlaylistStatus, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(extraFilename, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(extraPlaylistId, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Get the prefix of all actions related to this service
     */
    public static String getActionPrefix() {
        return actionPrefix;
    }

    /**
     * IntentService needs a no-argument constructor. The string names the worker thread.
     */
    public Audioplayer_1577832286_9f01ebd745_3b47891a9b_PlaylistManager() {
        super("Audioplayer_1577832286_9f01ebd745_3b47891a9b_PlaylistManager");
    }
}
