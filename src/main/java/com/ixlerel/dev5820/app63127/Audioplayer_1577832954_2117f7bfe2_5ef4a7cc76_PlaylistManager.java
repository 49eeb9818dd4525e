/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. The static currentPlaylist is
 * shared across service instances: a successful load or expand replaces it inside the broadcast
 * helpers, while SAVE and EXPAND read it, so an expand or save needs an earlier load or
 * setCurrentPlaylist. Each step records a PlaylistStatus both in the field and in private shared
 * preferences, so other components can poll it through the static is* helpers. A CANCEL intent is
 * caught in onStartCommand on the main thread, before it is queued, and sets flags that the worker
 * checks after each long step.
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

public class Audioplayer_1577832954_2117f7bfe2_5ef4a7cc76_PlaylistManager extends IntentService
{
	/**
	 * Local broadcasts stay inside the app process; this is only assigned in onCreate, which runs
	 * before any intent is handled.
	 */
	private LocalBroadcastManager broadcaster;
	/**
	 * The loader and expander are volatile because the main thread (onStartCommand, onDestroy)
	 * cancels them while the worker thread is still using them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives this service instance; it is replaced by broadcastLoaded,
	 * broadcastExpanded and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * This flag is only ever set to true, by a cancel intent, and it stays set for the life of
	 * this instance; LOAD and EXPAND both check it.
	 */
	private volatile boolean cancelled;

	/**
	 * The broadcast actions share this prefix, which getActionPrefix exposes so receivers can
	 * build their filters from it.
	 */
	private static final String ACTION_PREFIX = 
		"com.ixlerel.dev5820.app63127.Audioplayer_1577832954_2117f7bfe2_5ef4a7cc76.PlaylistManager.";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	/**
	 * Extras use a shorter prefix than the actions do, so extra keys cannot be built from
	 * ACTION_PREFIX.
	 */
	private static final String EXTRA_PREFIX = "com.ixlerel.dev5820.app63127.PlaylistManager.extra.";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	private static final String PREFERENCES_NAME = 
		"com.ixlerel.dev5820.app63127.Audioplayer_1577832954_2117f7bfe2_5ef4a7cc76.PlaylistManager";
	private static final String PREFERENCES_KEY_STATUS = "STATUS";

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/*
	 * Constructors 
	 */
	
	public Audioplayer_1577832954_2117f7bfe2_5ef4a7cc76_PlaylistManager()
	{
		super("Audioplayer_1577832954_2117f7bfe2_5ef4a7cc76_PlaylistManager");
	}
	
    /*
     * Helpers to create intents
     */
    
	static Intent createLoadIntent(final Context context, final String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1577832954_2117f7bfe2_5ef4a7cc76_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check in loadPlaylist; if the extra were left out,
		// onHandleIntent would fall back to one day (86400000 ms).
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/*
	 * Event handling 
	 */

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
    
	@Override
	public void onDestroy()
	{		
		// While a save is running its loader is left alone, so the save can finish; an expander
		// that is still running is cancelled either way.
		if (status != PlaylistStatus.SAVING)			
		{			
			if (loader != null && (loader.isLoading() || loader.isSaving()))
			{
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}			
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}    

	/**
	 * This runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is busy. The cancel intent is still passed to super and later reaches onHandleIntent,
	 * which ignores it.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags,
			                  final int startId)
	{
		if (intent != null && 
			ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent == null)
		{
			return;
		}
		
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAge = intent.getLongExtra(
				    EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (filename != null && !"".equals(filename))
			{
				final Playlist playlist = loadPlaylist(filename, maxAge);
	    		// Cancellation wins over any result. An expander left over from an earlier,
	    		// cancelled expand also counts here, because the field is not cleared between
	    		// intents.
	    		if (cancelled || 
	    			(loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled()))
				{
			    	setStatus(PlaylistStatus.CANCELLED_LOADING);
			    	broadcastError(filename, null);
				}
				else if (playlist != null)
				{
			    	if (playlist != null)
					{
			    		broadcastLoaded(playlist, filename);
					}
				}
				else
				{
					// The status carried in the broadcast is whatever loadPlaylist left, such as
					// STALE or NOT_FOUND.
					broadcastNotLoaded(filename);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			// The expansion works on the shared current playlist, so a LOAD must have succeeded
			// first; without one, an error goes out with neither a filename nor an id.
			final Playlist original = currentPlaylist;
			if (original == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String groupId = original.id;
			final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test, but savePlaylist then rejects it with
			// ERROR_SAVING.
			final boolean save = (
				!"".equals(filename) &&  
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
			// This catches a cancel queued before the expansion started; a cancel during the
			// expansion is caught by the expander check below.
			if (cancelled)
			{
			    playlist = null;
			    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    broadcastError(null, original.id);
			    return;
			}
			else if (original == null)
		    {
		    	playlist = null;
		    }
			else
			{
			    final Resources resources = getResources();
			    if (resources != null)
			    {
			    	// The expanded playlist keeps the original's id and title, and the metadata
			    	// fields are copied over next.
			    	expander = new Playlist.PlaylistExpander(
		                original.id, original.title);
			    	if (expander != null)
			    	{
				    	final String[] files = resources.getStringArray(filesId);
			    		final String[] titles = resources.getStringArray(titlesId);
			    		final String[] descriptions = resources.getStringArray(descriptionsId);
			    		final String[] trackTypes = resources.getStringArray(trackTypesId);
			    		expander.creator = original.creator;
			    		expander.image = original.image;
			    		expander.annotation = original.annotation;
			    		expander.info = original.info;			    		
			    		playlist = expander.addTracks(
			    			files, titles, descriptions, trackTypes).build();
			    	}
			    }
			}
			// If a cancel arrived while tracks were being added, the built playlist is discarded
			// and not broadcast.
			if (expander != null && expander.isCancelled())
	    	{
		    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    	broadcastError(null, groupId);
		    	return;
	    	}
			if (playlist != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService gets the expanded playlist before broadcastExpanded replaces
				// currentPlaylist with it.
				AudioService.onPlaylistExpanded(playlist);
				if (playlist != null)
				{
					broadcastExpanded(playlist);
				}
				// Saving runs after the broadcast and moves the status from EXPANDED to SAVING and
				// then SAVED or ERROR_SAVING.
				if (save)
				{
					savePlaylist(playlist, filename);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
		    	broadcastError(null, groupId);
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			// This saves the shared current playlist; when it is null, savePlaylist reports
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = null;
			if (currentPlaylist != null)
			{
				playlist = currentPlaylist;
			}
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
	    	savePlaylist(playlist, filename); 
		}
		else if (ACTION_CANCEL.equals(action) )
		{			
			// handled in onStartCommand
		}						
	}

    /*
     * Broadcast helpers 
     */
	
	private void broadcastError(final String filename, final String playlistId)
	{
		// The status name is always included, while the filename and playlist id are added only
		// when they are non-null.
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name()); 
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastExpanded(final Playlist playlist)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// currentPlaylist is replaced before sending, so receivers that call getCurrentPlaylist
		// see the new playlist; the intent carries only its id.
		currentPlaylist = playlist;
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id); 
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastLoaded(final Playlist playlist, final String filename)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id); 
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastNotLoaded(final String filename)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name()); 
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastSaved(final String filename)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename); 
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
    /*
     * Helpers 
     */
	
	private Playlist loadPlaylist(final String filename, final long maxAge)
	{		
	    Playlist playlist;
	    
	    playlist = null;
	    loader = new Playlist.PlaylistLoader();
	    if (loader == null)
	    {
	    	return playlist;
	    }
		try
	    {
			// The time is taken before loading, so the time spent loading does not add to the
			// measured age.
			final long now = System.currentTimeMillis();
			loader.load(this, filename);			
	    	if (loader.isCancelled() || loader.isFailed())
	    	{
	    		if (!loader.isCancelled())
	    		{
	    			setStatus(PlaylistStatus.ERROR_LOADING);
	    		}
	    		return playlist;
	    	}
			final long age = now - loader.timestamp;
	    	// Example: with maxAge 86400000 and a timestamp 90000000 ms before now, age exceeds
	    	// maxAge and the playlist is STALE. A negative age, meaning a timestamp in the future,
	    	// is also treated as stale.
	    	if (maxAge > 0L && (age < 0L || age > maxAge))
	    	{
		    	setStatus(PlaylistStatus.STALE);
	    	}
	    	else
	    	{
	    		final Playlist loaded = loader.createPlaylist(this);	    
			    playlist = loaded;
		    	setStatus(PlaylistStatus.FRESH);
		    	// AudioService is told before onHandleIntent calls broadcastLoaded, which replaces
		    	// currentPlaylist.
		    	AudioService.onPlaylistLoaded(playlist);
	    	}
	    }
		catch (final FileNotFoundException e)
		{
	    	setStatus(PlaylistStatus.NOT_FOUND);
		}
	    catch (final IOException e)
	    {
	    	e.printStackTrace();
	    	setStatus(PlaylistStatus.ERROR_LOADING);	    	
	    }	    
	    return playlist;
	}
	
	/**
	 * Saves the playlist under the given file name.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if (playlist == null ||
			filename == null || "".equals(filename))
		{
	    	setStatus(PlaylistStatus.ERROR_SAVING);	
	    	broadcastError(filename, null);
			return;
		}
    	setStatus(PlaylistStatus.SAVING);	
		// The loader field now holds this saving loader, so a cancel intent that arrives during
		// the save marks it cancelled.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
		{
			return;
		}
		try
		{
			loader.save(this, filename);
	    	setStatus(PlaylistStatus.SAVED);	
			broadcastSaved(filename);						
		}
		catch (final IOException e)
		{
			e.printStackTrace();
	    	setStatus(PlaylistStatus.ERROR_SAVING);	
	    	broadcastError(filename, null);
		}
	}

	/**
	 * commit() writes synchronously, so getStatus called from another component sees the new value
	 * as soon as this returns.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		storeStatus(PREFERENCES_KEY_STATUS, status);
	}
	
	private void storeStatus(final String key, final PlaylistStatus status)
	{
		SharedPreferences preferences = getSharedPreferences(
			PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();	
			}
		}						
	}

	/*
	 * Static helpers 
	 */

	static PlaylistStatus getStatus(final ContextWrapper context)
	{
		// UNKNOWN is returned when no status has ever been stored.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = context.getSharedPreferences(
			PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREFERENCES_KEY_STATUS))
		{
			status = PlaylistStatus.valueOf(
				preferences.getString(PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}		
		return status;
	}
	
	static boolean isExpanding(final ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(final ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading here, and isBusySaving counts it as saving too.
		return 
			(status == PlaylistStatus.LOADING) || 
			(status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isBusySaving(final ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return 
			(status == PlaylistStatus.SAVING) || 
			(status == PlaylistStatus.EXPANDING);
	}

 }
