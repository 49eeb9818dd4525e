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
 * IntentService that loads, expands and saves playlists one intent at a time on its worker thread,
 * reporting each outcome as a local broadcast and as a status persisted to shared preferences.
 */
public class Audioplayer_1577832832_c8a34ac4a0_6b6243924a_PlaylistManager extends IntentService
{
	// ======== Class ======== //
	
	// constants
	
	private static final String PLAYLIST_MANAGER_PREFS = "com.ixlerel.dev5820.app63127.Audioplayer_1577832832_c8a34ac4a0_6b6243924a.PlaylistManager";
	private static final String ACTION_PREFIX = "com.ixlerel.dev5820.app63127.Audioplayer_1577832832_c8a34ac4a0_6b6243924a.PlaylistManager.";
	/**
	 * This prefix differs from ACTION_PREFIX, so extra keys do not share the action namespace.
	 */
	private static final String PARAM_PREFIX = "com.ixlerel.dev5820.app63127.PlaylistManager.extra.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String EXTRA_FILENAME = PARAM_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE = PARAM_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = PARAM_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = PARAM_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = PARAM_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = PARAM_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = PARAM_PREFIX + "SAVE_AFTER_EXPANDING";

	private static final String EXTRA_STATUS = PARAM_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = PARAM_PREFIX + "PLAYLIST_ID";

	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";


	// Most recently loaded or expanded playlist
	private static Playlist cachedPlaylist;

	/**
	 * The cache is static and unsynchronized, so the most recent writer wins for every component
	 * in the process.
	 */
	static void setCachedPlaylist(Playlist playlist) {
		cachedPlaylist = playlist;
	}

	static Playlist getCachedPlaylist() {
		return cachedPlaylist;
	}
	

	// ======= Non-Class ===== //
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the main thread in onStartCommand and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelRequested;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander builder;

	private LocalBroadcastManager broadcastManager;

	public Audioplayer_1577832832_c8a34ac4a0_6b6243924a_PlaylistManager() {
		super("Audioplayer_1577832832_c8a34ac4a0_6b6243924a_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/*
	 * If this service is requested to be killed while the loader is doing something. Set the
	 * load state flag to cancel it.
	 */ 
	@Override
    public void onDestroy() {

		// stop loading or building
		if (status != PlaylistStatus.SAVING) {
			// A save in progress is left to finish so a partly written file is not abandoned.
			if (loader != null && (loader.isReading() || loader.isWriting())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
   		}

		if (builder != null && (builder.isRunning() || builder.isPending())) {
			builder.cancel();
		}
   		
		super.onDestroy();
    }	

	/**
	 * Handles cancel requests right away, before the queued intents are processed.
     */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

	    if (intent != null) {
            final String action = intent.getAction();

            // Cancel is handled here on the main thread because queued intents would otherwise
            // wait behind the running load or expand.
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (builder != null) {
                    builder.cancel();
                }

                // Once set, cancelRequested is never reset, so every later intent in this instance
                // is treated as cancelled.
                this.stopSelf();
            }
        }

		// Cancel intents are still queued and reach onHandleIntent, which ignores their action.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
    protected void onHandleIntent(Intent intent) {
		
        if (intent != null) {
			final String action = intent.getAction();
			
        	if (ACTION_LOAD.equals(action)) {

        		setStatus(PlaylistStatus.LOADING);
                
    			final String filename = intent.getStringExtra(EXTRA_FILENAME);
    			// default maximum age: one day
    			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
    			
    			// A missing or empty filename skips loading and reports ERROR_LOADING.
    			if (filename != null && !"".equals(filename)) {
    				Playlist playlist = loadPlaylist(filename, maxAge);

                    // a cancelled request only reports an error
                    if (cancelRequested || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            // receivers get the playlist itself from the static cache
                            cachedPlaylist = playlist;
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing was loaded, for example STALE or
                        // NOT_FOUND.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
    			}
    			else {
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	    			broadcastError(filename, null);
    			}                
            } else if (ACTION_EXPAND.equals(action)) {
	        	
        		setStatus(PlaylistStatus.EXPANDING);

				// Expansion starts from whatever playlist was last cached by a load or expand.
				final Playlist conf = cachedPlaylist;

				if (conf != null) {
					final String confPlaylistId = conf.id;
					Playlist playlist = null;

					// get array resource IDs so we can then get the actual string array resource
					final int textFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int textTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int textDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int textTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes this check; savePlaylist then reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			    	// create a new playlist from the given arrays
			    	
		            // a cancelled request only reports an error
		            if (cancelRequested) {
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			broadcastError(null, conf != null ? conf.id : null);
		    			return;
		            }
		            // create playlist from the string array resources
		            else if (conf != null) {							
		                Resources res = getResources();

		                if (res != null) {
			                // Only the id, title and album fields of the source are carried over;
			                // its tracks are replaced by the resource arrays.
			                builder = new Playlist.PlaylistExpander(conf.id, conf.title);
			                
			                if (builder != null) {
			        			// get text resources
			        			String[] tmpFiles 			= res.getStringArray(textFilesResId);
			        			String[] tmpTitles 			= res.getStringArray(textTitlesResId);
			        			String[] tmpDescriptions 	= res.getStringArray(textDescriptionsResId);
			        			String[] tmpTrackTypes 		= res.getStringArray(textTrackTypesResId);

			        			builder.albumArtUrl = conf.albumArtUrl;
								builder.albumInfoUrl = conf.albumInfoUrl;
								builder.albumArtFilename = conf.albumArtFilename;
			        			builder.albumArtUrlHighRes = conf.albumArtUrlHighRes;

			        			playlist = builder.addTracks(tmpFiles, tmpTitles, tmpDescriptions, tmpTrackTypes).build();
			                }
		                }
		            }
					
					// could be that the build task has been stopped
					if (builder != null && builder.isCancelled()) {
			        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, confPlaylistId);
					}
					else if (playlist != null) {
			        	setStatus(PlaylistStatus.EXPANDED);
						// pass the expanded playlist on to the AudioService
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							// broadcast that the playlist has been expanded
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							// The expanded playlist replaces the source in the cache before
							// receivers are told.
							cachedPlaylist = playlist;
							broadcastManager.sendBroadcast(broadcast);
						}
		
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
				        }
		            }
		            else {
		            	setStatus(PlaylistStatus.ERROR_EXPANDING);
		    			broadcastError(null, confPlaylistId);
		            }
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
            } else if (ACTION_SAVE.equals(action)) {
                
        		setStatus(PlaylistStatus.SAVING);
        		
        		final String filename = intent.getStringExtra(EXTRA_FILENAME);
        		
   				// Saves whatever is cached now; a null cache or filename ends in ERROR_SAVING.
   				savePlaylist(cachedPlaylist, filename);
            }
        }			
    }

	/**
	 * Loads a playlist. Could fail if not loaded or if the expiry is outdated.
	 * @param filename Internal filename of the cached file
	 * @param maxAge (in milliseconds) if time difference between NOW and the last time the playlist was fetched is older, then flag it as STALE
	 * @return the playlist, or null if loading failed, was cancelled or the playlist is stale
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		
		if (loader != null) {
			try {
				// Taken before the read so the age reflects when the request began.
				long now = System.currentTimeMillis();
				loader.read(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					long loaded = loader.timestamp;
					long diff = now - loaded;
					
					// refresh needed?
					boolean isStale = maxAge > 0 && (diff < 0 || diff > maxAge);
					
					if (isStale) {
			        	setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.toPlaylist(this);
			        	setStatus(PlaylistStatus.FRESH);
						// pass the loaded playlist on to the AudioService
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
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

	/**
	 * Saves a playlist to disk
	 * @param playlist Playlist to save
	 * @param filename Name to save file to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		 if (playlist != null) {
			
	        if (filename != null && !"".equals(filename)) {
	        	setStatus(PlaylistStatus.SAVING);
	        	
	        	// Replaces the loader field, so a later cancel targets the writer instead of the
	        	// earlier reader.
	        	loader = new Playlist.PlaylistLoader(playlist);
	        	
	    		if (loader == null) {
	    			return;
	    		}
	    		try
	    		{
	    			loader.write(this, filename);
			        setStatus(PlaylistStatus.SAVED);
			        broadcastPlaylistSaved(filename);
			        return;
	    		}
	    		catch(IOException ioex)
	    		{
	    			ioex.printStackTrace();
	    		} 
    		}
        }
	    // Reached on a null playlist, an empty filename or a failed write.
	    setStatus(PlaylistStatus.ERROR_SAVING);
	    broadcastError(filename, null);
	}
	
	/**
	 * Set playlist operation status, which can be read out later
	 * @param newStatus One of the predefined constants
	 */
	private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
    	// Persisted so other components can query the state through readStatus without binding to
    	// the service.
    	saveStatus("STATUS", newStatus);
	}
	
	/**
	 * Writes a status to the shared preferences
	 * @param key Key to store the status under
	 * @param value Value to write to file
	 */
	private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences(PLAYLIST_MANAGER_PREFS, 0);
        if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
	        if (editor != null) {
				editor.putString(key, value.name());
		        // commit blocks until written, so readers in another component see the new status
		        // at once.
		        editor.commit();
	        }
		}
	}

	/**
	 * Returns status of playlist operation from shared preferences
	 * @param context Current context
	 * @return the stored status, or UNKNOWN if no status is stored
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus name = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, 0);

        if (settings != null && settings.contains("STATUS")) {
			// valueOf throws if the stored name no longer matches a constant.
			return PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        
        return name;
	}
	
	/**
	 * Check to see if the playlist manager is currently expanding a playlist
	 * @param context Current context
	 * @return true if a playlist is being expanded, false otherwise
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		boolean expanding = readStatus(context) == PlaylistStatus.EXPANDING; 
		return expanding;
	}

	/**
	 * Check to see if the playlist manager is currently loading or expanding a playlist
	 * @param context Current context
	 * @return true if a playlist is being loaded or expanded, false otherwise
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus currentStatus = readStatus(context); 
		boolean similar = currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
		return similar;
	}

	/**
	 * Check to see if the playlist manager is currently saving or expanding a playlist
	 * @param context Current context
	 * @return true if a playlist is being saved or expanded, false otherwise
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus currentStatus = readStatus(context); 
		boolean similar = currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
		return similar;
	}
	
	/** 
	 * Creates an intent for loading a playlist
	 * @param context Current context
	 * @param filename Name of file to load
	 * @return Intent object with the file name and no maximum age
	 */
	static Intent createLoadIntent(Context context, String filename) {
    	// create intent for the various operations
 		Intent intentAction = new Intent(ACTION_LOAD, null, context, Audioplayer_1577832832_c8a34ac4a0_6b6243924a_PlaylistManager.class);
        intentAction.putExtra(EXTRA_FILENAME, filename);
        // 0 disables the age check
        intentAction.putExtra(EXTRA_MAX_AGE, 0L);
	
        return intentAction;    	
	}	
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastError(String filename, String playlistId)	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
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
     * @return prefix shared by the actions and broadcasts of this service
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }	
}
