/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A load reads a file through a PlaylistLoader
 * and keeps it only if it passes the age check. An expand builds a new playlist from the current
 * one plus four string-array resources through a PlaylistExpander, and can then save it. A save
 * writes the current playlist through a loader. Each status change goes into the volatile status
 * field and is written to shared preferences, where the static readStatus helpers read it from any
 * context. A cancel intent, handled on the main thread in onStartCommand, flags the running loader
 * or expander and stops the service.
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

public class Audioplayer_1577832395_79bafed47d_d53cf6cc05_PlaylistManager extends IntentService {
	/**
	 * Combined with ".PlaylistManager" to name the preferences file, and saveStatus and readStatus
	 * build that name the same way, so the two must stay in step.
	 */
	private static final String PACKAGE_NAME = "com.ixlerel.dev5820.app63127.Audioplayer_1577832395_79bafed47d_d53cf6cc05";
	/**
	 * Prefixes every action and broadcast name, and getActionPrefix hands it to other code.
	 */
	private static final String ACTION_BASE = "com.ixlerel.dev5820.app63127.Audioplayer_1577832395_79bafed47d_d53cf6cc05.PlaylistManager.";
	private static final String EXTRA_BASE = "com.ixlerel.dev5820.app63127.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
	private static final String BROADCAST_BASE = ACTION_BASE + "broadcast.";
	public static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_IN_MILLISECS = EXTRA_BASE + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = EXTRA_BASE + "extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = EXTRA_BASE + "extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "extra.SAVE_AFTER_EXPANDING";
	private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread; it
	 * is also the phase name sent in error and not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set on the main thread by a cancel intent while the worker may still be inside
	 * onHandleIntent; the load path checks it after loading and the expand path checks it before
	 * building the expander.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader for loading and also the one savePlaylist builds, which is why onDestroy
	 * looks at status before cancelling it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Gets set when a playlist has been loaded or expanded.
	 */
	private static Playlist currentPlaylist;

	public Audioplayer_1577832395_79bafed47d_d53cf6cc05_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audioplayer_1577832395_79bafed47d_d53cf6cc05_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audioplayer_1577832395_79bafed47d_d53cf6cc05_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper needs this, and onCreate runs before any onHandleIntent call.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While SAVING, loader holds the saver built in savePlaylist, so onDestroy does not cancel
		// it.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isParsing())) {
			// The loader is still busy.
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			// The expander is still busy.
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Check for cancel notification.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (loader != null) {
				// Stop the loader.
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}

			if (expander != null) {
				// Stop the expander.
				expander.cancel();
			}

			// stopSelf runs on the main thread, but the intent still reaches super below, which
			// queues it for onHandleIntent, where it does nothing.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_IN_MILLISECS, 86400000L);
				// A null or empty filename skips loading and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAge);

					// Cancellation is checked first, so even a playlist that finished loading is
					// reported as an error with status CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (playlist != null) {
							broadcastPlaylistLoaded(playlist, filename);
						}
						else {
							// Reached for a stale, missing or failed file; the broadcast's status
							// extra says which: STALE, NOT_FOUND or ERROR_LOADING.
							broadcastPlaylistNotLoaded(filename);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Read once into a local so the whole expand works on one playlist even if the
				// static field is replaced meanwhile.
				Playlist currPlaylist = currentPlaylist;

				if (currPlaylist != null) {
					// Kept so the error broadcasts after expanding still name the source playlist.
					String cPlaylistId = currPlaylist.id;

					// Extract data from intent.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the extra set to true and a filename other than "";
					// savePlaylist rejects a null name later.
					boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currPlaylist.id);
						return;
					}
					else if (currPlaylist != null) {
						// Read the track arrays from the resources.
						Resources resources = getResources();

						if (resources != null) {
							expander = new Playlist.PlaylistExpander(currPlaylist.id, currPlaylist.name);

							if (expander != null) {
								// Each id must name a string-array resource; the default 0 from a
								// missing extra is not a valid resource id, and getStringArray
								// throws Resources.NotFoundException for it.
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								// Carry the settings of the current playlist over to the expanded one.
								expander.title = currPlaylist.title;
								expander.subtitle = currPlaylist.subtitle;
								expander.description = currPlaylist.description;
								expander.coverImage = currPlaylist.coverImage;

								// A null result here falls through to ERROR_EXPANDING below.
								playlist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
							}
						}
					}

					// The expander is checked before the result, so a cancel reports
					// CANCELLED_EXPANDING even if a playlist came back.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, cPlaylistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// This is passed the expanded playlist, the same one the broadcast
						// below carries.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							// broadcastPlaylistExpanded also replaces currentPlaylist, so
							// AudioService is told before the static field changes.
							broadcastPlaylistExpanded(playlist);
						}

						if (save) {
							// Saves the expanded playlist itself, not currentPlaylist, after the
							// expanded broadcast; a failed save sends a separate error broadcast
							// with ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, cPlaylistId);
					}
				}
				else {
					// With no current playlist the error carries neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist is passed on as is; savePlaylist turns it into
				// ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancel notification handled in onStartCommand().
			}
		}
	}

	/**
	 * Returns the playlist only when it loaded, was not cancelled and passed the age check; any
	 * other outcome returns null and leaves the reason in status. Example: with maxAge 86400000
	 * and a timestamp 90000000 ms before currentTime, age exceeds maxAge and status becomes STALE;
	 * a maxAge of 0 or less skips the check.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		boolean isNewOrStale = true;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// Taken before load so the time spent reading the file does not add to the
				// computed age.
				final long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {

					// Check if maxAge is given.
					if (maxAge > 0) {
						// Determine the age of the playlist file in milliseconds.
						long age = currentTime - loader.timestamp;

						// If the age is negative or older than the maximum age then don't load it anymore.
						if (age < 0 || age > maxAge) {
							isNewOrStale = false;
						}
					}

					if (isNewOrStale) {
						playlist = loader.createPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

						// AudioService hears of the playlist here, before broadcastPlaylistLoaded
						// sets currentPlaylist.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before its superclass IOException, so a missing
				// file gets NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * On success reports SAVED and sends the saved broadcast; a null playlist, a null or empty
	 * filename or an IOException all end at ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			// Set again because the expand path calls this method without going through
			// ACTION_SAVE, and onDestroy relies on SAVING to leave the loader alone.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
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

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Written on every change so other components can read the phase through readStatus
		// without binding to the service.
		saveStatus("STATUS", status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		// Get access to preferences.
		SharedPreferences prefs = getSharedPreferences(PACKAGE_NAME + ".PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			// commit writes synchronously, so a readStatus call made after setStatus returns sees
			// the new value.
			SharedPreferences.Editor pe = prefs.edit();

			if (pe != null) {
				// Store the status under the given key.
				pe.putString(key, status.name());

				// Only by committing this data does it get applied.
				pe.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing is stored; valueOf needs the stored text to match a
	 * PlaylistStatus constant name exactly, which setStatus provides by storing name().
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PACKAGE_NAME + ".PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * These checks read the stored status, so they show the last phase recorded, which can come
	 * from an earlier instance of the service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(Context context, String filename) {
		// Intent that loads the playlist from the given file regardless of its age.
		Intent i = new Intent(ACTION_LOAD, null, context, Audioplayer_1577832395_79bafed47d_d53cf6cc05_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist skip its age check.
		i.putExtra(EXTRA_MAX_AGE_IN_MILLISECS, 0L);
		return i;
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String adopterId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell the failed phase apart, for example
		// CANCELLED_LOADING from ERROR_LOADING.
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (adopterId != null) {
			// The adopterId argument travels as the playlist id extra.
			intent.putExtra(EXTRA_PLAYLIST_ID, adopterId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending, and local broadcasts are delivered later on the main thread, so
			// receivers that call getCurrentPlaylist get this playlist.
			currentPlaylist = playlist;

			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Same order as for a load: the static field is replaced before the expanded broadcast
		// goes out.
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Lets other code match this service's actions and broadcasts, which all start with this
	 * prefix.
	 */
	public static String getActionPrefix() {
		return ACTION_BASE;
	}
}
