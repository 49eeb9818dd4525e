/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests act at once in onStartCommand on the main thread. Each step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so other components
 * can check progress through the static status helpers without a service instance. Results go out
 * as local broadcasts, and error broadcasts carry the status name. Loaded and expanded playlists
 * become the static current playlist and are handed to AudioService. Expanding reads that current
 * playlist, so a load or setCurrentPlaylist must come first, and an expand may chain a save.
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

public class AudioplayerPlaylistManager extends IntentService
{
	private static final String ACTION_PREFIX =
		"com.ixlerel.dev5820.app63127."
			+ "Audioplayer_1577831962_3975f6c45c_4d33023fb3.PlaylistManager.";

	private static final String ACTION_LOAD =
		ACTION_PREFIX + "action.LOAD";

	private static final String ACTION_EXPAND =
		ACTION_PREFIX + "action.EXPAND";

	private static final String ACTION_SAVE =
		ACTION_PREFIX + "action.SAVE";

	private static final String ACTION_CANCEL =
		ACTION_PREFIX + "action.CANCEL";

	private static final String EXTRA_STATUS =
		"com.ixlerel.dev5820.app63127." + "PlaylistManager.extra.STATUS";

	private static final String EXTRA_FILENAME =
		"com.ixlerel.dev5820.app63127." + "PlaylistManager.extra.FILENAME";

	private static final String EXTRA_MAX_AGE_MILLISECS =
		"com.ixlerel.dev5820.app63127." + "PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_FILES_RES_ID =
		"com.ixlerel.dev5820.app63127." + "PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID =
		"com.ixlerel.dev5820.app63127." + "PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.ixlerel.dev5820.app63127." + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.ixlerel.dev5820.app63127." + "PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.ixlerel.dev5820.app63127." + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_PLAYLIST_ID =
		"com.ixlerel.dev5820.app63127." + "PlaylistManager.extra.PLAYLIST_ID";

	private static final String BROADCAST_PREFIX =
		ACTION_PREFIX + "broadcast.";

	private static final String BROADCAST_PLAYLIST_LOADED =
		BROADCAST_PREFIX + "PLAYLIST_LOADED";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_PLAYLIST_EXPANDED =
		BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	private static final String BROADCAST_PLAYLIST_SAVED =
		BROADCAST_PREFIX + "PLAYLIST_SAVED";

	private static final String BROADCAST_ERROR =
		BROADCAST_PREFIX + "ERROR";

	private static final String PREFS_NAME =
		"com.ixlerel.dev5820.app63127."
			+ "Audioplayer_1577831962_3975f6c45c_4d33023fb3.PlaylistManager";

	private static final String PREFS_KEY_STATUS = "STATUS";

	/**
	 * Exposes the prefix shared by every action and broadcast name this service uses.
	 */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	/**
	 * Loader and expander are volatile because cancel requests reach them from the main thread
	 * while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel request and read after loading and before expanding; nothing in this
	 * class sets it back to false.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives each service instance and is shared with callers of
	 * setCurrentPlaylist and getCurrentPlaylist; expanding takes it as its input.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	public AudioplayerPlaylistManager()
	{
		super("Audioplayer_1577831962_3975f6c45c_4d33023fb3_PlaylistManager");
	}

	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Created here, before any intent reaches onHandleIntent or a broadcast helper, all of
		// which use it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Saving is left "as is", loading is cancelled if necessary.
		if (status != PlaylistStatus.SAVING)
		{
			// A pending or running loader is cancelled by setting its state directly, since this
			// code calls no cancel method on the loader.
			if (loader != null && (loader.isPending() || loader.isRunning()))
			{
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		// Expanding is cancelled if necessary.
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			// This runs on the main thread before the intent is queued, so a cancel takes effect
			// while an earlier request is still inside onHandleIntent; the cancel intent is still
			// passed to super and later reaches onHandleIntent as a no-op.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;

				// Stop loading.
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}

				// Stop expanding.
				if (expander != null)
				{
					expander.cancel();
				}

				// stopSelf without a start ID asks the service to stop even if other intents are
				// still queued.
				this.stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Executes the intent: Loads, expands or saves the playlist.
	 *
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String FILENAME = intent.getStringExtra(
					EXTRA_FILENAME);
				// Defaults to 86400000 ms, one day; createLoadIntent passes 0, which turns off the
				// age check in loadPlaylist.
				long maxAgeMillis = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist loadedPlaylist;

				// The passed file name must not be null or empty, otherwise it fails.
				if (FILENAME == null || "".equals(FILENAME))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(FILENAME, null);
					return;
				}

				// Returns null for a cancelled, failed, missing or stale file; for all but a
				// cancel, loadPlaylist has already stored the reason in status.
				loadedPlaylist = loadPlaylist(FILENAME, maxAgeMillis);

				// Check if canceled.
				if (cancelled ||
					(loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled()))
				{
					// A cancel wins over any result, so a playlist loaded just before the cancel
					// is dropped and never stored as current.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(FILENAME, null);
					return;
				}
				else if (loadedPlaylist == null)
				{
					// Loading failed: notify the receivers.
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(
						BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Receivers learn the reason from the status name, for example STALE or
					// NOT_FOUND as set inside loadPlaylist.
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, FILENAME);

					// Broadcast the message.
					broadcastManager.sendBroadcast(notLoadedIntent);
					return;
				}

				// Notify the receivers that the playlist was loaded.
				if (loadedPlaylist != null)
				{
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(
						BROADCAST_PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// Store playlist as current playlist.
					currentPlaylist = loadedPlaylist;

					loadedIntent.putExtra(EXTRA_FILENAME, FILENAME);
					// Only the ID travels in the broadcast; the playlist object itself stays in
					// the static field.
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

					// Broadcast the message.
					broadcastManager.sendBroadcast(loadedIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// get expander data
				Playlist expandedPlaylist = null;
				// Expanding works on the static current playlist, set by an earlier load, an
				// earlier expand or setCurrentPlaylist.
				Playlist playlist = currentPlaylist;

				// The current playlist must not be null.
				if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String PLAYLIST_ID = playlist.id;
				// All four resource IDs default to 0. getStringArray throws
				// Resources.NotFoundException for an ID that names no array, so a caller must
				// supply all four.
				final int FILES_RES_ID = intent.getIntExtra(
					EXTRA_FILES_RES_ID, 0);
				final int TITLES_RES_ID = intent
					.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int DESCRIPTIONS_RES_ID = intent
					.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int TRACK_TYPES_RES_ID = intent
					.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String FILENAME = intent.getStringExtra(
					EXTRA_FILENAME);
				// An empty filename turns saving off whatever the flag says; a null filename
				// passes this test and is then rejected by savePlaylist with ERROR_SAVING.
				final boolean SAVE_AFTER_EXPANDING = !"".equals(FILENAME) && intent
					.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Resources resources;

				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				// Expand the loaded playlist.
				else if (playlist != null
					&& (resources = getResources()) != null)
				{
					// The expander is stored in the field before the slow work, so a concurrent
					// cancel or onDestroy can reach it.
					expander = new Playlist.PlaylistExpander(
						playlist.id, playlist.title);
					if (expander != null)
					{
						String[] FILES = resources
							.getStringArray(FILES_RES_ID);
						String[] TITLES = resources
							.getStringArray(TITLES_RES_ID);
						String[] DESCRIPTIONS = resources
							.getStringArray(DESCRIPTIONS_RES_ID);
						String[] TRACK_TYPES = resources
							.getStringArray(TRACK_TYPES_RES_ID);

						// Copy properties from the playlist to the expander.
						expander.description = playlist.description;
						expander.image = playlist.image;
						expander.author = playlist.author;
						expander.copyright = playlist.copyright;

						// Store expanded playlist.
						expandedPlaylist = expander.addItems(
							FILES, TITLES, DESCRIPTIONS, TRACK_TYPES).build();
					}
				}

				// Check if canceled.
				if (this.expander != null && this.expander.isCancelled())
				{
					// This is checked after building, so a cancel during addItems discards the
					// result even if build returned a playlist.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, PLAYLIST_ID);
				}
				else if (expandedPlaylist != null)
				{
					// Status becomes EXPANDED before the hand-off and broadcast; a requested save
					// then overwrites it with SAVING and then SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);

					// Pass the playlist to the audio service.
					AudioService.onPlaylistExpanded(expandedPlaylist);

					// Notify the receivers that the playlist was expanded.
					if (expandedPlaylist != null)
					{
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(
							BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Store expanded playlist as current playlist.
						currentPlaylist = expandedPlaylist;

						expandedIntent.putExtra(
							EXTRA_PLAYLIST_ID, expandedPlaylist.id);

						// Broadcast the message.
						broadcastManager.sendBroadcast(expandedIntent);
					}

					// Save the expanded playlist, if requested.
					if (SAVE_AFTER_EXPANDING)
					{
						savePlaylist(expandedPlaylist, FILENAME);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, PLAYLIST_ID);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again itself, and it reports a null current playlist or
				// a missing filename as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				// Save the current playlist.
				savePlaylist(currentPlaylist,
					intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Puts a fresh loader in the field, loads the file, and builds a playlist only when the load
	 * was neither cancelled, failed nor too old; every other outcome returns null.
	 */
	private Playlist loadPlaylist(
		final String FILENAME, long maxAgeMillis)
	{
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null)
		{
			try
			{
				// The clock is read before loading, so time spent in load does not count toward
				// the playlist's age.
				long nowMillis = System.currentTimeMillis();
				loader.load(this, FILENAME);
				// If the loader was cancelled rather than failed, neither branch runs and status
				// stays LOADING until onHandleIntent reports the cancel.
				if (!loader.isCancelled()
					&& !loader.hasFailed())
				{
					// Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before now,
					// DELTA is 90000000, so status becomes STALE and null is returned. A timestamp
					// in the future gives a negative DELTA and also counts as stale. A
					// maxAgeMillis of 0 or less skips the check entirely.
					final long DELTA = nowMillis - loader.timestampMillis;
					if (maxAgeMillis > 0
						&& (DELTA < 0 || DELTA > maxAgeMillis))
					{
						// Report stale playlist.
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Pass the loaded playlist to the audio service.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is caught before its superclass IOException, so a missing
				// file is reported as NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Saves through a loader that wraps the playlist, replacing the loader field. It ends with
	 * either a SAVED broadcast or an error broadcast carrying ERROR_SAVING.
	 */
	private void savePlaylist(
		final Playlist PLAYLIST, final String FILENAME)
	{
		Playlist playlist = PLAYLIST;
		if (playlist == null || FILENAME == null || "".equals(FILENAME))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(FILENAME, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
		{
			return;
		}
		try
		{
			loader.save(this, FILENAME);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(FILENAME);
			return;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(FILENAME, null);
	}

	/**
	 * Keeps the in-memory status and the stored copy in step. broadcastError reads the field, so
	 * status must be set before any error broadcast.
	 */
	private void setStatus(PlaylistStatus value)
	{
		status = value;
		storeStatus(PREFS_KEY_STATUS, value);
	}

	private void storeStatus(
		final String KEY, PlaylistStatus value)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
			MODE_PRIVATE);
		SharedPreferences.Editor editor;

		if (prefs != null && (editor = prefs.edit()) != null)
		{
			editor.putString(KEY, value.name());
			// commit writes synchronously on this worker thread before returning.
			editor.commit();
		}
	}

	/**
	 * Reads the stored status, so it works without a running service, and returns UNKNOWN if
	 * nothing was ever stored. valueOf throws IllegalArgumentException if the stored name matches
	 * no PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
			MODE_PRIVATE);

		if (prefs != null && prefs.contains(PREFS_KEY_STATUS))
		{
			status = PlaylistStatus.valueOf(prefs
				.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A max age of 0 makes loadPlaylist skip the staleness check, so any readable file loads
	 * regardless of its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent loadIntent = new Intent(
			ACTION_LOAD, null, context,
			AudioplayerPlaylistManager.class);
		loadIntent.putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return loadIntent;
	}

	private void broadcastSaved(final String FILENAME)
	{
		Intent intent = new Intent();
		intent.setAction(
			BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FILENAME, FILENAME);

		// Broadcast the message.
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The status extra comes from the field, which is why callers call setStatus first; the
	 * filename and playlist ID extras are added only when they are non-null.
	 */
	private void broadcastError(
		final String FILENAME, final String PLAYLIST_ID)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Store status.
		intent.putExtra(EXTRA_STATUS, status.name());

		// Add optional extras.
		if (FILENAME != null)
		{
			intent.putExtra(EXTRA_FILENAME, FILENAME);
		}
		if (PLAYLIST_ID != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, PLAYLIST_ID);
		}

		// Broadcast the message.
		broadcastManager.sendBroadcast(intent);
	}
}
