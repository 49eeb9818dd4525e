/*
 * An IntentService that loads, expands and saves playlists on its worker thread. It reports each
 * result as a local broadcast and records progress as a PlaylistStatus kept both in a field and in
 * SharedPreferences. onHandleIntent dispatches on the action: LOAD reads a file through a
 * Serializer and checks its age, EXPAND rebuilds the current playlist with tracks from resource
 * arrays and can then save it, and SAVE writes the current playlist. The current playlist lives in
 * a static field that the broadcast methods update. A cancel is handled on the main thread in
 * onStartCommand, which flags the volatile loader and builder that the worker checks after each
 * step.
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

public class Audioplayer_1577832131_caf2938891_447e7e3f13_PlaylistManager extends IntentService {

    /**
     * TAG is both the SharedPreferences file name and, through getActionPrefix, the prefix of
     * every action string.
     */
    private static final String TAG = "com.ixlerel.dev5820.app63127.Audioplayer_1577832131_caf2938891_447e7e3f13.PlaylistManager";

    /**
     * Static, so it is shared by every instance and by callers of the static accessors. It is null
     * until setCurrentPlaylist runs, which the loaded and expanded broadcasts do.
     */
    private static Playlist currentPlaylist = null;

    /**
     * These three are volatile because the worker thread writes them in onHandleIntent while the
     * main thread reads them in onStartCommand and onDestroy.
     */
    private volatile Playlist.Builder builder = null;
    private volatile Playlist.Serializer loader = null;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private android.support.v4.content.LocalBroadcastManager broadcaster = null;

    /**
     * Nothing in this class clears the flag, so once a cancel arrives, any LOAD or EXPAND that
     * this instance handles afterwards reports as cancelled.
     */
    private volatile boolean cancelled = false;


    public Audioplayer_1577832131_caf2938891_447e7e3f13_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1577832131_caf2938891_447e7e3f13_PlaylistManager");
    }

    static void setCurrentPlaylist (Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * For example, ACTION_LOAD becomes TAG followed by ".action.LOAD".
     */
    public static String getActionPrefix() {
        return TAG+".";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast methods use broadcaster without a null check, so they rely on onCreate
        // having run first.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // a playlist that is being saved is not cancelled
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isReading() || loader.isWriting()) {
                loader.state = Playlist.Serializer.State.CANCELLED;
            }
        }

        // The builder is cancelled only while it is still adding tracks or building; a finished
        // builder is left alone.
        if (builder != null && (builder.isAddingTracks() || builder.isBuilding())) {
            builder.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.Serializer.State.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                // onDestroy runs after this and repeats the cancellation checks.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    public static final String ACTION_LOAD = getActionPrefix()+"action.LOAD";
    public static final String ACTION_EXPAND = getActionPrefix()+"action.EXPAND";
    public static final String ACTION_SAVE = getActionPrefix()+"action.SAVE";
    public static final String ACTION_CANCEL = getActionPrefix()+"action.CANCEL";


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, the default of 86400000 ms (24 hours) applies;
                // createLoadIntent passes 0 instead, which turns the age check off.
                final long maxAgeMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A missing or empty filename is reported as ERROR_LOADING without reading
                // anything; a null filename is simply left out of the error broadcast.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisec);
                    // Cancellation is checked only after loadPlaylist returns, because the main
                    // thread can set these flags during the read. A cancelled load reports
                    // CANCELLED_LOADING even if a playlist was read.
                    if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(playlist, filename);
                        } else {
                            // status set in loadPlaylist method
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Stays null when there is no current playlist, so the error broadcast at the end
                // then carries no playlist id.
                String playlistId = null;

                Playlist pPlaylist = Audioplayer_1577832131_caf2938891_447e7e3f13_PlaylistManager.getCurrentPlaylist();

                if (pPlaylist != null) {
                    playlistId = pPlaylist.id;
                    // Each resource id defaults to 0 when its extra is missing.
                    int urlFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A save needs the flag to be set and the filename to be non-empty. A null
                    // filename still passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist newPlaylist = null;

                    // Checked before any building starts, so a cancel received earlier skips the
                    // work entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pPlaylist.id);
                        return;
                    } else {
                        if (pPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // Stored in the field rather than a local so that onStartCommand
                                // and onDestroy can cancel it while tracks are being added.
                                builder = new Playlist.Builder(pPlaylist.id, pPlaylist.title);
                                if (builder != null) {
                                    String[] urlFiles = resources.getStringArray(urlFilesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    Playlist.Builder playlistBuilder = builder;
                                    // The new playlist keeps the current one's id, title and
                                    // metadata, and tracks are added from the four string arrays.
                                    playlistBuilder.description = pPlaylist.description;
                                    playlistBuilder.author = pPlaylist.author;
                                    playlistBuilder.imageUrl = pPlaylist.imageUrl;
                                    playlistBuilder.category = pPlaylist.category;
                                    newPlaylist = playlistBuilder.addTracks(urlFiles, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // A cancel during addTracks or build marks the builder cancelled, and that
                    // outcome takes precedence over any playlist it returned.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (newPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // Called with the expanded playlist, while the broadcast
                            // carries both the old and the new playlist.
                            AudioService.onPlaylistExpanded(newPlaylist);
                            // The broadcast makes the expanded playlist current and carries only
                            // its id.
                            broadcastPlaylistExpanded(pPlaylist, newPlaylist);
                            if (saveAfterExpanding) {
                                // Runs on the same worker thread after the broadcast, so the
                                // status moves on from EXPANDED to SAVING and then to SAVED or
                                // ERROR_SAVING.
                                savePlaylist(newPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current; if there is none, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(Audioplayer_1577832131_caf2938891_447e7e3f13_PlaylistManager.getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    /**
     * Returns a playlist only when the read succeeds and passes the age check, and otherwise
     * returns null. The status is then NOT_FOUND, STALE or ERROR_LOADING, or it stays LOADING
     * after a cancel. The loader is stored in the field so that a cancel can reach it during the
     * read.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisec) {
        Playlist playlist = null;

        loader = new Playlist.Serializer();

        if (loader != null) {
            try {
                // The time is taken before reading, so the time spent reading does not count
                // toward the playlist's age.
                final long now = System.currentTimeMillis();

                loader.read(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    // cancelled or failed: no playlist is returned
                    if (!loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    final long playlistAge = now - loader.timestamp;

                    // A maxAge of 0 or less disables the check. With maxAge 86400000 and a
                    // timestamp 90000000 ms old, the age exceeds the limit and the status is
                    // STALE. A timestamp in the future gives a negative age, which is also treated
                    // as STALE.
                    if (maxAgeMillisec > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisec)) { // older than the allowed maximum age
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told before onHandleIntent checks for cancellation and
                        // broadcasts the result.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean filenameValid = filename != null && !"".equals(filename);

        if (playlist != null && filenameValid) {
            setStatus(PlaylistStatus.SAVING);

            // This replaces any earlier loader. onDestroy leaves a loader alone while the status
            // is SAVING.
            loader = new Playlist.Serializer(playlist);
            if (loader != null) {
                try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field supplies the status extra of the broadcasts; the preference lets other components
     * read the status through readStatus.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        saveStatusPref(PREF_STATUS, value);
    }

    // playlist manager preferences
    static final String PREF_STATUS = "STATUS";

    private void saveStatusPref(final String key, final PlaylistStatus value) {
        final SharedPreferences publicSharedPreferences = this.getSharedPreferences(TAG, Context.MODE_PRIVATE);

        if (publicSharedPreferences != null) {
            final SharedPreferences.Editor editor = publicSharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the new status is stored before the broadcast
                // that follows.
                editor.commit();
            }
        }
    }
    /**
     * Returns UNKNOWN when no status has been stored. Otherwise it maps the stored name back with
     * valueOf, which throws IllegalArgumentException if the name matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        final SharedPreferences publicSharedPreferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        if (publicSharedPreferences != null && publicSharedPreferences.contains(PREF_STATUS)) {
            result = PlaylistStatus.valueOf(publicSharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * This and the next two helpers read the persisted status, so they reflect the last status any
     * instance stored, not this object's field.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    static final String EXTRA_FILENAME = "com.ixlerel.dev5820.app63127.PlaylistManager.extra.FILENAME";

    static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev5820.app63127.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev5820.app63127.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev5820.app63127.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev5820.app63127.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev5820.app63127.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev5820.app63127.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * A max age of 0 makes loadPlaylist accept a saved playlist of any age.
     */
    static Intent createLoadIntent(final Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Audioplayer_1577832131_caf2938891_447e7e3f13_PlaylistManager.class);

        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0); // no maximum age

        return result;
    }

    static final String ACTION_BROADCAST_PLAYLIST_LOADED = getActionPrefix()+"broadcast.PLAYLIST_LOADED";
    static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev5820.app63127.PlaylistManager.extra.PLAYLIST_ID";

    static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED";

    static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = getActionPrefix()+"broadcast.PLAYLIST_EXPANDED";

    static final String ACTION_BROADCAST_PLAYLIST_SAVED = getActionPrefix()+"broadcast.PLAYLIST_SAVED";

    static final String ACTION_BROADCAST_ERROR = getActionPrefix()+"broadcast.ERROR";
    static final String EXTRA_STATUS = "com.ixlerel.dev5820.app63127.PlaylistManager.extra.STATUS";

    /**
     * Sets the current playlist before sending, so a receiver that calls getCurrentPlaylist gets
     * the new one. The intent carries the filename and the playlist id.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, final String filename) {
        if (playlist != null) {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            Audioplayer_1577832131_caf2938891_447e7e3f13_PlaylistManager.setCurrentPlaylist(playlist);
            loadedIntent.putExtra(Audioplayer_1577832131_caf2938891_447e7e3f13_PlaylistManager.EXTRA_FILENAME, filename);
            loadedIntent.putExtra(Audioplayer_1577832131_caf2938891_447e7e3f13_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(loadedIntent);
        }
    }

    private void broadcastPlaylistNotLoaded(final String filename) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell NOT_FOUND, STALE and ERROR_LOADING apart.
        loadedIntent.putExtra(Audioplayer_1577832131_caf2938891_447e7e3f13_PlaylistManager.EXTRA_STATUS, status.name());
        loadedIntent.putExtra(Audioplayer_1577832131_caf2938891_447e7e3f13_PlaylistManager.EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(loadedIntent);
    }

    private void broadcastPlaylistExpanded(final Playlist playlist, final Playlist expandedPlaylist) {
        if (expandedPlaylist != null) {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces the current one before receivers are notified.
            Audioplayer_1577832131_caf2938891_447e7e3f13_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
            loadedIntent.putExtra(Audioplayer_1577832131_caf2938891_447e7e3f13_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            broadcaster.sendBroadcast(loadedIntent);
        }
    }

    private void broadcastSaved(final String filename) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra(Audioplayer_1577832131_caf2938891_447e7e3f13_PlaylistManager.EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(loadedIntent);
    }

    /**
     * The status extra is always set; the filename and playlist id are added only when they are
     * non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction(ACTION_BROADCAST_ERROR);
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra(Audioplayer_1577832131_caf2938891_447e7e3f13_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            loadedIntent.putExtra(Audioplayer_1577832131_caf2938891_447e7e3f13_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            loadedIntent.putExtra(Audioplayer_1577832131_caf2938891_447e7e3f13_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(loadedIntent);
    }
}
