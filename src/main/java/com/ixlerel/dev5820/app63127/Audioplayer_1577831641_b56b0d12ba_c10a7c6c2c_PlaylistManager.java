/*
 * An IntentService that loads, expands and saves playlists one queued intent at a time on its
 * worker thread, and reports each outcome by local broadcast. Every step records its progress with
 * setStatus, which keeps it in the volatile status field and also commits it to private shared
 * preferences under "STATUS". The static helpers such as readStatus and isExpanding read that
 * stored value, so other components can query the last state without binding. The current playlist
 * is a static field shared with other classes, and it is replaced inside broadcastLoaded and
 * broadcastExpanded. A CANCEL intent is acted on in onStartCommand, which flags the running loader
 * or expander, and onHandleIntent checks those flags once loading or expanding returns.
 */
package com.ixlerel.dev5820.app63127;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

import static com.ixlerel.dev5820.app63127.PlaylistStatus.*;

public class Audioplayer_1577831641_b56b0d12ba_c10a7c6c2c_PlaylistManager extends IntentService {
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * nothing resets it, so it stays true for the rest of this instance's life.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Also reassigned by savePlaylist to hold the saver, which is why onDestroy checks for SAVING
	 * before flagging it.
	 */
	private volatile Playlist.PlaylistLoader loadTask;
	private volatile Playlist.PlaylistExpander expandTask;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Not tied to a service instance, so it outlives the service. Besides setCurrentPlaylist, the
	 * broadcast helpers replace it after a successful load or expand.
	 */
	private static Playlist currentPlaylist;

	public Audioplayer_1577831641_b56b0d12ba_c10a7c6c2c_PlaylistManager() { super("Audioplayer_1577831641_b56b0d12ba_c10a7c6c2c_PlaylistManager"); }

	static void setCurrentPlaylist(Playlist currentlst) {
		currentPlaylist = currentlst;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any onHandleIntent, so every broadcast helper can rely on
		// broadcaster being set.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, loadTask holds the loader built by savePlaylist, so it is left unflagged;
		// otherwise a started or running load is marked CANCELLED.
		if (status != SAVING) {
			if (loadTask != null && (loadTask.isStarted() || loadTask.isRunning())) {
				loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expandTask != null && (expandTask.isStarted() || expandTask.isRunning())) {
			expandTask.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled here rather than in onHandleIntent because onStartCommand runs at once on the
		// main thread, while handled intents wait behind the one in progress.
		if (intent != null && (ACTION_PREFIX + CANCEL).equals(intent.getAction())) {
			cancelled = true;
			if (loadTask != null) {
				loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expandTask != null) {
				expandTask.cancel();
			}
			stopSelf();
		}
		// The intent is still queued, CANCEL included, and later reaches the empty CANCEL branch
		// of onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((ACTION_PREFIX + LOAD).equals(action)) {
				setStatus(LOADING);
				final String fileName = intent.getStringExtra(PLAYLIST_FILENAME);
				// Defaults to one day when the extra is absent; createLoadIntent passes 0, which
				// turns the age check off.
				final long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A null name reaches broadcastError as null, so the error intent then carries no
				// filename extra.
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				final Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
				// Any cancel flag wins even when a playlist came back, and by then loadPlaylist
				// may already have notified AudioService of it.
				if (cancelled || (loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				} else {
					if (playlist != null) {
						broadcastLoaded(playlist, fileName);
					} else {
						// The status name tells receivers why nothing loaded, for example STALE or
						// NOT_FOUND.
						final Intent outIntent = new Intent();
						outIntent.setAction(ACTION_PREFIX + PLAYLIST_NOT_LOADED);
						outIntent.addCategory(Intent.CATEGORY_DEFAULT);
						outIntent.putExtra(STATUS, status.name());
						outIntent.putExtra(PLAYLIST_FILENAME, fileName);
						broadcaster.sendBroadcast(outIntent);
					}
				}
			} else if ((ACTION_PREFIX + EXPAND).equals(action)) {
				setStatus(EXPANDING);
				// Works from a snapshot of the shared playlist; the expander builds a new Playlist
				// rather than changing this one.
				final Playlist playlist = currentPlaylist;
				String playlistId = null;
				Playlist newPlaylist;
				if (playlist != null) {
					playlistId = playlist.id;
					// A missing extra leaves id 0, for which Resources.getStringArray throws
					// Resources.NotFoundException, and nothing here catches it.
					final int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
					final int streamTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
					final String fileNameForSaving = intent.getStringExtra(PLAYLIST_FILENAME);
					// A null filename still passes this check, so only the flag decides;
					// savePlaylist then reports ERROR_SAVING for the null name.
					final boolean afterExpanding = !"".equals(fileNameForSaving) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources res = getResources();
						if (res != null) {
							expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expandTask != null) {
								final String[] fileList = res.getStringArray(filesResId);
								final String[] titleList = res.getStringArray(titlesResId);
								final String[] descriptionList = res.getStringArray(descriptionsResId);
								final String[] streamTypeList = res.getStringArray(streamTypesResId);
								// Copies the playback state so that the expanded playlist keeps
								// the same track, position and modes.
								expandTask.currentIndex = playlist.currentIndex;
								expandTask.repeatMode = playlist.repeatMode;
								expandTask.shuffleMode = playlist.shuffleMode;
								expandTask.position = playlist.position;
								newPlaylist = expandTask.addTracks(fileList, titleList, descriptionList, streamTypeList).build();
							} else {
								newPlaylist = null;
							}
						} else {
							newPlaylist = null;
						}
					} else {
						newPlaylist = null;
					}
					// Different exit points depending on how expanding ended:
					// a) It was either cancelled or an error occurred,
					// b) it was broadcast as successful, or
					// c) saved to the provided fileName.
					if (expandTask != null && expandTask.isCancelled()) {
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(EXPANDED);
						
						// The service is notified with the expanded playlist;
						// broadcastExpanded then makes it current.
						AudioService.notifyPlaylistExpanded(newPlaylist);
						
						// broadcastExpanded makes newPlaylist current before the save, so what
						// gets saved matches the current playlist.
						broadcastExpanded(newPlaylist);
						if (afterExpanding) {
							savePlaylist(newPlaylist, fileNameForSaving);
						}
					} else {
						setStatus(ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist, the error carries neither a filename nor an id.
					setStatus(ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((ACTION_PREFIX + SAVE).equals(action)) {
				setStatus(SAVING);
				// Saves whatever is current at this moment; a null playlist or filename ends in
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(PLAYLIST_FILENAME));
			} else if ((ACTION_PREFIX + CANCEL).equals(action)) {
			
			}
		}
	}

	/**
	 * Returns a playlist only when the load neither failed nor was cancelled and the file is fresh
	 * enough; otherwise it returns null with status explaining why.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMillisecs) {
		Playlist playlist = null;
		loadTask = new Playlist.PlaylistLoader();
		if (loadTask != null) {
			try {
				// The time is taken before loading. Example: maxAge 86400000 with a timestamp two
				// days earlier gives age 172800000, which is over the limit, so the status is
				// STALE.
				final long now = System.currentTimeMillis();
				loadTask.load(this, fileName);
				// A load cancelled without failing leaves status at LOADING; onHandleIntent then
				// reports it as cancelled through loadTask.isCancelled().
				if (!loadTask.isCancelled() && !loadTask.hasFailed()) {
					final long playlistFileAge = now - loadTask.timestamp;
					// A negative age, meaning a timestamp after now, also counts as stale; a
					// maxAge of 0 or less skips the check.
					if (maxAgeMillisecs > 0 && (playlistFileAge < 0 || playlistFileAge > maxAgeMillisecs)) {
						setStatus(STALE);
					} else {
						playlist = loadTask.createPlaylist(this);
						setStatus(FRESH);
						AudioService.notifyPlaylistLoaded(playlist);
					}
				} else if (loadTask.hasFailed()) {
					setStatus(ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException extends IOException, so it has to be caught first to be
				// told apart.
				setStatus(NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Shared by the SAVE action and the save-after-expanding option; it sends either a SAVED
	 * broadcast or an error broadcast carrying the filename.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(SAVING);
		// Replaces loadTask, so from here on a cancel flags this save and no longer any earlier
		// load.
		loadTask = new Playlist.PlaylistLoader(playlist);
		if (loadTask == null) {
			return;
		}
		try {
			loadTask.save(this, fileName);
			setStatus(SAVED);
			broadcastSaved(fileName);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * Every change is persisted at once, so the static query helpers see the newest state.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void saveStatus(final String key, final PlaylistStatus value) {
		final SharedPreferences sharedPreferences = getSharedPreferences(PACKAGE_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences == null) {
			return;
		}
		final SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
		if (sharedPreferencesEditor == null) {
			return;
		}
		sharedPreferencesEditor.putString(key, value.name());
		// commit blocks until the value is written, unlike apply, so a read made right after sees
		// the new value.
		sharedPreferencesEditor.commit();
	}

	/**
	 * Returns UNKNOWN when nothing has been stored; valueOf throws IllegalArgumentException if the
	 * stored text names no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper ctx) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = ctx.getSharedPreferences(PACKAGE_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences == null) {
			return playlistStatus;
		} else if (sharedPreferences.contains("STATUS")) {
			playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}

	static boolean isExpanding(final ContextWrapper ctx) {
		return readStatus(ctx) == EXPANDING;
	}

	/**
	 * Reads the persisted value, so a status left at LOADING by a cancelled load still counts here
	 * until the next setStatus.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
		final PlaylistStatus playlistStatus = readStatus(ctx);
		return playlistStatus == LOADING || playlistStatus == EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper ctx) {
		final PlaylistStatus playlistStatus = readStatus(ctx);
		return playlistStatus == SAVING || playlistStatus == EXPANDING;
	}

	/**
	 * Builds an explicit intent aimed at this service with the LOAD action and the filename extra.
	 */
	static Intent createLoadIntent(final Context ctx, final String fileName) {
		final Intent intent = new Intent(ACTION_PREFIX + LOAD, null, ctx, Audioplayer_1577831641_b56b0d12ba_c10a7c6c2c_PlaylistManager.class);
		intent.putExtra(PLAYLIST_FILENAME, fileName);
		intent.putExtra(MAX_AGE_MILLISECS, 0L); // Ignore the age of the file, so the STALE status never occurs.
		return intent;
	}

	private void broadcastLoaded(final Playlist loadedList, final String fileName) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before sending, so receivers that call getCurrentPlaylist get the new list.
		currentPlaylist = loadedList;
		intent.putExtra(PLAYLIST_FILENAME, fileName);
		intent.putExtra(PLAYLIST_ID, loadedList.id);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastSaved(final String fileName) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PLAYLIST_FILENAME, fileName);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastExpanded(final Playlist expandedList) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = expandedList;
		intent.putExtra(PLAYLIST_ID, expandedList.id);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Always carries the current status name; the filename and id are added only when they are
	 * non-null.
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(PLAYLIST_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Also used as the shared preferences file name; each action is this prefix plus a dot plus
	 * its suffix, for example ".action.LOAD".
	 */
	static final String PACKAGE_NAME										= "com.ixlerel.dev5820.app63127.Audioplayer_1577831641_b56b0d12ba_c10a7c6c2c.PlaylistManager";
	private static final String ACTION_PREFIX								= PACKAGE_NAME + ".";
	static final String LOAD												= "action.LOAD";
	static final String EXPAND 												= "action.EXPAND";
	static final String SAVE												= "action.SAVE";
	static final String CANCEL												= "action.CANCEL";
	static final String PLAYLIST_LOADED 									= "broadcast.PLAYLIST_LOADED";
	static final String PLAYLIST_NOT_LOADED 								= "broadcast.PLAYLIST_NOT_LOADED";
	static final String PLAYLIST_SAVED 										= "broadcast.PLAYLIST_SAVED";
	static final String PLAYLIST_EXPANDED 									= "broadcast.PLAYLIST_EXPANDED";
	static final String ERROR 												= "broadcast.ERROR";
	/**
	 * Extra keys use their own namespace, separate from the action prefix.
	 */
	static final String PLAYLIST_FILENAME 									= "com.ixlerel.dev5820.app63127.PlaylistManager.extra.FILENAME";
	static final String PLAYLIST_ID											= "com.ixlerel.dev5820.app63127.PlaylistManager.extra.PLAYLIST_ID";
	static final String STATUS 												= "com.ixlerel.dev5820.app63127.PlaylistManager.extra.STATUS";
	static final String MAX_AGE_MILLISECS 									= "com.ixlerel.dev5820.app63127.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String FILES_RES_ID 										= "com.ixlerel.dev5820.app63127.PlaylistManager.extra.FILES_RES_ID";
	static final String TITLES_RES_ID 										= "com.ixlerel.dev5820.app63127.PlaylistManager.extra.TITLES_RES_ID";
	static final String DESCRIPTIONS_RES_ID 								= "com.ixlerel.dev5820.app63127.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String TRACK_TYPES_RES_ID 									= "com.ixlerel.dev5820.app63127.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String SAVE_AFTER_EXPANDING 								= "com.ixlerel.dev5820.app63127.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
}
