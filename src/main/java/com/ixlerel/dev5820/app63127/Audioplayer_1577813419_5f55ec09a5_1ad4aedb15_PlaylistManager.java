/*
 * Runs playlist work on a background worker thread. Load, expand and save intents are handled one
 * at a time in onHandleIntent, while a cancel intent is caught earlier in onStartCommand so it can
 * flag running work without waiting in the queue. A load keeps a saved playlist only if its
 * timestamp is fresh enough. An expand builds a new playlist from the current one plus
 * string-array resources, and a save writes the current or just-expanded playlist to a file. The
 * static current playlist is the hand-off between steps, every status change is mirrored into
 * shared preferences for the static queries, and results go out as local broadcasts.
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

public class Audioplayer_1577813419_5f55ec09a5_1ad4aedb15_PlaylistManager extends IntentService {

	// Public static constants
	// Actions
	public static final String ACTION_PREFIX =
			"com.ixlerel.dev5820.app63127.Audioplayer_1577813419_5f55ec09a5_1ad4aedb15.PlaylistManager.";
	/**
	 * Actions are matched with equals against the incoming intent action, so senders must use
	 * these exact constants.
	 */
	public static final String ACTION_LOAD =
			ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND =
			ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE =
			ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL =
			ACTION_PREFIX + "action.CANCEL";
	
	// Broadcasts
	public static final String BROADCAST_PLAYLIST_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	/**
	 * Sent when loading ends without a playlist for a stale, missing or unreadable file; the
	 * receiver reads which one from EXTRA_STATUS.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =
			ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR =
			ACTION_PREFIX + "broadcast.ERROR";
	
	// Extras
	public static final String EXTRA_PREFIX = "com.ixlerel.dev5820.app63127.PlaylistManager.";
	/**
	 * Extras use their own prefix, unlike actions and broadcasts, so extra keys cannot be built
	 * from ACTION_PREFIX.
	 */
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID =
			EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
			EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS =
			EXTRA_PREFIX + "extra.STATUS";
	
	// Private constants
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	/**
	 * This preferences file holds only the last status, stored under PREFS_KEY_STATUS as an enum
	 * name.
	 */
	private static final String PREFS_NAME =
			"com.ixlerel.dev5820.app63127.Audioplayer_1577813419_5f55ec09a5_1ad4aedb15.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";
	
	// Private members
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker. Each request replaces the loader or expander, so a cancel
	 * reaches whichever one is current.
	 */
	private volatile Playlist.PlaylistLoader loader; 
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Once set by a cancel intent, this flag is never reset in this class, so every later load or
	 * expand handled by the same instance reports cancellation.
	 */
	private volatile boolean cancelled;
	
	// Local broadcast manager
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Being static, it outlives a service instance that stops when its queue empties, so an expand
	 * or save on a new instance still reads the playlist set by an earlier load or expand.
	 */
	private static Playlist currentPlaylist;
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// Constructor
	public Audioplayer_1577813419_5f55ec09a5_1ad4aedb15_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audioplayer_1577813419_5f55ec09a5_1ad4aedb15_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish even when the service is destroyed, because the
		// save also uses the loader field. A pending or running load is marked cancelled, and an
		// expander is cancelled in every status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel is handled here, before queuing, because onHandleIntent would only see it
			// after the running job ended; the intent still goes on to super, and onHandleIntent
			// ignores it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED; }
				if (expander != null) {
					expander.cancel(); }
				// After stopSelf, onDestroy repeats the cancellation unless a save is running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename =
						intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the limit is DEFAULT_MAX_AGE_MILLISECS, 86,400,000 ms or 24
				// hours. A value of zero or less disables the age check in loadPlaylist, and
				// createLoadIntent passes 0.
				final long maxAgeMillisecs =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
								DEFAULT_MAX_AGE_MILLISECS);
				Playlist loadedPlaylist = null;
				if ((filename != null) && !"".equals(filename)) {
					loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation can arrive during the load, so the flag and the loader and
					// expander states are rechecked afterwards. A playlist that loaded anyway is
					// not broadcast, and the status ends as CANCELLED_LOADING even if loadPlaylist
					// already set FRESH.
					if (!cancelled &&
							!((loader != null) && loader.isCancelled()) &&
							!((expander != null) && expander.isCancelled())) {
						// Only the loaded broadcast sets the current playlist, so a not-loaded
						// result leaves the previous one in place.
						if (loadedPlaylist != null) {
							// Loaded
							sendLoadedBroadcast(loadedPlaylist, filename);
						} else {
							// Not loaded
							sendNotLoadedBroadcast(filename);
						}
					} else {
						// Loading cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename);
					}
				} else {
					// Loading error
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename);
				}
			} else
			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the current playlist, so a load or an earlier expand must
				// have set it; otherwise ERROR_EXPANDING is broadcast with no id.
				Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand != null) {
					Playlist expandedPlaylist = null;
					// A missing resource id extra defaults to 0, and each id is passed straight to
					// getStringArray below.
					final int filesResId =
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId =
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId =
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId =
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename =
							intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off here. A null filename with the flag set
					// still reaches savePlaylist, which rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding =
							!"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 
					// The flag is checked before the expander is built. A cancel seen here
					// broadcasts CANCELLED_EXPANDING and returns, leaving the current playlist
					// untouched.
					if (!cancelled) {
						final Resources resources = getResources();
						if (resources != null) {
							// The expander takes the current playlist's id and title and copies
							// its description, album, artist and artwork. It then adds tracks from
							// four string arrays, passed in the order files, titles, descriptions,
							// track types.
							expander = new Playlist.PlaylistExpander(playlistToExpand.id,
									playlistToExpand.title);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = playlistToExpand.description;
								expander.album = playlistToExpand.album;
								expander.artist = playlistToExpand.artist;
								expander.artwork = playlistToExpand.artwork;
								expandedPlaylist = expander.addTracks(files, titles,
										descriptions, trackTypes).build();
							}
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistToExpand.id);
						return;
					}
					// A cancel that reached the expander during addTracks or build is caught here,
					// and the built playlist is discarded.
					if (!((expander != null) && expander.isCancelled())) {
						if (expandedPlaylist != null) {
							// Expanded
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService and listeners are both told about the expanded
							// playlist.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							// This broadcast also replaces the current playlist with the expanded
							// one, so a later save writes the expanded version.
							sendExpandedBroadcast(expandedPlaylist);
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							// Expanding error
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							sendErrorBroadcast(null, playlistToExpand.id);
						}
					} else {
						// Expanding cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistToExpand.id);
					}
				} else {
					// Nothing to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			} else
			if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// This saves whatever playlist is current when the intent is handled; if there is
				// none, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else
			if (ACTION_CANCEL.equals(action)) {}
		}
	}

	// Load a playlist, check if it is fresh or needs to be expanded
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before the load, so age is measured from when loading began.
				// Example: with a limit of 1000, a timestamp of 5000 and a start of 5800, the age
				// is 800 and the file is fresh; a start of 6500 gives 1500, which is stale.
				final long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasError()) {
					final long fileAgeMillisecs =
							currentTimeMillis - loader.timestamp;
					// A negative age, meaning a timestamp later than now, counts as stale unless
					// the limit is zero or less.
					if ((maxAgeMillisecs <= 0) ||
							((fileAgeMillisecs >= 0) &&
							(fileAgeMillisecs <= maxAgeMillisecs))) {
						// Fresh
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is notified as soon as the file is found fresh, before
						// onHandleIntent checks for cancellation.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						// Expired
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasError()) {
					// A loader cancelled without error leaves the status at LOADING and returns
					// null, and onHandleIntent then reports the cancellation.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// A missing file gets its own NOT_FOUND status, which the not-loaded broadcast
				// passes on.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Success returns early after SAVED and the saved broadcast. A null playlist, a null or empty
	 * filename or an IOException all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null) {
			if ((filename != null) && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				// The save replaces the shared loader field, and the SAVING check in onDestroy
				// keeps this loader from being marked cancelled mid-write.
				loader = new Playlist.PlaylistLoader(playlist);
				if (loader == null) {
					return;
				}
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
		// Saving error
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename);
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// Every status change is written through, so the field and the stored value stay in step.
		saveStatus(PREFS_KEY_STATUS, newStatus);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		final SharedPreferences prefs =
				getSharedPreferences(PREFS_NAME, 0);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit(); 
			if (editor != null) {
				editor.putString(key, status.name());
				// Because commit writes synchronously, a status query made right after this
				// returns the new value.
				editor.commit();
			}
		}
	}
	
	
	// Static methods
	// Status query methods
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		// This returns UNKNOWN when no status has been stored. A stored name is turned back into a
		// constant with valueOf, which throws if the name matches no PlaylistStatus constant.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs =
				wrapper.getSharedPreferences(PREFS_NAME, 0);
		if ((prefs != null) && prefs.contains(PREFS_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(
					prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper wrapper) {
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * These checks read the stored status, which is the last one written by any instance, not the
	 * live state of a worker thread.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		final PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING); 
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		final PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING); 
	}

	// Intent builders
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null,
				context, Audioplayer_1577813419_5f55ec09a5_1ad4aedb15_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the freshness check, so a load started from this intent accepts
		// a file of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	// Broadcast methods
	private void sendLoadedBroadcast(Playlist playlist, String filename) {
		if (playlist != null) {
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id); 
			localBroadcastManager.sendBroadcast(broadcastIntent);
		}
	}
	
	private void sendNotLoadedBroadcast(String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells the receiver why loading failed: STALE, NOT_FOUND or
		// ERROR_LOADING.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void sendExpandedBroadcast(Playlist playlist) {
		if (playlist != null) {
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcastManager.sendBroadcast(broadcastIntent);
		}
	}
	
	private void sendSavedBroadcast(String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void sendErrorBroadcast(String filename) {
		sendErrorBroadcast(filename, null);
	}
	
	private void sendErrorBroadcast(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Error kinds are told apart by the status name. Filename and playlist id are added only
		// when non-null, so receivers must treat both as optional.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

}
