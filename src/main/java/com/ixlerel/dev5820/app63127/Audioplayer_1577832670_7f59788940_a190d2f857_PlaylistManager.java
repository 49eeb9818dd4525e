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
 * Loads, expands or saves playlists asynchronously and accesses a loaded playlist in a static variable.
 * <p/>
 * Clients can send loading/saving requests using Intents to invoke commands on the intent service.
 * Technically, this is an unbound Android service. Results are sent to clients as local broadcasts.
 */
public class Audioplayer_1577832670_7f59788940_a190d2f857_PlaylistManager extends IntentService {

	public static final String ACTION_PREFIX = "com.ixlerel.dev5820.app63127.Audioplayer_1577832670_7f59788940_a190d2f857.PlaylistManager.";
	/**
	 * Broadcast actions share the action prefix, so receivers can match them by that prefix alone.
	 */
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	/**
	 * Name of the shared preferences that hold the persisted status.
	 */
	private static final String PREFS_NAME = "com.ixlerel.dev5820.app63127.Audioplayer_1577832670_7f59788940_a190d2f857.PlaylistManager";

	/**
	 * Commands
	 */
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Extras
	 */
	public static final String EXTRA_PREFIX = "com.ixlerel.dev5820.app63127.PlaylistManager.";
	/**
	 * Extras use a shorter prefix than actions, so senders must use these constants, not a string
	 * built from the action prefix.
	 */
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	// resource IDs of string arrays
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	// status
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	/**
	 * Broadcasts
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	/**
	 * The service's status variable which indicates the current state.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Service status variable which is not persisted like it is with status variable.
	 */
	private volatile boolean cancelled = false;

	/**
	 * The service's task that loads or saves a playlist file.
	 */
	private volatile Playlist.PlaylistLoader fileTask;

	/**
	 * The service's task that expands tracks of a playlist.
	 */
	private volatile Playlist.PlaylistExpander expandTask;

	/**
	 * The last loaded or expanded playlist.
	 */
	private static Playlist loadedPlaylist = null;

	/**
	 * This local broadcast manager is used to send actions to clients, which listen for actions using broadcast receivers.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * The loaded playlist is static, so it outlives this service instance and is shared with other
	 * components in the same process.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	public Audioplayer_1577832670_7f59788940_a190d2f857_PlaylistManager() {
		super("Audioplayer_1577832670_7f59788940_a190d2f857_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A running save is left alone so that destroying the service does not cut off a playlist
	 * write halfway.
	 */
	@Override
	public void onDestroy() {
		// Cancel a pending or running file task unless in saving state, and a pending or running expand task.
		if (status != PlaylistStatus.SAVING) {
			if (fileTask != null) {
				if (fileTask.isPending() || fileTask.isRunning()) {
					fileTask.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
			}
		}
		if (expandTask != null) {
			if (expandTask.isPending() || expandTask.isRunning()) {
				expandTask.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This check runs on the main thread before the intent is queued, so a cancel takes effect
		// while the worker thread is still busy with an earlier intent.
		if(null != intent && ACTION_CANCEL.equals(intent.getAction())) {
			// Cancel all running or pending file or expand tasks.
			cancelled = true;
			if (fileTask != null)
				fileTask.state = Playlist.PlaylistLoader.State.CANCELLED;
			if (expandTask != null)
				expandTask.cancel();
			stopSelf();
		}
		// Every intent, including a cancel, is still passed on, so onHandleIntent also receives
		// the cancel action and ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The {@code IntentService} calls this method from the default worker thread with the intent that started
	 * the service. When this method returns, {@code IntentService} stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// default max age is one day
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				// load playlist from private storage
				Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);
				// Cancellation is checked after loading because the load call blocks on this
				// thread while onStartCommand may set the flags from the main thread.
				if (cancelled || (fileTask != null && fileTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				if (playlist != null) {
					// return fresh playlist
					broadcastLoaded(fileName, playlist);
				} else {
					// return last state (e.g. not found, stale or error) if no playlist could be loaded
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// store status
					broadcast.putExtra(EXTRA_STATUS, status.name());
					// store file from which we were loading
					broadcast.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(broadcast);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local copy is taken so a concurrent change to the static field cannot swap the
				// playlist partway through expansion.
				final Playlist playlist = loadedPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = playlist.id;
				// array resource of filenames
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				// array resource of titles
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				// array resource of descriptions
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				// array resource of track types
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				// filename to save expanded playlist to (optional)
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// should playlist be saved after it has been expanded
				final boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && !"".equals(fileName);
				// create adjusted array of originally stored track filenames, titles, descriptions or track types
				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					final Resources r = getResources();
					if (r != null) {
						expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expandTask != null) {
							// A resource ID of 0, the default when an extra is missing, makes
							// getStringArray throw, so callers must supply all four IDs.
							final String[] originalFiles = r.getStringArray(filesResId);
							final String[] originalTitles = r.getStringArray(titlesResId);
							final String[] originalDescriptions = r.getStringArray(descriptionsResId);
							final String[] originalTrackTypes = r.getStringArray(trackTypesResId);
							// The playback position and modes are copied so the expanded playlist
							// resumes where the loaded one was.
							expandTask.currentTrack = playlist.currentTrack;
							expandTask.repeatMode = playlist.repeatMode;
							expandTask.shuffleMode = playlist.shuffleMode;
							expandTask.trackPosition = playlist.trackPosition;
							expandedPlaylist = expandTask.expand(originalFiles, originalTitles, originalDescriptions, originalTrackTypes).getResult();
						}
					}
				}
				// The cancel check comes before the result check so a cancelled expansion is
				// reported as cancelled, not as an error.
				if (expandTask != null && expandTask.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				// Status is set before the broadcast so receivers that read the persisted status
				// already see EXPANDED.
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// notify audio service
					AudioService.onPlaylistExpanded(expandedPlaylist);
					// broadcast playlist expanded
					broadcastExpanded(expandedPlaylist);
					// optionally save expanded playlist
					if (saveAfterExpanding) {
						// Saving sets the status to SAVED or ERROR_SAVING, which replaces
						// EXPANDED.
						savePlaylist(expandedPlaylist, fileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = loadedPlaylist;
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Loads a playlist from the private storage of this app. fileTask and status will be changed accordingly.
	 *
	 * @param fileName      The filename in the private directory.
	 * @param maxAgeMillis  Max age of file in milliseconds, 0 or less disables the age check.
	 * @return              The loaded playlist object or null.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		fileTask = new Playlist.PlaylistLoader();
		if (fileTask != null) {
			try {
				// The time is taken before loading so a slow read does not make the file look
				// older.
				final long nowMillis = System.currentTimeMillis();
				// Try to load the playlist.
				fileTask.load(this, fileName);
				if (fileTask.isCancelled() || fileTask.hasError()) {
					// loading was cancelled or failed
					if (!fileTask.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				} else {
					final long ageMillis = nowMillis - fileTask.timestamp;
					// is playlist stale (out-of-date)?
					if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					final Playlist playlist = fileTask.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// Notify the audio service of the loaded playlist.
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				}
			} catch (FileNotFoundException notFoundEx) {
				setStatus(PlaylistStatus.NOT_FOUND);
				return null;
			} catch (IOException ioEx) {
				ioEx.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Saves a playlist to private storage of this app. fileTask and status will be changed accordingly.
	 *
	 * @param playlist The playlist to save.
	 * @param fileName The filename in the private directory.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		// A null playlist or an empty filename falls through to ERROR_SAVING and an error
		// broadcast.
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			fileTask = new Playlist.PlaylistLoader(playlist);
			if (fileTask == null) {
				return;
			}
			try {
				fileTask.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(fileName);
				return;
			} catch (IOException ioEx) {
				ioEx.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * Each status change is persisted so other components can query it through readStatus without
	 * binding to the service.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusPreference("STATUS", status);
	}

	private void saveStatusPreference(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs == null)
			return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null)
			return;
		editor.putString(key, status.name());
		// commit writes synchronously, so the status is on disk before any broadcast that follows.
		editor.commit();
	}

	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs == null)
			return status;
		if (prefs.contains("STATUS")) {
			// valueOf throws if the stored name no longer matches an enum constant.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus state = readStatus(ctx);
		return state == PlaylistStatus.LOADING || state == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus state = readStatus(ctx);
		return state == PlaylistStatus.SAVING || state == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(Context ctx, String filename) {
		final Intent loadIntent = new Intent(
				Audioplayer_1577832670_7f59788940_a190d2f857_PlaylistManager.ACTION_LOAD,
				null,
				ctx,
				Audioplayer_1577832670_7f59788940_a190d2f857_PlaylistManager.class);
		loadIntent.putExtra(Audioplayer_1577832670_7f59788940_a190d2f857_PlaylistManager.EXTRA_FILENAME, filename);
		// a max age of 0 disables the age check during load
		loadIntent.putExtra(Audioplayer_1577832670_7f59788940_a190d2f857_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	private void broadcastLoaded(String filename, Playlist playlist) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The static playlist is set before sending so receivers can read it through
		// getLoadedPlaylist.
		loadedPlaylist = playlist;
		// store file from which we loaded
		broadcast.putExtra(EXTRA_FILENAME, filename);
		// store playlist id
		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastExpanded(Playlist expandedPlaylist) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		loadedPlaylist = expandedPlaylist;
		broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status is sent so receivers can tell apart the failure kind, such as not
		// found, cancelled, or an error while loading, expanding or saving.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Returns a static string used as prefix of IDs in intents.
	 * For more information about actions, see <code>android.content.Intent</code>.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
