/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * picking the work by intent action and reporting results through local broadcasts that carry the
 * filename, the playlist id or the status name. A load reads a file through a
 * Playlist.PlaylistLoader and checks the file's age. If the playlist is fresh and not cancelled,
 * it becomes the static current playlist. An expand builds a larger playlist from four
 * string-array resources on top of that current playlist, and it can chain into a save. Every
 * status change goes through setStatus, which stores the status in a volatile field and also
 * commits it to private shared preferences, so the static helpers can read it from another
 * component. A CANCEL intent is handled in onStartCommand on the main thread, before it is queued,
 * by raising the cancelled flag and cancelling any live loader or expander.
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

public class Audioplayer_1577815467_3dd26210ff_4470b26da7_PlaylistManager extends IntentService {

	private LocalBroadcastManager broadcastManager;
	/**
	 * Written on the worker thread and read by onDestroy and broadcastError, so it is volatile for
	 * cross-thread visibility.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a CANCEL intent, and nothing here resets it. For the rest of this service
	 * instance, every LOAD therefore ends as CANCELLED_LOADING, and every EXPAND with a current
	 * playlist ends as CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so it outlives any one service instance. It is replaced only after a load or expand
	 * that succeeds and is not cancelled.
	 */
	private static Playlist currentPlaylist;
	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	public Audioplayer_1577815467_3dd26210ff_4470b26da7_PlaylistManager() {
		super("Audioplayer_1577815467_3dd26210ff_4470b26da7_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this manager, which depends on onCreate running before any
		// onHandleIntent call.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// cancel a running load unless a save is in progress
		if (status != PlaylistStatus.SAVING
				&& playlistLoader != null) {
			if (playlistLoader.isRunning() || playlistLoader.isPending()) {
				playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}

		// Unlike the loader, the expander is cancelled whatever the current status is.
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel reaches a request
		// that is still running on the worker thread.
		if (intent != null) {
			if ("com.ixlerel.dev5820.app63127.Audioplayer_1577815467_3dd26210ff_4470b26da7.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.ixlerel.dev5820.app63127.Audioplayer_1577815467_3dd26210ff_4470b26da7.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.FILENAME");
				// The default is 86400000 ms, which is 24 hours. createLoadIntent always passes 0,
				// which turns off the age check in loadPlaylist.
				final long maxAge = intent.getLongExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist p = loadPlaylist(filename, maxAge);
					// The result is published only when there is no cancel flag and neither the
					// loader nor any expander left from an earlier EXPAND reports cancelled.
					if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
						if (p != null){
							if (p != null) {
								final Intent i = new Intent();
								i.setAction("com.ixlerel.dev5820.app63127.Audioplayer_1577815467_3dd26210ff_4470b26da7.PlaylistManager.broadcast.PLAYLIST_LOADED");
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is made current before the broadcast, so a receiver
								// that calls getCurrentPlaylist already sees it.
								setCurrentPlaylist(p);
								i.putExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.FILENAME", filename);
								i.putExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.PLAYLIST_ID", p.id);
								broadcastManager.sendBroadcast(i);
							}
						} else {
							final Intent i = new Intent();
							i.setAction("com.ixlerel.dev5820.app63127.Audioplayer_1577815467_3dd26210ff_4470b26da7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The status name tells receivers why there is no playlist, for
							// example STALE versus NOT_FOUND or ERROR_LOADING, as set inside
							// loadPlaylist.
							i.putExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.STATUS", status.name());
							i.putExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(i);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if ("com.ixlerel.dev5820.app63127.Audioplayer_1577815467_3dd26210ff_4470b26da7.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// check if a playlist is ready for expanding
				final Playlist p = getCurrentPlaylist();
				Playlist expandedPlaylist = null;
				String playlistId;
				if (p != null) {
					playlistId = p.id;
					// All four ids must name string-array resources, because the default of 0 is
					// not a valid resource id for getStringArray.
					final int filesResId = intent.getIntExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String saveFilename = intent.getStringExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.FILENAME");
					// A missing filename (null) still passes the first test, because
					// !"".equals(null) is true, so only the boolean extra decides. savePlaylist
					// then rejects the null name with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
						return;
					} else if (p != null) {
						final Resources res = getResources();
						if (res != null) {
							playlistExpander = new Playlist.PlaylistExpander(p.id, p.title);
							if (playlistExpander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								
								// expand the playlist
								playlistExpander.author = p.author;
								playlistExpander.category = p.category;
								playlistExpander.description = p.description;
								playlistExpander.artwork = p.artwork;
								// The author, category, description and artwork are copied, so the
								// expanded playlist keeps the current playlist's id, title and
								// metadata and only gains tracks.
								expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// This catches a cancel sent from the main thread while addTracks or build was
					// running.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is notified with the expanded playlist, which becomes
						// current just below.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if (expandedPlaylist != null) {
							final Intent i = new Intent();
							i.setAction("com.ixlerel.dev5820.app63127.Audioplayer_1577815467_3dd26210ff_4470b26da7.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast
							// goes out.
							setCurrentPlaylist(expandedPlaylist);

							i.putExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(i);
						}
						
						if (saveAfterExpanding) {
							// The save runs on the same worker thread after the broadcast, so the
							// status moves from EXPANDED to SAVING and then to SAVED or
							// ERROR_SAVING.
							savePlaylist(expandedPlaylist, saveFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.ixlerel.dev5820.app63127.Audioplayer_1577815467_3dd26210ff_4470b26da7.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist p = getCurrentPlaylist();
				final String filename = intent.getStringExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.FILENAME");
				// With no current playlist, savePlaylist reports ERROR_SAVING.
				savePlaylist(p, filename);
			} else if ("com.ixlerel.dev5820.app63127.Audioplayer_1577815467_3dd26210ff_4470b26da7.PlaylistManager.action.CANCEL".equals(action)) {
			}
		}
	}
	
	/**
	 * Returns a playlist only on the fresh path. Otherwise it returns null, with status set to
	 * STALE, NOT_FOUND or ERROR_LOADING, or left as LOADING when the loader was cancelled, for
	 * onHandleIntent to report.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist p = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// check playlists modified time to compare with maxAge
				long currentTime = System.currentTimeMillis();
				
				// load playlist from file
				playlistLoader.readFile(this, fileName);
				
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// Example: with maxAge 86400000 and a file modified 25 hours ago, deltaTime is
					// 90000000, which exceeds maxAge, so the result is STALE. A modified time in
					// the future gives a negative delta and is also stale. A maxAge of 0 or less
					// skips the check.
					long deltaTime = currentTime - playlistLoader.modifiedTime;
					if (maxAge > 0 && (deltaTime < 0 || deltaTime > maxAge)) {
						// if playlist is too old
						setStatus(PlaylistStatus.STALE);
					} else {
						// create playlist object from the reader
						p = playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before the caller checks for
						// cancellation, so it is notified even when the caller later reports
						// CANCELLED_LOADING.
						AudioService.onPlaylistLoaded(p);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException must be caught before IOException because it is a
				// subclass, and this order gives a missing file its own status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}
	
	private void savePlaylist(Playlist p, String filename) {
		// A null playlist, or a null or empty filename, gives ERROR_SAVING without touching any
		// file.
		if (p == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the loader field, so while the write runs, onDestroy sees status
			// SAVING and leaves the write alone.
			playlistLoader = new Playlist.PlaylistLoader(p);
			if (playlistLoader != null) {
				try {
					// save playlist to file
					playlistLoader.writeFile(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * The status is kept both in memory and in preferences, and the static helpers below read only
	 * the preferences copy.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		saveStatus("STATUS", s);
	}
	
	private void saveStatus(String key, PlaylistStatus s) {
        SharedPreferences preferences = getSharedPreferences("com.ixlerel.dev5820.app63127.Audioplayer_1577815467_3dd26210ff_4470b26da7.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
        	SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
            	editor.putString(key, s.name());
	            // commit writes synchronously, so a loadStatus call made after setStatus returns
	            // sees the new value.
	            editor.commit();
            }
        }
	}
	
	static PlaylistStatus loadStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = c.getSharedPreferences("com.ixlerel.dev5820.app63127.Audioplayer_1577815467_3dd26210ff_4470b26da7.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
        	// valueOf throws if the stored string is not a PlaylistStatus name. Here only
        	// saveStatus writes this key, and it always writes s.name().
        	status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
	}
	
	/**
	 * The persisted status outlives the service, so these checks report the last committed status
	 * even when no request is running.
	 */
	static boolean isExpanding(ContextWrapper c) {
		return loadStatus(c) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus s = loadStatus(c);
		return s == PlaylistStatus.LOADING
		|| s == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus s = loadStatus(c);
		return s == PlaylistStatus.SAVING
		|| s == PlaylistStatus.EXPANDING;
	}
	
	static Intent createLoadIntent(Context c, String filename) {
		final Intent i = new Intent("com.ixlerel.dev5820.app63127.Audioplayer_1577815467_3dd26210ff_4470b26da7.PlaylistManager.action.LOAD", null, c, Audioplayer_1577815467_3dd26210ff_4470b26da7_PlaylistManager.class);
		i.putExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.FILENAME", filename);
		i.putExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return i;
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent i = new Intent();
		i.setAction("com.ixlerel.dev5820.app63127.Audioplayer_1577815467_3dd26210ff_4470b26da7.PlaylistManager.broadcast.PLAYLIST_SAVED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * The STATUS extra carries whatever status was set just before the call, and the filename and
	 * id extras are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent i = new Intent();
		i.setAction("com.ixlerel.dev5820.app63127.Audioplayer_1577815467_3dd26210ff_4470b26da7.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null) {
			i.putExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.FILENAME", filename);
		}
		
		if (playlistId != null) {
			i.putExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * This is the common prefix of every action and broadcast string used above.
	 */
	public static String getActionPrefix() {
		return "com.ixlerel.dev5820.app63127.Audioplayer_1577815467_3dd26210ff_4470b26da7.PlaylistManager.";
	}
}
