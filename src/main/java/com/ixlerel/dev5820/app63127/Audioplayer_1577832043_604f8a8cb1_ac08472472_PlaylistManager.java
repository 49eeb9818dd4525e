/*
 * Runs playlist loading, expanding and saving as queued work on the IntentService background
 * thread, one intent at a time. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so the static status helpers can read it from any ContextWrapper. Outcomes go
 * out as local broadcasts carrying the filename, playlist id or status name. A successful load or
 * expand replaces the static loadedPlaylist, which later EXPAND and SAVE intents take as their
 * input. A CANCEL intent is caught in onStartCommand on the main thread, so it can flag work that
 * is already running.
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

public class Audioplayer_1577832043_604f8a8cb1_ac08472472_PlaylistManager extends IntentService {

	/**
	 * Action names and extra keys use two different prefixes, so receivers must match the exact
	 * constants below rather than rebuild the strings.
	 */
	private static final String		ACTION_PREFIX			= "com.ixlerel.dev5820.app63127.Audioplayer_1577832043_604f8a8cb1_ac08472472.PlaylistManager.";
	private static final String		EXTRA_PREFIX			= "com.ixlerel.dev5820.app63127.PlaylistManager.";
	private static final String		PREF_NAME				= "com.ixlerel.dev5820.app63127.Audioplayer_1577832043_604f8a8cb1_ac08472472.PlaylistManager";
	private static final String		PREF_KEY_STATUS			= "STATUS";

	// default maximum age of a loaded playlist: one day
	static final long				CACHE_MAX_AGE_MILLISECS	= 86400000L;

	private static final String		ACTION_BASE_LOAD		= ACTION_PREFIX + "action.LOAD";
	private static final String		ACTION_BASE_EXPAND		= ACTION_PREFIX + "action.EXPAND";
	private static final String		ACTION_BASE_SAVE		= ACTION_PREFIX + "action.SAVE";
	private static final String		ACTION_BASE_CANCEL		= ACTION_PREFIX + "action.CANCEL";

	private static final String		EXTRA_BASE_FILENAME					= EXTRA_PREFIX + "extra.FILENAME";
	private static final String		EXTRA_BASE_MAX_AGE_MILLISECS		= EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String		EXTRA_BASE_FILES_RES_ID				= EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String		EXTRA_BASE_TITLES_RES_ID			= EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String		EXTRA_BASE_DESCRIPTIONS_RES_ID		= EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String		EXTRA_BASE_TRACK_TYPES_RES_ID		= EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String		EXTRA_BASE_SAVE_AFTER_EXPANDING		= EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String		EXTRA_BASE_PLAYLIST_ID				= EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String		EXTRA_BASE_STATUS					= EXTRA_PREFIX + "extra.STATUS";

	private static final String		ACTION_BASE_BROADCAST_PLAYLIST_LOADED		= ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String		ACTION_BASE_BROADCAST_PLAYLIST_EXPANDED		= ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String		ACTION_BASE_BROADCAST_PLAYLIST_SAVED		= ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String		ACTION_BASE_BROADCAST_PLAYLIST_NOT_LOADED	= ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String		ACTION_BASE_BROADCAST_ERROR					= ACTION_PREFIX + "broadcast.ERROR";

	private android.support.v4.content.LocalBroadcastManager	broadcastManager;

	/**
	 * Static, so it outlives a single service instance; broadcastLoaded, broadcastExpanded and
	 * setLoadedPlaylist write it, and EXPAND and SAVE read it as their source playlist.
	 */
	private static Playlist			loadedPlaylist;
	/**
	 * The volatile fields are written on the worker thread in onHandleIntent and read on the main
	 * thread in onStartCommand and onDestroy.
	 */
	private volatile PlaylistStatus	status					= PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader	playlistFile;
	private volatile Playlist.PlaylistExpander	expander;
	/**
	 * Set only by a CANCEL intent and never cleared, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean			cancelled;

	public Audioplayer_1577832043_604f8a8cb1_ac08472472_PlaylistManager() {
		super(Audioplayer_1577832043_604f8a8cb1_ac08472472_PlaylistManager.class.getSimpleName());
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// An active load is marked cancelled, but a save running under status SAVING is left to
		// finish.
		if (status != PlaylistStatus.SAVING && playlistFile != null && 
				(playlistFile.isLoading() || playlistFile.isSaving()))
			playlistFile.state = Playlist.PlaylistLoader.State.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives, while onHandleIntent waits for
		// earlier intents to finish, so these flags reach a load or expand that is still running.
		if (intent != null && ACTION_BASE_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null)
				playlistFile.state = Playlist.PlaylistLoader.State.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		// The CANCEL intent is still queued by the superclass and reaches onHandleIntent, where it
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_BASE_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_BASE_FILENAME);
				// Example: with the default 86400000 ms, a file last modified two days earlier has
				// age 172800000, is STALE and gives a PLAYLIST_NOT_LOADED broadcast.
				long maxAgeMilliSeconds = intent.getLongExtra(
						EXTRA_BASE_MAX_AGE_MILLISECS, CACHE_MAX_AGE_MILLISECS);
				Playlist playlist = null;
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					playlist = loadPlaylist(filename, maxAgeMilliSeconds);
					// Any cancel signal wins over a result, so a playlist that was read before the
					// cancel arrived is not broadcast.
					if (cancelled || playlistFile != null && playlistFile.isCancelled() || 
							expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
						broadcastLoaded(filename, playlist);
					else 
						broadcastNotLoaded(filename);
				}
			}
			else if (ACTION_BASE_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// The static field is read once, so the whole expansion works on one playlist even
				// if another load replaces it meanwhile.
				Playlist basePlaylist = loadedPlaylist;
				if (basePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					String basePlaylistId = basePlaylist.id;
					// Each of the four ids defaults to 0 when the extra is missing and must name a
					// string-array resource for getStringArray below.
					int filesResId = intent.getIntExtra(EXTRA_BASE_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_BASE_TITLES_RES_ID, 0);
					int descrResId = intent.getIntExtra(EXTRA_BASE_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_BASE_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_BASE_FILENAME);
					// savePlaylist itself rejects a null or empty name and reports ERROR_SAVING.
					boolean saveAfterExpand = ! "".equals(filename) && intent.
							getBooleanExtra(EXTRA_BASE_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
					}
					else {
						Resources res = null;
						if (basePlaylist != null) {
							res = getResources();
							if (res != null) {
								expander = new Playlist.PlaylistExpander(
										basePlaylist.id, basePlaylist.folder);
								if (expander != null) {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descrResId);
									String[] trackTypes = res.getStringArray(typesResId);
									expander.files = basePlaylist.files;
									expander.titles = basePlaylist.titles;
									expander.descriptions = basePlaylist.descriptions;
									expander.trackTypes = basePlaylist.trackTypes;

									playlist = expander.expand(
											files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					if (cancelled) {
						// cancellation was already reported above
					}
					else if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistId);
					}
					else {
						if (playlist != null) {
							// The status becomes EXPANDED and the broadcast goes out before any
							// requested save, so receivers learn of the expansion even if the save
							// then fails.
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(playlist);
							broadcastExpanded(basePlaylistId, playlist);
							if (saveAfterExpand)
								savePlaylist(playlist, filename);
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, basePlaylistId);
						}
					}
				}
			}
			else if (ACTION_BASE_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_BASE_FILENAME);
				// Saves whatever loadedPlaylist holds at this moment; a null playlist turns into
				// ERROR_SAVING inside savePlaylist.
				savePlaylist(loadedPlaylist, filename);
			}
			else if (ACTION_BASE_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand()
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMilliSeconds) {
		// The loader is stored in the field before loading, so onStartCommand and onDestroy can
		// cancel it while it runs.
		Playlist.PlaylistLoader loader = playlistFile = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				// The time is read before the load, so a slow load does not add to the computed
				// age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// A cancelled or failed load sets no new status here, so it returns null with the
				// status still LOADING.
				if (! playlistFile.isCancelled() && ! playlistFile.isFailed()) {
					long age = now - playlistFile.lastModified;
					// A max age of 0 or less turns the age check off, and a negative age
					// (modification time later than now) counts as stale. Example: max 86400000
					// and age 3600000 read the file and set FRESH.
					if (maxAgeMilliSeconds <= 0 || 
							age >= 0 && age <= maxAgeMilliSeconds) {
						playlist = playlistFile.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
			}
			catch (FileNotFoundException e) {
				// FileNotFoundException is caught before its parent IOException, so a missing file
				// gets NOT_FOUND and not ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// A new loader wrapping the playlist replaces playlistFile, so a cancel or onDestroy
			// now acts on the save.
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile != null)
					try {
						playlistFile.save(this, filename);
						setStatus(PlaylistStatus.SAVED);
						broadcastSaved(filename);
					}
					catch (IOException e) {
						e.printStackTrace();
						setStatus(PlaylistStatus.ERROR_SAVING);
						broadcastError(filename, null);
					}
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Each status change is stored at once with a synchronous commit, so getStatus called from
		// another component sees it before the next step runs.
		saveStatus(PREF_KEY_STATUS, status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored; saveStatus writes the value as an enum name,
	 * which valueOf parses back.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_KEY_STATUS))
			status =
				PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, status.name()));
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * The max age of 0 makes loadPlaylist skip the age check, so an intent built here loads the
	 * file whatever its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_BASE_LOAD, null, context, 
				Audioplayer_1577832043_604f8a8cb1_ac08472472_PlaylistManager.class);
		intent.putExtra(EXTRA_BASE_FILENAME, filename);
		intent.putExtra(EXTRA_BASE_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private void broadcastSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_BASE_BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_BASE_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastNotLoaded(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_BASE_BROADCAST_PLAYLIST_NOT_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status name is what tells receivers whether the outcome was NOT_FOUND,
		// STALE, or a load that stopped while the status was still LOADING.
		broadcast.putExtra(EXTRA_BASE_STATUS, status.name());
		broadcast.putExtra(EXTRA_BASE_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent broadcast = new Intent();
			broadcast.setAction(ACTION_BASE_BROADCAST_PLAYLIST_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// Publishing the playlist here makes it the input for later EXPAND and SAVE intents.
			loadedPlaylist = playlist;
			broadcast.putExtra(EXTRA_BASE_FILENAME, filename);
			broadcast.putExtra(EXTRA_BASE_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcast);
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_BASE_BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The caller must set the status first, because its name is the only detail saying which
		// step failed.
		broadcast.putExtra(EXTRA_BASE_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_BASE_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_BASE_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastExpanded(String basePlaylistId, Playlist playlist) {
		if (playlist != null) {
			Intent broadcast = new Intent();
			broadcast.setAction(ACTION_BASE_BROADCAST_PLAYLIST_EXPANDED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			loadedPlaylist = playlist;
			broadcast.putExtra(EXTRA_BASE_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcast);
		}
	}

	/**
	 * Lets other classes build filters from the same prefix that every action and broadcast name
	 * here starts with.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

}
