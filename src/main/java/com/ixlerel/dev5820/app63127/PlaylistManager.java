/*
 * Loads, expands and saves playlists in the background as an IntentService, so intents run one at
 * a time on a single worker thread. Each status change is stored both in a field and in
 * SharedPreferences, and the static getStatus helpers read it back from any Context. Results go
 * out as local broadcasts named with getActionPrefix(). The static current playlist is shared
 * across calls: LOAD and EXPAND replace it, while EXPAND and SAVE read it, so EXPAND needs an
 * earlier LOAD or setCurrentPlaylist. CANCEL takes effect in onStartCommand, on the main thread,
 * by setting flags that onHandleIntent checks after each long step.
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

public class PlaylistManager extends IntentService {
	
	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
	 * the main thread; it starts as UNKNOWN and then mirrors the value setStatus stores.
	 */
	private volatile PlaylistStatus status;
	
	/**
	 * Static, so it outlives any one service instance; a successful LOAD or EXPAND replaces it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Set the {@link Playlist} currently being managed by the PlaylistManager.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * Get the {@link Playlist} currently being managed by the PlaylistManager.
	 * @return Playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Holds the loader of the latest load or save so that onStartCommand and onDestroy, on the
	 * main thread, can mark it cancelled; each new load or save replaces it.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	
	/**
	 * Keeps the last expander even after its run ends, so a cancelled one still makes a later LOAD
	 * report CANCELLED_LOADING.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Set only by CANCEL and never reset, so every later LOAD or EXPAND handled by this same
	 * instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	
	public PlaylistManager() {
		// The string names the worker thread IntentService creates.
		super("Audioplayer_1577831773_e526156346_fab1b7ceef_PlaylistManager");
		this.status = PlaylistStatus.UNKNOWN;
	}
	
	public static String getActionPrefix() {
		// Actions and broadcasts are this prefix plus a suffix, e.g. prefix + "action.LOAD" or
		// prefix + "broadcast.ERROR".
		return "com.ixlerel.dev5820.app63127.Audioplayer_1577831773_e526156346_fab1b7ceef.PlaylistManager.";
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled; every result broadcast goes through it and stays
		// within the app process.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While status is SAVING the loader is left alone, so a save in progress is not flagged
		// cancelled when the service is destroyed.
		if(this.status != PlaylistStatus.SAVING) {
			if(this.playlistLoader != null) {
				if(this.playlistLoader.isLoading() || this.playlistLoader.isSaving()) {
					this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;	
				}
			}
		}
		if(this.playlistExpander != null) {
			if(this.playlistExpander.isStarted() || this.playlistExpander.isRunning()) {
				this.playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so CANCEL reaches a load or expand
		// already running on the worker thread instead of waiting behind it.
		if(intent != null) {
			final String action = intent.getAction();
			if((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if(this.playlistLoader != null) {
					this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;	
				}
				if(this.playlistExpander != null) {
					this.playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// Every intent, CANCEL included, is still queued for onHandleIntent; CANCEL does nothing
		// there.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * @see android.app.IntentService#onHandleIntent(Intent) android.app.IntentService.onHandleIntent(Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if((getActionPrefix() + "action.LOAD").equals(action)) {	
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.FILENAME");
				// 86400000 ms is 24 hours, the default when the extra is absent; createLoadIntent
				// passes 0 instead, which turns off the age check in loadPlaylist.
				final long maxAgeMillisecs = intent.getLongExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if(filename != null && !"".equals(filename)) {
					final Playlist p = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked only after loadPlaylist returns, and any of the
					// three flags counts, including a cancelled expander left from an earlier
					// EXPAND.
					if(this.cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if(p != null) {
							if(p != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is stored before the broadcast is sent, so
								// receivers that call getCurrentPlaylist see the new one.
								PlaylistManager.currentPlaylist = p;
								broadcastIntent.putExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.FILENAME", filename);
								broadcastIntent.putExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.PLAYLIST_ID", p.id);
								this.broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
						else {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status loadPlaylist left (STALE, NOT_FOUND or
							// ERROR_LOADING) so receivers can tell why.
							broadcastIntent.putExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.STATUS", this.status.name());
							broadcastIntent.putExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.FILENAME", filename);
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}	
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist p = currentPlaylist;
				if(p != null) {
					Playlist expanded = null;
					final String playlistId = p.id;
					// All four resource ids must be supplied: 0 is not a valid id, and
					// Resources.getStringArray throws Resources.NotFoundException for it.
					final int idsResId = intent.getIntExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.FILES_RES_ID", 0);
					final int namesResId = intent.getIntExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.FILENAME");
					// A null filename passes this test; if SAVE_AFTER_EXPANDING is true,
					// savePlaylist then reports ERROR_SAVING for it.
					final boolean save = !"".equals(filename) && intent.getBooleanExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// A CANCEL received before this EXPAND began ends it here, before any expander
					// is built.
					if(this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
						return;
					}
					else {
						if(p != null) {
							final Resources res = getResources();
							if(res != null) {
								// Stored in the field before expand runs, so a CANCEL arriving
								// during the expansion can call cancel() on it.
								this.playlistExpander = new Playlist.PlaylistExpander(p.id, p.title);
								if(this.playlistExpander != null) {
									final String[] ids = res.getStringArray(idsResId);
									final String[] names = res.getStringArray(namesResId);
									final String[] descriptions = res.getStringArray(descriptionsResId);
									final String[] trackTypes = res.getStringArray(trackTypesResId);
									this.playlistExpander.description = p.description;
									this.playlistExpander.author = p.author;
									this.playlistExpander.category = p.category;
									this.playlistExpander.imageUrl = p.imageUrl;
									expanded = this.playlistExpander.expand(ids, names, descriptions, trackTypes).build();
								}
							}
						}
					}
					// Only the expander's own flag is checked here; CANCEL in onStartCommand also
					// cancels the expander, so it is seen either way.
					if(this.playlistExpander != null && this.playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						if(expanded != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// Receives the expanded playlist.
							AudioService.onPlaylistExpanded(expanded);
							if(expanded != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								PlaylistManager.currentPlaylist = expanded;
								broadcastIntent.putExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
								this.broadcastManager.sendBroadcast(broadcastIntent);
							}
							// Saving comes after the EXPANDED broadcast, and savePlaylist then
							// overwrites the status with SAVING and then SAVED or ERROR_SAVING.
							if(save) {
								savePlaylist(expanded, filename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// With no current playlist there is no id or filename to report, so the error
					// broadcast carries only the status.
					broadcastError(null, null);
				}
			}
			else if((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static current playlist is at this moment; if it is null,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.FILENAME"));
			}
			else if((getActionPrefix() + "action.CANCEL").equals(action)) {
			}
		}
	}
	
	/**
	 * Returns a playlist only if the load was not cancelled, had no error and passed the age
	 * check; otherwise it returns null with STALE, ERROR_LOADING or NOT_FOUND set. A cancelled
	 * load without an error returns null and leaves LOADING. Example: maxAge 86400000 with a
	 * timestamp 25 hours old gives an age of 90000000, which is more than the limit, so the status
	 * is STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist p = null;
		this.playlistLoader = new Playlist.PlaylistLoader();
		if(this.playlistLoader != null) {
			try {
				// The time is read before loading starts, so time spent reading the file does not
				// count toward the data's age.
				final long now = System.currentTimeMillis();
				this.playlistLoader.load(this, filename);
				if(!this.playlistLoader.isCancelled() && !this.playlistLoader.hasError()) {
					final long dataAgeMillisecs = now - this.playlistLoader.timestamp;
					// A maxAge of 0 or less skips the check; a negative age, meaning the timestamp
					// is in the future, is treated as stale.
					if(maxAgeMillisecs > 0 && ( (dataAgeMillisecs < 0) || (dataAgeMillisecs > maxAgeMillisecs))) {
						setStatus(PlaylistStatus.STALE);	
					}
					else {
						p = this.playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Called on the worker thread before onHandleIntent stores the playlist
						// and broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(p);
					}
				}
				else if(this.playlistLoader.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}
	
	private void savePlaylist(Playlist p, String filename) {
		// Rejects a null playlist or a null or empty filename without building a loader.
		if(p == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces any previous loader; because the status is SAVING, onDestroy leaves this one
		// alone.
		this.playlistLoader = new Playlist.PlaylistLoader(p);
		if(this.playlistLoader == null) {
			return;
		}
		else {
			try {
				this.playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		// The field and the stored copy are updated together; commit() writes synchronously, so
		// getStatus sees the new value once this returns.
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPrefs = getSharedPreferences("com.ixlerel.dev5820.app63127.Audioplayer_1577831773_e526156346_fab1b7ceef.PlaylistManager", MODE_PRIVATE);
		if(sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if(editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Reads the stored status and returns UNKNOWN when none is stored; the value outlives service
	 * instances, so it is the last status any of them set. saveStatus stores name(), which valueOf
	 * maps back to the constant.
	 */
	static PlaylistStatus getStatus(final ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPrefs = ctx.getSharedPreferences("com.ixlerel.dev5820.app63127.Audioplayer_1577831773_e526156346_fab1b7ceef.PlaylistManager", MODE_PRIVATE);
		if(sharedPrefs != null) {
			if(sharedPrefs.contains("STATUS")) {
				final String statusName = sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}
	
	static boolean isExpanding(final ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Each helper reads the stored status once, so both comparisons test the same value.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
		final PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper ctx) {
		final PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Create an Intent for loading a Playlist.
	 * @return Intent
	 */
	static Intent createLoadIntent(final Context ctx, String pathToFile) {
		// Passes a max age of 0, so the file is accepted however old its data is; start it with
		// startService.
		final Intent i = new Intent(getActionPrefix() + "action.LOAD", null, ctx, PlaylistManager.class);
		i.putExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.FILENAME", pathToFile);
		i.putExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return i;
	}	
	
	private void broadcastSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.FILENAME", filename);
		this.broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name is always included, so receivers can tell failures apart; FILENAME and
		// PLAYLIST_ID are added only when they are non-null.
		intent.putExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.STATUS", this.status.name());
		if(filename != null) {
			intent.putExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.FILENAME", filename);	
		}
		if(playlistId != null) {
			intent.putExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.broadcastManager.sendBroadcast(intent);
	}
	
}
