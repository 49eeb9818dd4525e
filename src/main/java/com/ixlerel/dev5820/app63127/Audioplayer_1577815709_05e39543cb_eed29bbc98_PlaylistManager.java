/*
 * Runs playlist load, expand and save requests one at a time on a background worker, chosen by the
 * intent action, and reports each outcome as a local broadcast. Load reads a stored playlist and
 * rejects it when it is older than a maximum age. Expand rebuilds the current playlist from four
 * string-array resources and can then save it, and save writes the current playlist to a file. The
 * static current playlist links the steps: load and expand replace it, while expand and save read
 * it. Each step records its progress in a status field that is mirrored to shared preferences, so
 * other components can query it through the static readers. A cancel request is acted on at once
 * from the start-command path rather than waiting in the worker queue.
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

public class Audioplayer_1577815709_05e39543cb_eed29bbc98_PlaylistManager extends IntentService {

    private static final String ACTION_BASE = "com.ixlerel.dev5820.app63127.Audioplayer_1577815709_05e39543cb_eed29bbc98.PlaylistManager";
    public static final String ACTION_LOAD = ACTION_BASE + ".action.LOAD";
    private static final String ACTION_EXPAND = ACTION_BASE + ".action.EXPAND";
    private static final String ACTION_SAVE = ACTION_BASE + ".action.SAVE";
    private static final String ACTION_CANCEL = ACTION_BASE + ".action.CANCEL";

    private static final String BROADCAST_BASE = ACTION_BASE + ".broadcast";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + ".PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + ".PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + ".PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + ".PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_BASE + ".ERROR";

    public static final String EXTRA_FILENAME = "com.ixlerel.dev5820.app63127.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev5820.app63127.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev5820.app63127.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev5820.app63127.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev5820.app63127.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Age limit for a loaded playlist; zero or a negative value turns the age check off (see
     * loadPlaylist).
     */
    public static final String EXTRA_MAX_AGE_IN_MILLISECS = "com.ixlerel.dev5820.app63127.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev5820.app63127.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev5820.app63127.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.ixlerel.dev5820.app63127.PlaylistManager.extra.STATUS";

    /**
     * Loader of the load or save in progress. It is volatile because the cancel paths in
     * onStartCommand and onDestroy run on the main thread, while onHandleIntent runs on the worker
     * thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile;

    /**
     * Expander of the running expand step, which the same main-thread paths cancel.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set by a cancel request. Load and expand check it after their blocking work and report a
     * CANCELLED_* status instead of a result.
     */
    private volatile boolean cancelled;

    /**
     * Last status passed to setStatus, starting as UNKNOWN. This is the status named in error and
     * not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Playlist shared by all steps and by package classes: load and expand replace it, and expand
     * and save read it. Because it is static, it outlives a single service instance.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

	public Audioplayer_1577815709_05e39543cb_eed29bbc98_PlaylistManager() {
		super("Audioplayer_1577815709_05e39543cb_eed29bbc98_PlaylistManager");
	}

    @Override
    public void onCreate() {
        super.onCreate();

        // Must exist before any intent is handled, since every broadcast sent by this service goes
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        return;
    }

    @Override
    public void onDestroy() {

        // Unless the status says a save is under way, a loader that is loading or saving is marked
        // cancelled. The expander is cancelled whenever it is expanding or building.
        if (status != PlaylistStatus.SAVING) {
            if ((null != playlistFile) && (playlistFile.isLoading() || playlistFile.isSaving())) {
                playlistFile.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }

        if ((null != expander) && (expander.isExpanding() || expander.isBuilding())) {
            expander.cancel();
        }

        super.onDestroy();

        return;
    }

    /**
     * Runs on the main thread as each intent arrives, before the intent is queued for the worker.
     * A cancel therefore takes effect immediately: it flags the service, cancels the running
     * loader and expander, and asks the service to stop, instead of waiting behind the job it is
     * meant to stop. Every intent, including a cancel, is still passed to super, which queues it
     * for onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	
    	String action;
        
        if (null != intent) {
        	action = intent.getAction();
        } else {
        	action = null;
        }
        
        if (ACTION_CANCEL.equals(action)
	       ) {

        	cancelled = true;
        	
            if (null != playlistFile) {
                playlistFile.state = Playlist.PlaylistLoader.State.CANCELLED;
            }

            if (null != expander) {
                expander.cancel();
            }

            stopSelf();

        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs on the worker thread, one intent at a time. The load, expand and save branches each set
     * a status first, then end by broadcasting how the step turned out.
     */
    @Override
	protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        boolean isExpanded = false;
        boolean doSave = false;
        String filename = null;
        String playlistId = null;
		String action;
		
		if (null == intent) {
			return;
		}
		
        action = intent.getAction();
        
        if (ACTION_LOAD.equals(action)
   		) {

            setStatus(PlaylistStatus.LOADING);

            filename = intent.getStringExtra(EXTRA_FILENAME);
            // When the intent carries no age, this defaults to one day: 1000*60*60*24 = 86,400,000
            // ms. createLoadIntent always passes 0, which disables the check.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_IN_MILLISECS,
                    1000 * 60 * 60 * 24);

            // A missing or empty name fails at once with ERROR_LOADING. playlistId is still null
            // here, so the error broadcast carries the status and, for an empty name, that name.
            if ((null == filename) || ("".equals(filename))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, playlistId);
                return;
            }

            playlist = loadPlaylist(filename, maxAge);

            // A cancel that arrived while the loader ran wins over any result, so a loaded
            // playlist is dropped and not made current.
            if (cancelled ||
                 ((null != playlistFile) && playlistFile.isCancelled()) ||
                 ((null != expander) && expander.isCancelled())
               ) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, playlistId);
                return;
            }

			if (null != playlist) {
				if (null != playlist) {

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Stored before sending, so a receiver that calls getCurrentPlaylist sees the
                    // playlist named in the broadcast.
                    setCurrentPlaylist(playlist);

                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                            playlist.id
                    );

                    broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else {

                // The status extra tells receivers why nothing was loaded, for example STALE or
                // NOT_FOUND as set by loadPlaylist.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent
                        .putExtra(
                                EXTRA_STATUS,
                                status.name()
                        );
                broadcastIntent
                        .putExtra(EXTRA_FILENAME,
                                filename
                        );

                broadcastManager.sendBroadcast(broadcastIntent);
            }

		} else if (ACTION_EXPAND.equals(action)
  		) {

            setStatus(PlaylistStatus.EXPANDING);

            // Expansion always starts from the current playlist. With none, there is nothing to
            // expand, and the step fails before reading any extras.
            Playlist sourcePlaylist = currentPlaylist;
            if (null != sourcePlaylist) {
                playlistId = sourcePlaylist.id;
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(filename, playlistId);
                return;
            }

            Resources res;
            String[] titles = null;
            String[] descriptions = null;
            String[] files = null;
            String[] trackTypes = null;
            // The four ids name string-array resources that are read below and passed to the
            // expander.
            int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsId = intent.getIntExtra(
                    EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesId = intent.getIntExtra(
                    EXTRA_TRACK_TYPES_RES_ID, 0);

            filename = intent.getStringExtra(EXTRA_FILENAME);

            // Saving after expansion needs the extra set to true and a filename other than the
            // empty string. A null filename passes this test, but savePlaylist then rejects it
            // with ERROR_SAVING.
            doSave = (!"".equals(filename))
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                    false);

            // A cancel that arrived before expansion begins stops the step here, before any
            // expander is created.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            } else {
                playlist = sourcePlaylist;
            }

            if (null != playlist) {

                res = getResources();
                if (null != res) {
                    // The expander is keyed by the source playlist's id and version. It is given
                    // the source's title, comment, description and default art before expand and
                    // build run.
                    expander = new Playlist.PlaylistExpander(
                            playlist.id,
                            playlist.version
                    );
                    if (null != expander) {
                        files = res.getStringArray(filesId);
                        titles = res.getStringArray(titlesId);
                        descriptions = res.getStringArray(descriptionsId);
                        trackTypes = res.getStringArray(trackTypesId);

                        expander.title = playlist.title;
                        expander.comment = playlist.comment;
                        expander.description = playlist.description;
                        expander.defaultArt = playlist.defaultArt;

                        playlist = expander.expand(files,
                                titles,
                                descriptions,
                                trackTypes
                        ).build();
                        isExpanded = true;
                    } else {
                        playlist = null;
                    }
                } else {
                    playlist = null;
                }
            }

            // A cancel from onStartCommand or onDestroy during expansion discards the built
            // playlist, so it never becomes current and is never saved.
            if ((null != expander) && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            // Order on success: AudioService is told first, then the playlist becomes current and
            // EXPANDED is broadcast with its id. Only after that does the optional save run, which
            // reports separately as SAVED or as an error.
            if (isExpanded && (playlist != null)) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is notified with the expanded playlist.
                AudioService.onPlaylistExpanded(playlist);

                if (null != playlist) {

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    setCurrentPlaylist(playlist);

                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                            playlist.id
                    );

                    broadcastManager.sendBroadcast(broadcastIntent);
                }

                if (doSave)
                    savePlaylist(playlist, filename);
            } else {
                // Reached when resources were unavailable or the expander produced no playlist.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }

        } else if (ACTION_SAVE.equals(action)
  		) {
            // Saves whatever playlist is current; savePlaylist reports an error if there is none.
            setStatus(PlaylistStatus.SAVING);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            playlist = currentPlaylist;
            savePlaylist(playlist, filename);

        } else if (ACTION_CANCEL.equals(action)
  		) {
            // cancelling is handled in onStartCommand
        }
	}
    
    /**
     * Returns the playlist only when the loader finished without being cancelled or failing and
     * the file is fresh enough; otherwise it returns null and leaves the reason in status. The new
     * loader is stored in playlistFile before load is called, so a cancel request can reach it
     * while load blocks.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        long playlistAge;
        
        playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
        
        if (null != playlistFile) {
	        try {
	        	// Taken before load, so the time spent loading does not count toward the
	        	// playlist's age.
	        	long now = System.currentTimeMillis();
	        	
	        	playlistFile.load(this, filename);
	            if (!playlistFile.isCancelled() &&
	                    !playlistFile.hasFailed()) {
	
	                // Example: with maxAge 86,400,000, a timestamp 90,000,000 ms before now gives
	                // STALE and a null result. A timestamp after now gives a negative age, which
	                // is also STALE. With maxAge 0, any age is accepted.
	                playlistAge = now - playlistFile.timestamp;
	                if ((maxAge > 0) &&
	                        (playlistAge < 0 || playlistAge > maxAge)) {
	                    setStatus(PlaylistStatus.STALE);
	                } else {
	                    playlist = playlistFile.getPlaylist(this);
	                    setStatus(PlaylistStatus.FRESH);
	                    AudioService.onPlaylistLoaded(playlist);
	                }
	            } else if (playlistFile.hasFailed()) {
	                setStatus(PlaylistStatus.ERROR_LOADING);
	            }
	
	        } catch (FileNotFoundException e) {

	            // A missing file is reported as NOT_FOUND rather than as a general load error.
	            setStatus(PlaylistStatus.NOT_FOUND);
	        
	        } catch (IOException e) {
	            e.printStackTrace();

	            setStatus(PlaylistStatus.ERROR_LOADING);
	        }
        }

        return playlist;
    }
    
    /**
     * Saves only when there is a playlist and a non-empty filename. On success it broadcasts SAVED
     * and returns early. A missing argument or an IOException falls through to ERROR_SAVING and an
     * error broadcast that names the file but no playlist.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if ((null != playlist) && (null != filename) && (!"".equals(filename))) {
	    	setStatus(PlaylistStatus.SAVING);
	        // The save loader replaces playlistFile so a cancel can reach it, although onDestroy
	        // leaves it alone while the status is SAVING.
	        playlistFile = new Playlist.PlaylistLoader(playlist);
	    	if (null == playlistFile) {
	    		return;
	    	}
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
    	}
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Each status change is kept in memory for this instance's broadcasts and also written to
     * preferences for readStatus callers.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        writeStatus("STATUS", playlistStatus);
    }

    private void writeStatus(String key, PlaylistStatus playlistStatus) {

        SharedPreferences preferences = getSharedPreferences(
                "com.ixlerel.dev5820.app63127.Audioplayer_1577815709_05e39543cb_eed29bbc98.PlaylistManager",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor;
        if (null != preferences) {
            editor = preferences.edit();
            if (null != editor) {
                editor.putString(key, playlistStatus.name());
                // commit writes synchronously, so the stored status is up to date before the
                // worker goes on to broadcast.
                editor.commit();
            }
        }
    }

    /**
     * Reads the status that writeStatus stored under the same preferences file name, for any
     * context, and returns UNKNOWN when no status was ever stored. valueOf accepts the stored
     * string only if it is the name of a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus rval;

        String className = "com.ixlerel.dev5820.app63127.Audioplayer_1577815709_05e39543cb_eed29bbc98.PlaylistManager";
        SharedPreferences preferences = contextWrapper
                .getSharedPreferences(className,
                        Context.MODE_PRIVATE);
        String s;

        rval = PlaylistStatus.UNKNOWN;
        if ((null != preferences) && preferences.contains("STATUS")) {
            s = preferences.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name());
            rval = PlaylistStatus.valueOf(s);
        }

        return rval;
    }

    /**
     * This check and the two below read the persisted status, so they reflect the last step that
     * started or ended, even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return PlaylistStatus.EXPANDING == readStatus(contextWrapper);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus ps = readStatus(contextWrapper);

        return PlaylistStatus.LOADING == ps
                || PlaylistStatus.EXPANDING == ps;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus ps = readStatus(contextWrapper);

        return PlaylistStatus.SAVING == ps
                || PlaylistStatus.EXPANDING == ps;
    }

    /**
     * Builds an explicit load request for this service. A max age of 0 turns off the freshness
     * check, so any stored playlist is accepted whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1577815709_05e39543cb_eed29bbc98_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_IN_MILLISECS, (long) 0);

        return intent;
    }

    private void broadcastSaved(String filename) {
        Intent intent;

        intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status extra is always present, but the filename and playlist id are added only when
     * non-null, so receivers must allow either to be missing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent;

        intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (null != playlistId) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Every action and broadcast name of this service starts with this string.
     */
    public static String getActionPrefix() {
        return ACTION_BASE + ".";
    }
}
