/*
 * Shows a list of audio tracks and drives playback of them through a bound AudioService. The
 * controls are play/pause, previous/next, shuffle, repeat, a seek bar and a now-playing title. The
 * playlist comes from one of two places. It is built at once from resource arrays, or, when it is
 * expandable, a playlist manager service loads, expands and saves it and reports back through
 * local broadcasts that PlaylistManagerReceiver handles. AudioServiceReceiver and
 * syncPlaybackState update the controls from the service, and both fall back or return early when
 * the service is not playing a playlist with the same id as mPlaylist. Long-pressing a row opens a
 * context menu with track info dialogs, sharing, and setting a track as ringtone, notification or
 * alarm sound after a chain of permission checks. Shuffle and repeat modes are kept in a named
 * preferences file, and the list scroll position in the activity's own preferences.
 */
package com.ixlerel.dev5820.app63127;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audioplayer_1577815561_c285d5597a_a8b02fb0dc extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean initialized = true;

	/**
	 * The checker is static, so every instance of this activity shares one.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent class names come from a string array resource rather than from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		// The same "Audio" label is lowercased by getEventName to form its event name.
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audioplayer_1577815561_c285d5597a_a8b02fb0dc_activity_title);
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * A value of -1 means not yet resolved; onCreate fills it once from AppIdentity, and it is
	 * passed to getAppName when share text falls back to the app name.
	 */
	int accentColor = -1;
	
	/**
	 * Runs when the toolbar swatch is known, and recolors the controls strip and its icons and
	 * texts to match.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int complementaryPrimaryColor) {
		// A swatch of -1 is treated as no swatch, so the controls background is left as it is and
		// only the text and icon colors are applied below.
		if (swatchColor != -1) {
			mControlsColor = swatchColor;
			LinearLayout llControls = (LinearLayout) findViewById(R.id.music_controls);
			if (llControls != null) {
				llControls.setBackgroundColor(mControlsColor);
			}
		}
		applyToolbarColors(complementaryPrimaryColor);
	}

	/**
	 * Sets up the controls, restores dialog and status state from the bundle, then chooses how to
	 * obtain the playlist. If the playlist manager is not running and the playlist is expandable,
	 * a saved copy is requested from the manager. If it is not expandable, the playlist is built
	 * here from resource arrays. If the manager is already running, the activity waits for its
	 * broadcasts and only restores the refresh spinner.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audioplayer_1577815561_c285d5597a_a8b02fb0dc_activity_title);
		
		// The controls live in a ViewStub; with NO_ID as the inflated id, the inflated root keeps
		// whatever id its own layout gives it instead of taking one from the stub.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View linearLayout = stub.inflate();
			if (linearLayout == null) {
				stub.setVisibility(View.GONE);
			}
		}
		
		// Play and pause are cached in fields, and setPlayPauseVisible uses the same lazy lookup,
		// so whichever runs first fills them.
		if (mPlayButton == null) {
			mPlayButton = (ImageButton) findViewById(R.id.play);
		}			
		if (mPlayButton != null) {
			mPlayButton.setOnClickListener(this);
		}
		
		if (mPauseButton == null) {
			mPauseButton = (ImageButton) findViewById(R.id.pause);
		}			
		if (mPauseButton != null) {
			mPauseButton.setOnClickListener(this);
		}
		
		// Previous, next, shuffle and repeat are not cached; each only gets this activity as click
		// listener, and onClick tells them apart by view id.
		ImageButton imgButton = (ImageButton) findViewById(R.id.prev);
		if (imgButton != null) {
			imgButton.setOnClickListener(this);
		}
		
		imgButton = (ImageButton) findViewById(R.id.next);
		if (imgButton != null) {
			imgButton.setOnClickListener(this);
		}
		
		imgButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imgButton != null) {
			imgButton.setOnClickListener(this);
		}
		
		imgButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imgButton != null) {
			imgButton.setOnClickListener(this);
		}
		
		// The layout must provide the recycler view, because the result is used here and in
		// several other methods without a null check.
		mTrackList = (RecyclerView) findViewById(R.id.recycler);
		mTrackList.setHasFixedSize(true);
		
		mTrackLayoutManager = new LinearLayoutManager(this);
	    mTrackList.setLayoutManager(mTrackLayoutManager);

	    if (accentColor == -1) {
			accentColor = AppIdentity.getAccentColor(this);
		}
		
	    // The local flag becomes true when the info dialog was open or a track info fetch was
	    // under way at save time, and it only decides the playlist's maximum age below.
	    boolean showingTrackInfo;

		if (savedInstanceState != null) {
			
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			mShowingTrackInfo = showingTrackInfo;
			
			// These keys must match the ones written in onSaveInstanceState, including the
			// spelling "LastBad7Html".
			mLastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A saved item means the progress dialog for fetching track info was open, so the code
			// treats this as showing track info.
			mTrackItemBeingProcessed = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (mTrackItemBeingProcessed != null) {
				showingTrackInfo = true;
			}
			mTrackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			mTrackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			mTrackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			mTrackInfoYear = savedInstanceState.getString("TrackInfoYear");
			mTrackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			mTrackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			mTrackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			mCurrentStatusText = savedInstanceState.getString("StatusText");
			// Restoring the status text puts the last title or error back on screen before the
			// service reports anything.
			if (mCurrentStatusText != null) {
				setTrackTitle(mCurrentStatusText);
			}	
			
			mStartProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			mNeedsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			mPlaylistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			showingTrackInfo = false;
		}
		
		Intent intent = getIntent();
		// The auto-play index is read only on a fresh start, so a rotation does not request the
		// same track again; -1 means no auto-play, and refreshTrackList or the service connection
		// consumes the value once both a playlist and the service exist.
		if (intent != null && savedInstanceState == null) {
			mAutoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		mAutoPlayPending = false;
		
		// Branch on whether the playlist manager service is already running for this screen.
		if (!Audioplayer_1577815561_c285d5597a_a8b02fb0dc_PlaylistManager.isRunning(this)) {
			mPlaylistExpandable = Playlist.isExpandable(this,
					R.array.Audioplayer_1577815561_c285d5597a_a8b02fb0dc_track_types,
					R.array.Audioplayer_1577815561_c285d5597a_a8b02fb0dc_track_files);
			
			if (mPlaylistExpandable) {
				mNeedsRefreshAction = true;
				// A saved playlist is used for up to a day unless track info is being shown
				long maxHoursOldMillis = 1 * 24 /*hours*/ * 60 /*minutes*/ * 60 /*seconds*/ * 1000 /*millisecs*/;
				// While track info is shown or being fetched, zero is sent as the maximum age in
				// place of one day.
				if (mShowingTrackInfo || showingTrackInfo) {
					maxHoursOldMillis = 0;
				}
				requestPlaylistLoad(maxHoursOldMillis);
			}
			else {
				// A non-expandable playlist is built synchronously from the four parallel resource
				// arrays, with shuffle and repeat taken from the saved preferences.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.fileName = "Audioplayer_1577815561_c285d5597a_a8b02fb0dc/playlist_6";
				Playlist.PlaylistExpander trackExpander = expander.addTracks(this,
						R.array.Audioplayer_1577815561_c285d5597a_a8b02fb0dc_track_files,
						R.array.Audioplayer_1577815561_c285d5597a_a8b02fb0dc_track_titles,
						R.array.Audioplayer_1577815561_c285d5597a_a8b02fb0dc_track_descriptions,
						R.array.Audioplayer_1577815561_c285d5597a_a8b02fb0dc_track_types);
				trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				trackExpander.shuffleMode = getShuffleMode();
				trackExpander.repeatMode = getRepeatMode();
				// The class name serves as the playlist id; hasSameId checks against the service's
				// playlist depend on it, and expandPlaylist sets the same id, so both paths
				// produce playlists that match each other.
				trackExpander.playlistId = getClass().getName();
				mPlaylist = trackExpander.build();
				
				refreshTrackList();
			}
		}
		else {
			
			// With the manager already running, a fresh start computes the expandable flags here,
			// while a recreation keeps the values restored from the bundle.
			if (savedInstanceState == null) {
				mNeedsRefreshAction = mPlaylistExpandable = Playlist.isExpandable(this,
						R.array.Audioplayer_1577815561_c285d5597a_a8b02fb0dc_track_types,
						R.array.Audioplayer_1577815561_c285d5597a_a8b02fb0dc_track_files);
			}

			// If an expansion is under way the spinner is requested; when the menu is not built
			// yet, startRefreshAnimation records the request so onCreateOptionsMenu can start it
			// later.
			if (Audioplayer_1577815561_c285d5597a_a8b02fb0dc_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

	    // Makes the hardware volume keys adjust the music stream while this screen is in front.
	    setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
	    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	    // Records the current screen rotation in mLastRotation.
	    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	    if (display != null) {
	    	mLastRotation = display.getRotation();
	    }

		// Passing -1 makes applyToolbarColors derive the text color from the toolbar theme.
		applyToolbarColors(-1);
	}

	/**
	 * Tints the player controls. Play, pause, previous, next and the title and time texts use
	 * mToolbarTextColor. The shuffle and repeat indicators use mIndicatorColor, a blend of the
	 * toolbar theme color with the text color, and updateShuffleIcon and updateRepeatIcon switch
	 * an indicator to the full text color when its mode is on. With -1 the text color is the
	 * contrast of the toolbar theme color, and if that theme attribute does not resolve the field
	 * keeps its earlier value.
	 */
	private void applyToolbarColors(int toolbarTextColor) {
		if (toolbarTextColor == -1) {
			int toolbarThemeResId = DisplayUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				mToolbarTextColor = DisplayUtils.getContrastingColor(DisplayUtils.getThemeColor(this, toolbarThemeResId));
			}
		}
		else {
			mToolbarTextColor = toolbarTextColor;
		}
		
		// Without a toolbar theme the indicator color stays equal to the text color, so the on and
		// off states of shuffle and repeat look the same.
		mIndicatorColor = mToolbarTextColor;
		int toolbarThemeResId = DisplayUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			mIndicatorColor = DisplayUtils.blendColors(DisplayUtils.getThemeColor(this, toolbarThemeResId), mToolbarTextColor);
		}

		ImageView iv = (ImageView) findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(mToolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		
		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(mToolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(mToolbarTextColor);
		}
		
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(mToolbarTextColor);
		}
		
		iv = (ImageView) findViewById(R.id.prev);
		if (iv != null) {
			iv.setColorFilter(mToolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		
		iv = (ImageView) findViewById(R.id.next);
		if (iv != null) {
			iv.setColorFilter(mToolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		
		iv = (ImageView) findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			iv.setColorFilter(mIndicatorColor, PorterDuff.Mode.SRC_IN);
		}
		
		iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null) {
			iv.setColorFilter(mIndicatorColor, PorterDuff.Mode.SRC_IN);
		}
		
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(mToolbarTextColor);
		}
	}
	
	/**
	 * Returns "audio_event": the fixed label lowercased, with "_event" appended.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Binds to AudioService unless it is already bound or a bind is pending, registers three local
	 * receivers, then syncs the controls. The two binding flags stop a second bindService while
	 * the first connection is still pending. Each receiver is created only when its field is null,
	 * and onStop unregisters it and nulls the field, so each start and stop pair registers and
	 * unregisters once.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// The playback type is read from preferences again on each start.
		mPlayerType = PodcastPreferences.getPlaybackType(this);

		if (!mServiceBound && !mServiceBinding) {
			mServiceBinding = true;

			Intent intent = new Intent("com.ixlerel.dev5820.app63127.audio.action.START", null/*uri*/, this, AudioService.class);
			intent.putExtra("com.ixlerel.dev5820.app63127.extra.PLAYER_TYPE", 0);
			bindService(intent, mAudioConnection, Context.BIND_AUTO_CREATE);
		}
		if (mAudioServiceReceiver == null) {
			// The service reports state changes, now-playing text, seek position, track changes
			// and errors; AudioServiceReceiver handles each of these actions.
			IntentFilter filter = new IntentFilter("com.ixlerel.dev5820.app63127.broadcast.STATE_CHANGED");
			filter.addAction("com.ixlerel.dev5820.app63127.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ixlerel.dev5820.app63127.broadcast.POSITION_CHANGED");
			filter.addAction("com.ixlerel.dev5820.app63127.broadcast.TRACK_CHANGED");
			filter.addAction("com.ixlerel.dev5820.app63127.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			mAudioServiceReceiver = new AudioServiceReceiver();
			if (mAudioServiceReceiver != null) {
				mBroadcastManager.registerReceiver(mAudioServiceReceiver, filter);
			}
		}
		
		if (mRingtoneServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev5820.app63127.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ixlerel.dev5820.app63127.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			mRingtoneServiceReceiver = new SetRingtoneReceiver();
			if (mRingtoneServiceReceiver != null) {
				mBroadcastManager.registerReceiver(mRingtoneServiceReceiver, filter);
			}
		}
		
		if (mPlaylistManagerReceiver == null) {
			// The playlist manager reports load, load failure, save, expansion and errors under
			// these actions, which PlaylistManagerReceiver handles.
			IntentFilter filter = new IntentFilter("com.ixlerel.dev5820.app63127.Audioplayer_1577815561_c285d5597a_a8b02fb0dc.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ixlerel.dev5820.app63127.Audioplayer_1577815561_c285d5597a_a8b02fb0dc.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ixlerel.dev5820.app63127.Audioplayer_1577815561_c285d5597a_a8b02fb0dc.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ixlerel.dev5820.app63127.Audioplayer_1577815561_c285d5597a_a8b02fb0dc.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ixlerel.dev5820.app63127.Audioplayer_1577815561_c285d5597a_a8b02fb0dc.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			mPlaylistManagerReceiver = new PlaylistManagerReceiver();
			if (mPlaylistManagerReceiver != null) {
				mBroadcastManager.registerReceiver(mPlaylistManagerReceiver, filter);
			}
		}
		
		// Before the service connects this shows the idle "no track" state; the connection
		// callback syncs again once the service is available.
		syncPlaybackState();
	}

	/**
	 * When the activity comes back from being stopped with an expandable playlist, ads are
	 * reloaded and the manager's status decides what to do. EXPANDED starts a new expansion, SAVED
	 * requests the saved copy with a one-day limit, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (mPlaylistExpandable) {
			AdManager.reload();
			PlaylistStatus status = Audioplayer_1577815561_c285d5597a_a8b02fb0dc_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				long maxHoursOldMillis = 1 * 24 /*hours*/ * 60 /*minutes*/ * 60 /*seconds*/ * 1000 /*millisecs*/;
				requestPlaylistLoad(maxHoursOldMillis);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Saves the list scroll position and current track, and clears mConfigRetained, which
	 * onRetainCustomNonConfigurationInstance sets again when the activity is being recreated for a
	 * configuration change.
	 */
	@Override
	public void onPause() {
		super.onPause();
		
		saveListPosition();
		
		mConfigRetained = false;
	}
	
	/**
	 * Loads the banner into the same ad container as onCreate when the base class signals a
	 * delayed ad load.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
	    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * Saves an expandable playlist unless a save is already running, cancels the cache sync task,
	 * unbinds from the audio service and unregisters all three receivers. It then drops the cached
	 * title and seek bar views and stops the refresh spinner.
	 */
	@Override
	public void onStop() {
		super.onStop();
		
		if (mPlaylistExpandable && !Audioplayer_1577815561_c285d5597a_a8b02fb0dc_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		
		if (mCacheSyncTask != null) {
			mCacheSyncTask.cancel(true);
			mCacheSyncTask = null;
		}

		// Both binding flags are reset so the next onStart binds again.
		if (mServiceBound) {
			unbindService(mAudioConnection);
			mServiceBound = false;
			mServiceBinding = false;
		}
		if (mAudioServiceReceiver != null) {
			mBroadcastManager.unregisterReceiver(mAudioServiceReceiver);
			mAudioServiceReceiver = null;
		}
		if (mRingtoneServiceReceiver != null) {
			mBroadcastManager.unregisterReceiver(mRingtoneServiceReceiver);
			mRingtoneServiceReceiver = null;
		}
		if (mPlaylistManagerReceiver != null) {
			mBroadcastManager.unregisterReceiver(mPlaylistManagerReceiver);
			mPlaylistManagerReceiver = null;
		}
		
		// With the title view nulled, syncPlaybackState rewrites the title from the service on the
		// next start, because it rewrites whenever this field is null.
		mTrackTitleView = null;
		
		mSeekBar = null;
		
		stopRefreshAnimation();
	}
	
	/**
	 * Cancels a track info fetch that is still running and drops the references to the item and
	 * the service before the base class tears down.
	 */
	@Override
	public void onDestroy() {
		if (mTrackInfoTask != null) {
			mTrackInfoTask.cancel(true);
			mTrackInfoTask = null;
		}
		mTrackItemBeingProcessed = null;
		mAudioService = null;
		super.onDestroy();
	}
	
	/**
	 * Marks that this instance is being kept for a configuration change; onPause clears the flag
	 * again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		mConfigRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the state that onCreate reads back under the same keys. The track info scroll offset
	 * is read from the live dialog only while it is showing; otherwise no offset is written, and
	 * onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (mTrackItemBeingProcessed != null) {
			outState.putParcelable("GettingTrackInfo", mTrackItemBeingProcessed);
		}
		outState.putString("LastBad7Html", mLastBadHtml);
		outState.putBoolean("ShowingTrackInfo", mShowingTrackInfo); // for restoring onCreateDialog()

		if (mShowingTrackInfo && mTrackInfoView != null) {
			View scrollView = mTrackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				mTrackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", mTrackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", mTrackInfoTitle);
		outState.putString("TrackInfoAlbum", mTrackInfoAlbum);
		outState.putString("TrackInfoArtist", mTrackInfoArtist);
		outState.putString("TrackInfoYear", mTrackInfoYear);
		outState.putString("TrackInfoShoutcast", mTrackInfoShoutcast);
		outState.putString("TrackInfoDescription", mTrackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", mStartProgressWhenActionReady);
		outState.putBoolean("NeedRefreshAction", mNeedsRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", mPlaylistExpandable);
		outState.putString("StatusText", mCurrentStatusText);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	/**
	 * Asks the playlist manager to rebuild the playlist from the resource arrays. An empty
	 * playlist carrying the file name, source, modes and id is handed over through the manager's
	 * static setPlaylist before the service is started, so the manager can find it. The intent
	 * carries the four array resource ids, the JSON file name and a request to save after
	 * expanding. The result arrives as PLAYLIST_EXPANDED or as an ERROR broadcast.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.ixlerel.dev5820.app63127.Audioplayer_1577815561_c285d5597a_a8b02fb0dc.PlaylistManager.action.EXPAND", null/*uri*/, getApplicationContext(), Audioplayer_1577815561_c285d5597a_a8b02fb0dc_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.fileName = "Audioplayer_1577815561_c285d5597a_a8b02fb0dc/playlist_6";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();

		Audioplayer_1577815561_c285d5597a_a8b02fb0dc_PlaylistManager.setPlaylist(expander.build());
		intent.putExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1577815561_c285d5597a_a8b02fb0dc_track_files);
		intent.putExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1577815561_c285d5597a_a8b02fb0dc_track_titles);
		intent.putExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1577815561_c285d5597a_a8b02fb0dc_track_descriptions);
		intent.putExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1577815561_c285d5597a_a8b02fb0dc_track_types);
		intent.putExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.FILENAME", "Audioplayer_1577815561_c285d5597a_a8b02fb0dc_playlist.json");
		intent.putExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}
	
	/**
	 * Creates the adapter on the first call and swaps the playlist into it on later calls, then
	 * restores the scroll position. If both the playlist and the service exist, it handles
	 * auto-play. A requested track starts only when the service is stopped, or paused on a
	 * playlist with a different id, so current playback is not interrupted.
	 */
	private void refreshTrackList() {
		if (mTrackList == null) {
			return;
		}
		
		if (mTrackList.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this,
					this,
					this,
					mPlaylist,
					R.layout.audio_list_row_audioplayer_1577815561_c285d5597a_a8b02fb0dc);
			mTrackList.setAdapter(adapter);
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) mTrackList.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(mPlaylist);
			}
		}
		// The scroll position is restored after each adapter update, using the index saved by
		// saveListPosition.
		restoreListPosition();
		
		// Without a bound service mAutoPlayTrackIndex is kept, and the connection callback plays
		// it once the service arrives.
		if (mPlaylist != null && mAudioService != null) {
			if (mAutoPlayTrackIndex >= 0) {
				boolean sameCurrentTrack = mPlaylist.hasSameId(mAudioService.getPlaylist());
				if (mAudioService.isStopped() || (mAudioService.isPaused() && !sameCurrentTrack)) {
					playTrackAt(mAutoPlayTrackIndex);
				}
				// The index is cleared even when nothing was played. For example, if the intent
				// asked for track 3 while the service is paused on this same playlist, track 3 is
				// not started and no later attempt is made.
				mAutoPlayTrackIndex = -1;
			}
			else {
				if (!mAutoPlayPending) {
					return;
				}
				boolean sameCurrentTrack = mPlaylist.hasSameId(mAudioService.getPlaylist());
				if (mAudioService.isStopped() || (mAudioService.isPaused() && !sameCurrentTrack)) {
					playTrackAt(0);
				}
			}
			mAutoPlayPending = false;
		}
	}
	
    /**
     * Called by the adapter when a row is tapped; negative indices are ignored.
     */
    @Override
    public final void onTrackSelected(int index) {
    	if (index < 0) {
    		return;
    	}
    	
        playTrackAt(index);
       	
        getEventName();
        getActivityTitleForAnalytics();
    }

	/**
	 * Marks the index as current in the local playlist, then looks the item up through the
	 * adapter. If both the item and the service exist, the playlist goes to the service with its
	 * error count and auto-resume reset, and the service is started with the play action and
	 * index. When not bound, it binds with the same intent and returns, leaving the sync to the
	 * connection callback; otherwise it syncs at once. mTrackList must be non-null here.
	 */
	private void playTrackAt(int index) {

        if (mPlaylist != null) {
    		mPlaylist.setCurrentIndex(index);
    	}

        PlaylistAdapter adapter = (PlaylistAdapter) mTrackList.getAdapter();
        AudioItem trackItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (trackItem != null && mAudioService != null) {
	        mAudioService.setPlaylist(mPlaylist);
			mAudioService.errorCount = 0;
			mAudioService.setAutoResume(false);
			
			Intent intent = new Intent(mAudioService.getPlayAction(), null,  this, mAudioService.getClass());
			intent.putExtra("com.ixlerel.dev5820.app63127.extra.TRACK_INDEX", index);
			startService(intent);
			
			// Clearing the cached title view makes syncPlaybackState take the title from the
			// service.
			mTrackTitleView = null;
			if (!mServiceBound) {
		        mServiceBinding = true;
		        bindService(intent, mAudioConnection, Context.BIND_AUTO_CREATE);
		        return;
			}
			syncPlaybackState();
        }
	}
	
	/**
	 * A named preferences file holds the shuffle and repeat modes; it is separate from
	 * getPreferences, which holds the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.ixlerel.dev5820.app63127.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * Applies a repeat mode to the service and the local playlist, updates the icon, and writes
	 * the mode's name under REPEAT_MODE with a synchronous commit. The menu passes null as the
	 * message, so only the indicator button shows a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
		if (mAudioService != null) {
			mAudioService.setRepeatMode(repeatMode);
		}
		if (mPlaylist != null) {
			mPlaylist.repeatMode = repeatMode;
		}
		
		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		if (toastMsg != null && toastMsg.length() > 0) {
			showToast(toastMsg);
		}
	}
	
    /**
     * Sets the shuffle mode on both playlists and reshuffles them when shuffle is turned on. The
     * service's playlist is shuffled only if its order differs from the local one, or when there
     * is no local playlist. After the connection callback has made mPlaylist the service's own
     * instance, hasSameOrder holds, so the shared list is not shuffled a second time. Turning
     * shuffle off only changes the mode field; no earlier order is restored here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {
    	
		if (mPlaylist != null) {
			mPlaylist.shuffleMode = shuffleMode;
			
	       	if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
	       		mPlaylist.shuffle();
	       	}
		}
    	
		Playlist service = null;
		if (mAudioService != null) {
			service = mAudioService.getPlaylist();
		}
		
		if (service != null) {
			service.shuffleMode = shuffleMode;
       		if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
       			if (mPlaylist == null ? true : !service.hasSameOrder(mPlaylist)) {
       				service.shuffle();
       			}
     		}
		}
		
		updateShuffleIcon(shuffleMode);
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		
		if (toastMsg != null && toastMsg.length() > 0) {
			showToast(toastMsg);
		}
	}
    
	/**
	 * The preference wins. The fallbacks run only when loadRepeatPref returns null, that is when
	 * getPrefs returns null, because a missing key already defaults to OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadRepeatPref();
		if (repeatMode == null) {
			if (mPlaylist != null) {
				repeatMode = mPlaylist.repeatMode;
			}
			else if (mAudioService != null) {
				repeatMode = mAudioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}
	
	/**
	 * Same order as getRepeatMode: preference first, and a missing key already gives SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadShufflePref();
		if (shuffleMode == null) {
			if (mPlaylist != null) {
				shuffleMode = mPlaylist.shuffleMode;
			}
			else if (mAudioService != null) {
				shuffleMode = mAudioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	
	/**
	 * valueOf throws IllegalArgumentException for a stored string that is not a constant name;
	 * setRepeatMode writes name(), so values written here read back cleanly.
	 */
	private Playlist.RepeatMode loadRepeatPref() {
		SharedPreferences prefs = getPrefs();
		return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}
	
	private Playlist.ShuffleMode loadShufflePref() {
		SharedPreferences prefs = getPrefs();
		return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	/**
	 * Scrolls the list to the row index saved by saveListPosition, or to row 0 when nothing was
	 * saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (mTrackLayoutManager != null) {
				mTrackLayoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, and also the playlist's player state and current index
	 * when a playlist exists.
	 */
	private void saveListPosition() {
		if (mTrackLayoutManager != null) {
			int listIndex = mTrackLayoutManager.findFirstCompletelyVisibleItemPosition();
			// findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, for
			// example with an empty list, and that case is stored as 0.
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (mPlaylist != null) {
						editor.putString("playerState", mPlaylist.playerState.name());
						editor.putInt("currentTrack", mPlaylist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Adds the share action when enabled, and keeps the refresh item only when mNeedsRefreshAction
	 * is set, storing it so startRefreshAnimation can put a progress view on it. If a spinner was
	 * requested before the menu existed, mStartProgressWhenActionReady starts it now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (mShareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (mNeedsRefreshAction) {
			mRefreshMenuItem = menu.findItem(R.id.refresh);
			if (mStartProgressWhenActionReady) {
				startRefreshAnimation();
			}
		}
		else {
			mRefreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the current modes each time the menu opens; any
	 * shuffle mode other than SEQUENTIAL checks the "on" entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles the options menu. Refresh saves the scroll position and starts a new expansion. The
	 * repeat entries work only when a playlist exists; otherwise they fall through to the base
	 * class. Share builds its text from the service's current track, from the local playlist's
	 * current track, or from the app name, in that order. Stop sends the stop action to the
	 * service.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.refresh: {
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.repeat_mode_all: {
				if (mPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			}
			case R.id.repeat_mode_off: {
				if (mPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			}
			case R.id.repeat_mode_single: {
				if (mPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			}
			case R.id.share: {
				String songTitle = "";
				// For example, with now-playing text "Song A" and a current item that has a URL,
				// the share text is the listening_to string formatted with "Song A", then a space,
				// then the item's URI.
				if (mAudioService != null && mAudioService.hasTrack()) {
					String nowPlaying = mAudioService.getNowPlayingText();
					// The no_track placeholder is left out, so it is never shared as a title.
					if (nowPlaying != null && nowPlaying.length() > 0
							&& !nowPlaying.equals(getString(R.string.no_track))) {
						songTitle = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = mAudioService.getCurrentItem();
					if (currentItem != null && currentItem.hasUrl()) {
						if (songTitle.length() > 0) {
							songTitle = songTitle + " ";
						}
						songTitle = songTitle + currentItem.uri;
					}
				}
				else if (mPlaylist != null && mPlaylist.getCurrentIndex() != -1) {
					songTitle = describeTrack(mPlaylist.getCurrentItem());
				}
				// An empty result falls back to the listening_to string formatted with the app
				// name.
				String shareText = songTitle.length() == 0
						? getString(R.string.listening_to, AppIdentity.getAppName(this, accentColor)) : songTitle;
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}
			case R.id.stop: {
				if (mAudioService != null) {
					startService(new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass()));
				}
				handled = true;
				break;
			}
			default: {
				handled = false;
				break;
			}
		}
		// The base class is asked only when this switch did not handle the item.
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * On connection it stores the cache service and sets its current cache file to
	 * "audio_cache.dat". It then merges this screen's own cache file into that one and deletes it.
	 * Disconnection clears the bound flag and the listener.
	 */
	private ServiceConnection mCacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {

			mAudioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();

			mCacheBound = true;

			mAudioCacheService.setCurrent("audio_cache.dat");
			mAudioCacheService.mergeAndDelete("Audioplayer_1577815561_c285d5597a_a8b02fb0dc_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			mCacheBound = false;
			mCacheListener = null;
		}
	};

	/**
	 * On connection it stores the service, syncs the controls, and starts blinking the time if the
	 * service is paused on this playlist. If the service already holds a non-empty playlist with
	 * the same id, that instance becomes mPlaylist, so the screen and the service share one object
	 * with one current index and order. An empty or missing service playlist is replaced by the
	 * local one. A non-empty playlist with another id is left alone. Any pending auto-play index
	 * then plays, and the mode icons are updated.
	 */
	private ServiceConnection mAudioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			
			mAudioService = (AudioService) ((ServiceBinder) binder).service.get();

			mServiceBound = true;

			syncPlaybackState();

			if (mAudioService != null && isPlayingThisPlaylist() && mAudioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (mPlaylist != null && mAudioService != null) {
				Playlist playlist = mAudioService.getPlaylist();
				
				if (playlist != null && playlist.size() != 0) {
					// Playlist is already active
					boolean idsMatch = mPlaylist.hasSameId(playlist);
					if (idsMatch) {
						mPlaylist = playlist;
						mAudioService.errorCount = 0;
						mAudioService.setAutoResume(false);

						PlaylistAdapter adapter = (PlaylistAdapter) mTrackList.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playlist);
						}
					}
				}
				else {
					// Send the playlist to the service.
					mAudioService.setPlaylist(mPlaylist);
					mAudioService.errorCount = 0;
					mAudioService.setAutoResume(false);
				}

				if (mAutoPlayTrackIndex >= 0) {
					playTrackAt(mAutoPlayTrackIndex);
					mAutoPlayTrackIndex = -1;
					mAutoPlayPending = false;
				}
				else if (mAutoPlayPending) {
					playTrackAt(0);
					mAutoPlayPending = false;
				}
			}
			
			updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the bound flag is cleared; mAudioService and mServiceBinding keep their values.
			mServiceBound = false;
		}
	};

	/**
	 * Each tick toggles the current time label, which marks the paused state. The flag is flipped
	 * after the view is updated. Starting from false, the first tick hides the label and the next
	 * one shows it again. stopBlinking stops the timer and leaves the label visible.
	 */
	private BlinkTimer mBlinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (mCurrentTimeView != null) {
				if (mBlinkVisible) {
					mCurrentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					mCurrentTimeView.setVisibility(View.INVISIBLE);
				}
				mBlinkVisible = !mBlinkVisible;
			}
		}
	});

    /**
     * Brings the cache service's records for this playlist's tracks in line with the files on disk
     * and the service's playback state. It runs in the background, returns true when any record
     * changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
    	
      	@Override
		protected void onCancelled() {
	    }
    	
      	@Override
		protected Boolean doInBackground(Object... params) {
	    	
      		Playlist playlist = mPlaylist;
      		boolean result = false;
      		
      		if (playlist != null && mAudioCacheService != null) {

      			// Caching settings are read once per run, so a change made during the loop takes
      			// effect on the next run.
      			boolean cacheEnabled = CachePrefs.isCacheEnabled();
      			boolean downloadQueued = CachePrefs.shouldDownloadQueued();
      			
      			if (mAudioService != null) {
		      		boolean playingThisPlaylist = mPlaylist.hasSameId(mAudioService.getPlaylist());
		      		// When another playlist is playing, rows are compared against
		      		// AudioItem.empty() instead of the service's item.
		      		AudioItem currentItem = playingThisPlaylist ? mAudioService.getCurrentItem() : AudioItem.empty();
		      		
		    		int count = mPlaylist.size();
		    		result = false;
			      	// The loop checks isCancelled before each item, so cancel(true) from onStop
			      	// ends it between items.
			      	for (int i = 0; i < count && !isCancelled(); i++) {
			    		AudioItem trackItem = mPlaylist.getItem(i);
			    		if (trackItem != null) {
			    			String uri = trackItem.uri;
			    			boolean sameAudioItem = trackItem.isSameAs(currentItem);
			    			
				      		if (mAudioCacheService.contains(uri)) {
				      			
				    			CacheItem currentCacheItem = mAudioCacheService.getCacheItem(uri);
				      			// A pinned entry is unpinned when caching is disabled or its file
				      			// no longer exists.
				      			if (currentCacheItem.pinned) {
				      				// Unpin the item when its file is no longer available
				      	    	    if (!(cacheEnabled && isCachedFileAvailable(currentCacheItem.fileName))) {
				      	    	    	mAudioCacheService.setPinned(uri, false);
									    result = true;
									}
				      			}
				      			else if (currentCacheItem.state == CacheItem.CacheState.DOWNLOADED) {
				      				// A downloaded file that is still available becomes pinned
				      	    		if (cacheEnabled && isCachedFileAvailable(currentCacheItem.fileName)) {
									    mAudioCacheService.setPinned(uri, true);
									}
				      	    		else {
										mAudioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
							    	result = true;
				      			}
				      			
				      			// QUEUED entries are handed to the downloader when queued
				      			// downloads are enabled, but live streams and items that cannot be
				      			// cached are skipped. Entries marked PLAYING or STREAMING become
				      			// STOPPED unless they are the item the service is playing from
				      			// this playlist.
				      			CacheItem.CacheState state = currentCacheItem.state;
				      			if (downloadQueued && state == CacheItem.CacheState.QUEUED) {
									if (trackItem.isCacheable() && !trackItem.source.isLiveStream()) {
										mAudioCacheService.download(trackItem.uri);
									}
				      			}
				      			else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
				      					&& (!playingThisPlaylist || !sameAudioItem)) {
				      				mAudioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
				      				result = true;
				      			}
				      		}
				      		
				      		// The item the service is on takes STREAMING or PLAYING while playing,
				      		// or PAUSED while paused. When the service is neither playing nor
				      		// paused, the item is skipped without marking a change.
				      		if (playingThisPlaylist && sameAudioItem) {
							    if (mAudioService.isPlaying()) {
							    	if (mAudioService.isStreaming()) {
										mAudioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									}
									else {
										mAudioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
							    }
							    else {
							    	if (!mAudioService.isPaused()) {
							    		continue;
							    	}
						    		mAudioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
							    }
							    result = true;
							}
			    		}
			    	}
		      	}
		      	else { // Service not bound

		    		// Without the audio service only pinning is reconciled. A pinned entry whose
		    		// file still exists is left as it is, and an unpinned entry is considered only
		    		// in the DOWNLOADED state.
		    		int count = mPlaylist.size();
		    		result = false;
			      	for (int i = 0; i < count && !isCancelled(); i++) {
			    		AudioItem trackItem = mPlaylist.getItem(i);
			    		if (trackItem != null) {
			    			String uri = trackItem.uri;
			    			
				      		if (mAudioCacheService.contains(uri)) {
				      			
				    			CacheItem currentCacheItem = mAudioCacheService.getCacheItem(uri);
				      			if (currentCacheItem.pinned) {
				      				if (cacheEnabled && isCachedFileAvailable(currentCacheItem.fileName)) {
				      					continue;
				      				}
				      				mAudioCacheService.setPinned(uri, false);
				      			}
				      			else {
				      				if (currentCacheItem.state != CacheItem.CacheState.DOWNLOADED) {
				      					continue;
				      				}
				      				if (cacheEnabled && isCachedFileAvailable(currentCacheItem.fileName)) {
									    mAudioCacheService.setPinned(uri, true);
									}
				      				else {
										mAudioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
				      			}
				      			result = true;
				      		}
			    		}
			    	}
		      	}
	      	}
	
			return result;
		}

        @Override
        protected void onPostExecute(Boolean result) {
        	// The redraw runs on the main thread, and only when the task was not cancelled and at
        	// least one record changed.
        	if (!isCancelled() && result && mTrackList != null) {
        		RecyclerView.Adapter adapter = mTrackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
        	}
        }
	}
	
    /**
     * Keeps the controls in step with the audio service. Every action is ignored unless the
     * service is playing this screen's playlist. The state extra must hold a PlaybackState
     * constant name, because valueOf throws for anything else.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

    	@Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if (!isPlayingThisPlaylist()) {
            	return;
            }
            
            if ("com.ixlerel.dev5820.app63127.broadcast.STATE_CHANGED".equals(action)) {
            	
            	String playerStateId = intent.getStringExtra("com.ixlerel.dev5820.app63127.extra.STATE");
            	intent.getIntExtra("com.ixlerel.dev5820.app63127.extra.PLAYER_TYPE", 0);

            	AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(playerStateId);
	            switch (playerState) {
                
	                // Preparing shows the new track's title and the pause button, and resets the
	                // progress to 0:00 and stops blinking.
	                case Preparing: {
	                	if (mAudioService != null) {
	                		setTrackTitle(mAudioService.getNowPlayingText());
	                	}
	                    setPlayPauseVisible(true);
	                	stopBlinking();
	                	if (mSeekBar != null) {
	                		mSeekBar.setProgress(0);
	                	}
	                	setCurrentTime("0:00");
	                	break;
	                }
	                
	                // On stop a real title is cleared, while the no_track placeholder is left in
	                // place.
	                case Stopped: {
	                	resetProgress();
	                    setPlayPauseVisible(false);
	                    stopBlinking();
	                    
	                    if (mCurrentStatusText != null && !mCurrentStatusText.equals(getString(R.string.no_track))) {
	                        setTrackTitle("");
	                    }
	                	break;
	                }
	                
	                // Playing gets a full resync, which also restarts the one-second progress
	                // updater.
	                case Playing: {
	                	syncPlaybackState();
	                    setPlayPauseVisible(true);
	                    stopBlinking();
	                	break;
	                }
	                
	                case Paused: {
	                    setPlayPauseVisible(false);
	                    startBlinking();
	                	break;
	                }
	                
	                default:
	                	break;
	            }
	            
	            // The list is redrawn after each state change so rows reflect the new state.
	            RecyclerView.Adapter adapter = mTrackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
            }
            else if ("com.ixlerel.dev5820.app63127.broadcast.POSITION_CHANGED".equals(action)) {
            	
            	// Positions use the same units as the seek bar maximum, which syncPlaybackState
            	// sets from the service's duration.
            	if (mSeekBar != null) {
	            	int position = intent.getIntExtra("com.ixlerel.dev5820.app63127.extra.SEEK_POSITION", 0);
	            	mSeekBar.setProgress(position);
	            	setCurrentTime(TimeFormatter.format(position));
            	}
            }
            else if ("com.ixlerel.dev5820.app63127.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            	
            	// An empty title shows the no_track placeholder. A new title that arrives while
            	// the service is stopped clears a displayed real title instead; for example, with
            	// "Song A" shown and the service stopped, "Song B" results in an empty title.
            	String theTitle = intent.getStringExtra("com.ixlerel.dev5820.app63127.extra.NOW_PLAYING_TEXT");
            	if (theTitle == null || theTitle.length() == 0) {
            		theTitle = getString(R.string.no_track);
            	}
            	else if (mAudioService != null) {
            		if (mAudioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
            			if (mCurrentStatusText != null && !mCurrentStatusText.equals(getString(R.string.no_track))) {
            				theTitle = "";
            			}
            		}
            	}
            	setTrackTitle(theTitle);
            }
            else if ("com.ixlerel.dev5820.app63127.broadcast.TRACK_CHANGED".equals(action)) {
            	
            }
			else if ("com.ixlerel.dev5820.app63127.broadcast.ERROR".equals(action)) {
				
				// A non-null error message replaces the track title.
				String errorMessage = intent.getStringExtra("com.ixlerel.dev5820.app63127.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

    	@Override
        public void onReceive(Context context, Intent intent) {
        }
	}
    
    public class SetRingtoneReceiver extends BroadcastReceiver {

    	@Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if ("com.ixlerel.dev5820.app63127.SetRingtoneService.RINGTONE_SET".equals(action)) {
            	
            }
            else if ("com.ixlerel.dev5820.app63127.SetRingtoneService.ERROR".equals(action)) {

            }
        }
	}
    
    /**
     * Reacts to the playlist manager. A load or expansion replaces mPlaylist with the manager's
     * playlist and applies the preferred modes. It then lines the service up with the new
     * playlist, redraws the list and updates the icons. A failed load starts an expansion. Save
     * errors and load errors are ignored, and expansion errors stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

    	@Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlerel.dev5820.app63127.Audioplayer_1577815561_c285d5597a_a8b02fb0dc.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            	
            	boolean samePlaylist;
            	// samePlaylist is worked out against the old mPlaylist before it is replaced. It
            	// is false with no service or when the service holds a playlist with another id,
            	// and true when the service holds none or one with the same id.
            	if (mAudioService == null || (mAudioService.getPlaylist() != null && !mAudioService.getPlaylist().hasSameId(mPlaylist))) {
	            	samePlaylist = false;
            	}
            	else {
            		samePlaylist = true;
            	}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist playlistLoader = Audioplayer_1577815561_c285d5597a_a8b02fb0dc_PlaylistManager.getPlaylist();
				if (playlistLoader != null) {

					mPlaylist = playlistLoader;
					mPlaylist.repeatMode = repeatMode;
					mPlaylist.shuffleMode = shuffleMode;

					syncServicePlaylist(mPlaylist);

					refreshTrackList();

					updateModeIcons();

					// A loaded playlist is written back through the manager after the modes were
					// applied.
					savePlaylist();

					if (samePlaylist) {
						mAudioService.setPlaylist(mPlaylist);
						mAudioService.errorCount = 0;
					}

					syncPlaybackState();

					if (mAudioService != null
							&& isPlayingThisPlaylist()
							&& mAudioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
            }
            else if ("com.ixlerel.dev5820.app63127.Audioplayer_1577815561_c285d5597a_a8b02fb0dc.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            	
            	// A failed load falls back to rebuilding the playlist from the resource arrays.
            	expandPlaylist();
            }
            else if ("com.ixlerel.dev5820.app63127.Audioplayer_1577815561_c285d5597a_a8b02fb0dc.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

            	// Same steps as the load branch, minus the save and the playback resync; the
            	// expand request already carried SAVE_AFTER_EXPANDING.
            	boolean samePlaylist;
            	if (mAudioService == null || (mAudioService.getPlaylist() != null && !mAudioService.getPlaylist().hasSameId(mPlaylist))) {
	            	samePlaylist = false;
            	}
            	else {
            		samePlaylist = true;
            	}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist playlistLoader = Audioplayer_1577815561_c285d5597a_a8b02fb0dc_PlaylistManager.getPlaylist();
				if (playlistLoader != null) {

					mPlaylist = playlistLoader;
					mPlaylist.repeatMode = repeatMode;
					mPlaylist.shuffleMode = shuffleMode;

					syncServicePlaylist(mPlaylist);

					refreshTrackList();

					updateModeIcons();

					if (samePlaylist) {
						mAudioService.setPlaylist(mPlaylist);
						mAudioService.errorCount = 0;
					}
            	}

				// The spinner stops even when the manager returned no playlist.
				stopRefreshAnimation();
            }
            else if ("com.ixlerel.dev5820.app63127.Audioplayer_1577815561_c285d5597a_a8b02fb0dc.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            	
            }
            else if ("com.ixlerel.dev5820.app63127.Audioplayer_1577815561_c285d5597a_a8b02fb0dc.PlaylistManager.broadcast.ERROR".equals(action)) {
            	
            	String playlistStatus = intent.getStringExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.STATUS");
            	if (playlistStatus != null) {

            		// The status extra must hold a PlaylistStatus constant name, because valueOf
            		// throws for anything else.
            		PlaylistStatus statusId = PlaylistStatus.valueOf(playlistStatus);
    				switch (statusId) {
    					
    					case ERROR_SAVING: {
    						return;
    					}
    					
    					case ERROR_LOADING: {
    						return;
    					}
    					
    					case ERROR_EXPANDING: {
    						stopRefreshAnimation();
        					break;
    					}
    					
    					default: {
    						break;
    					}
        			}
            	}
            }
        }
    }
    
    /**
     * Set by mAudioConnection and cleared only in onDestroy, so it can outlive a disconnect.
     */
    private AudioService mAudioService;
	/**
	 * Bound means connected; binding means bindService was called and no unbind has happened
	 * since. Together they stop duplicate binds.
	 */
	private boolean mServiceBound = false;
	private boolean mServiceBinding = false;
	
	/**
	 * Stays null unless mCacheServiceConnection has connected; cache actions then fall back to
	 * starting the cache service with an intent.
	 */
	private AudioCacheService mAudioCacheService;
	private boolean mCacheBound;
	private CacheListener mCacheListener;
	
	/**
	 * The playlist this screen shows; after the audio service connects it may be the same object
	 * the service plays.
	 */
	private Playlist mPlaylist;
	
	private SetRingtoneReceiver mRingtoneServiceReceiver;
	private AudioServiceReceiver mAudioServiceReceiver;
	private PlaylistManagerReceiver mPlaylistManagerReceiver;

	protected RecyclerView mTrackList;
	protected LinearLayoutManager mTrackLayoutManager;

	/**
	 * Inflated in onCreateDialog and read by onPrepareDialog and onSaveInstanceState.
	 */
	private View mTrackInfoView;
	/**
	 * Non-null while track info is being fetched for this item; it is saved across recreation so
	 * the fetch dialog can be restored.
	 */
	AudioItem mTrackItemBeingProcessed;
	/**
	 * Filled by setTrackInfo, shown by onPrepareDialog and saved in the bundle; an empty string
	 * hides that section.
	 */
	String mTrackInfoTitle;
	String mTrackInfoAlbum;
	String mTrackInfoArtist;
	String mTrackInfoYear;
	String mTrackInfoShoutcast;
	String mTrackInfoDescription;
	int mTrackInfoScrollY;
	/**
	 * True while the track info dialog is meant to be on screen; its buttons and cancel listener
	 * clear it.
	 */
	boolean mShowingTrackInfo;
	
	/**
	 * Compared against a stream's URI in isNewHtml; volatile, so a write on any thread is seen by
	 * later reads on every other thread.
	 */
	volatile String mLastBadHtml;
	LoadTask mTrackInfoTask;
	private CacheSyncTask mCacheSyncTask;

	private LocalBroadcastManager mBroadcastManager;
	
	/**
	 * Null until the options menu is built, or when the refresh item was removed from it.
	 */
	private MenuItem mRefreshMenuItem;
	private boolean mPlaylistExpandable;
	/**
	 * Set when the spinner is requested before the menu item exists; onCreateOptionsMenu starts it
	 * and clears the flag.
	 */
	private boolean mStartProgressWhenActionReady;
	private boolean mNeedsRefreshAction;
	private boolean mAutoPlayPending;
	
	private boolean mConfigRetained;
	private int mLastRotation = -1;
	/**
	 * -1 means no auto-play request is pending.
	 */
	private int mAutoPlayTrackIndex = -1;
	
	// Shows the track title or an error message.
	private String mCurrentStatusText;
	
	/**
	 * Created while the activity is constructed on the main thread, so posted runnables run on the
	 * main thread.
	 */
	private final Handler mHandler = new Handler();
	
	/**
	 * Each flag controls one context menu entry and the handling of that entry.
	 */
	private boolean mRingtoneEnabled = true;
	private boolean mNotificationEnabled = true;
	private boolean mAlarmEnabled = true;
	private boolean mShareEnabled = true;
	private boolean mShareActionEnabled = true;
	
	/* Item context menu */
	
	protected static final int CONTEXT_GROUP_RINGTONE		= 1;
	/**
	 * The ringtone, notification and alarm group ids also serve as runtime permission request
	 * codes, so onRequestPermissionsResult tells them apart by these values, and other codes go to
	 * the base class.
	 */
	protected static final int CONTEXT_GROUP_NOTIFICATION	= 2;
	protected static final int CONTEXT_GROUP_ALARM			= 3;
	protected static final int CONTEXT_GROUP_SHARE			= 4;
	protected static final int CONTEXT_GROUP_TRACK_INFO		= 6;
	
	/**
	 * Further context groups that onContextItemSelected handles for caching, playback and progress
	 * reset.
	 */
	protected static final int CONTEXT_GROUP_DOWNLOAD_AND_PLAY	= 11;
	protected static final int CONTEXT_GROUP_ADD_TO_CACHE		= 12;
	protected static final int CONTEXT_GROUP_CANCEL_DOWNLOAD	= 13;
	protected static final int CONTEXT_GROUP_PLAY_NOW			= 14;
	protected static final int CONTEXT_GROUP_PLAY_NEXT			= 15;
	
	protected static final int CONTEXT_GROUP_PAUSE				= 16;
	protected static final int CONTEXT_GROUP_STOP				= 17;
	protected static final int CONTEXT_GROUP_RESET				= 18;
	
	protected static final int CONTEXT_GROUP_DELETE_FROM_CACHE	= 19;
	
	/**
	 * Request code for returning from the system write-settings screen in onActivityResult.
	 */
	private static final int SETTINGS_WRITE_PERMISSION_REQUEST_CODE = 50;
	/**
	 * While a permission step is pending, pendingRequestCode holds the context group and
	 * pendingRingtoneType holds the list position; both are -1 otherwise.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;
	
	/**
	 * Worked value: -1 is 0xFFFFFFFF, and the XOR clears bit 29, giving 0xDFFFFFFF, which is white
	 * at alpha 0xDF (223 of 255).
	 */
	private int mToolbarTextColor = -1 ^ 0x20000000;
	private int mControlsColor;
	private int mIndicatorColor = -1 ^ 0x20000000;
	
	/**
	 * Starts as STREAM and is replaced from preferences in onStart.
	 */
	private PlaybackType mPlayerType = PlaybackType.STREAM;

    /**
     * Builds the long-press menu for a row. The item id is the row's position, which
     * onContextItemSelected reads back to find the track. An invalid position gives an empty menu.
     * The ringtone entry appears only on devices that report phone capability.
     */
    @Override
    public final void populateContextMenu(ContextMenu contextMenu, int itemPosition) {
    	if (mPlaylist == null || !mPlaylist.isValidIndex(itemPosition)) {
    		return;
    	}
    	
    	AudioItem trackItem = mPlaylist.getItem(itemPosition);
    	
    	if (trackItem != null) {
    		contextMenu.setHeaderTitle(trackItem.title);
    		contextMenu.add(CONTEXT_GROUP_TRACK_INFO, itemPosition, 0, R.string.audio_context_menu_track_info);
    	}
    	else {
    		contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
    	}
    	if (mRingtoneEnabled && isPhoneCapable()) {
    		contextMenu.add(CONTEXT_GROUP_RINGTONE, itemPosition, 0, R.string.audio_context_menu_ringtone);
    	}
    	if (mNotificationEnabled) {
    		contextMenu.add(CONTEXT_GROUP_NOTIFICATION, itemPosition, 0, R.string.audio_context_menu_notification_sound);
    	}
    	if (mAlarmEnabled) {
    		contextMenu.add(CONTEXT_GROUP_ALARM, itemPosition, 0, R.string.audio_context_menu_alarm_sound);
    	}
    	if (mShareEnabled) {
    		contextMenu.add(CONTEXT_GROUP_SHARE, itemPosition, 0, R.string.audio_context_menu_share);
    	}
    }

    /**
     * Handles a context menu choice, using the item id as the row position. The ringtone,
     * notification and alarm entries start a permission chain: write-settings access through the
     * system screen first, then runtime storage permission, then setMediaAs. The other groups act
     * on the track directly, and unknown groups go to the base class.
     */
    @Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		final int itemPosition = menuItem.getItemId();
        if (itemPosition == -1) {
        	return super.onContextItemSelected(menuItem);
        }
        
		switch (menuItem.getGroupId()) {
			
			case CONTEXT_GROUP_RINGTONE: {
				
				if (mRingtoneEnabled) {
			    	if (canWriteSettings()) {
		    			requestWritePermissionAndSet(CONTEXT_GROUP_RINGTONE, itemPosition);
			    	}
			    	else {
			        	requestSettingsPermission(CONTEXT_GROUP_RINGTONE, itemPosition);
			    	}
			    }
				
				break;
			}
			
			case CONTEXT_GROUP_NOTIFICATION: {
				
				if (mNotificationEnabled) {
					if (canWriteSettings()) {
						requestWritePermissionAndSet(CONTEXT_GROUP_NOTIFICATION, itemPosition);
	    			}
	    			else {
	    				requestSettingsPermission(CONTEXT_GROUP_NOTIFICATION, itemPosition);
	    			}
				}
				
				break;
			}
			
			case CONTEXT_GROUP_ALARM: {
				
				if (mAlarmEnabled) {
			    	if (canWriteSettings()) {
		    			requestWritePermissionAndSet(CONTEXT_GROUP_ALARM, itemPosition);
			    	}
			    	else {
			        	requestSettingsPermission(CONTEXT_GROUP_ALARM, itemPosition);
			    	}
				}
				
				break;
			}
			
			case CONTEXT_GROUP_SHARE: {
				
				Intent shareIntent = null;
				
				if (mShareEnabled) {

					if (mPlaylist != null) {
						AudioItem trackItem = mPlaylist.getItem(itemPosition);
						if (trackItem != null) {

							String songTitle = describeTrack(trackItem);
							if (songTitle.length() == 0) {
								songTitle = getString(R.string.listening_to, AppIdentity.getAppName(this, accentColor));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, songTitle);
						}
						else {

							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {

						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				
				break;
			}
			
			case CONTEXT_GROUP_TRACK_INFO: {

				if (mPlaylist != null) {
					AudioItem trackItem = mPlaylist.getItem(itemPosition);
					if (trackItem != null) {
						mTrackItemBeingProcessed = trackItem;
						// The info is loaded in onPrepareDialog()
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}

				break;
			}
			
			// Builds a PendingIntent that later starts AudioService with the play action for this
			// row, carrying the playlist id, the manager's action prefix and the title. A nested
			// PendingIntent asks the manager to load the saved playlist. The cache service fires
			// this intent once the download is done. Live streams and items that cannot be cached
			// are skipped.
			case CONTEXT_GROUP_DOWNLOAD_AND_PLAY: {

				if (mPlaylist != null) {
					AudioItem trackItem = mPlaylist.getItem(itemPosition);
					if (trackItem != null && trackItem.isCacheable() && !trackItem.source.isLiveStream()) {

						// Each PendingIntent gets its own request code from RequestCodes.next();
						// PendingIntents that match in intent and request code share one record,
						// and extras do not count in that match.
						int requestCode = RequestCodes.next();
						Playlist targetPlaylist = mPlaylist;
						String receiverTitle = trackItem.title;

						// The player is started once the download is done
						Intent playerIntent = new Intent("com.ixlerel.dev5820.app63127.audio.action.PLAY", null/*uri*/, this, AudioService.class);
						playerIntent.putExtra("com.ixlerel.dev5820.app63127.extra.TRACK_INDEX", itemPosition);
						playerIntent.putExtra("com.ixlerel.dev5820.app63127.extra.PLAYER_TYPE", 0);
						if (targetPlaylist != null) {
							playerIntent.putExtra("com.ixlerel.dev5820.app63127.extra.PLAYLIST_ID", targetPlaylist.playlistId);
						}
						playerIntent.putExtra("com.ixlerel.dev5820.app63127.extra.PLAYLIST_MANAGER_PREFIX",
								Audioplayer_1577815561_c285d5597a_a8b02fb0dc_PlaylistManager.getActionPrefix());
						if (receiverTitle != null && !receiverTitle.isEmpty()) {
							playerIntent.putExtra("com.ixlerel.dev5820.app63127.extra.TITLE", receiverTitle);
						}

						Intent playlistLoadIntent = Audioplayer_1577815561_c285d5597a_a8b02fb0dc_PlaylistManager.createLoadIntent(this,
								"Audioplayer_1577815561_c285d5597a_a8b02fb0dc_playlist.json");
						playerIntent.putExtra("com.ixlerel.dev5820.app63127.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(
										this,
										RequestCodes.next(),
										playlistLoadIntent,
										0));

						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playerIntent, 0);

						if (autoplayIntent != null) {
							if (mAudioCacheService != null) {
								// A bound cache service queues the download directly; otherwise
								// the same request goes out as an intent with the AUTOPLAY flag
								// and the PendingIntent.
								mAudioCacheService.enqueueDownload(trackItem.uri, false, true, autoplayIntent);
							}
							else { // Service not bound

								Intent intent = new Intent("com.ixlerel.dev5820.app63127.AudioCache.action.DOWNLOAD", null/*uri*/, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ixlerel.dev5820.app63127.extra.FROM_URI", trackItem.uri);
								intent.putExtra("com.ixlerel.dev5820.app63127.extra.AUTOPLAY", true);
								intent.putExtra("com.ixlerel.dev5820.app63127.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}

				break;
			}
			
			case CONTEXT_GROUP_ADD_TO_CACHE: {

				if (mPlaylist != null) {
					AudioItem trackItem = mPlaylist.getItem(itemPosition);
					if (trackItem != null && trackItem.isCacheable() && !trackItem.source.isLiveStream()) {
						if (mAudioCacheService != null) {
							mAudioCacheService.download(trackItem.uri);
						}
						else { // Service not bound

	            			Intent intent = new Intent("com.ixlerel.dev5820.app63127.AudioCache.action.DOWNLOAD", null/*uri*/, getApplicationContext(), AudioCacheService.class);
	            			intent.putExtra("com.ixlerel.dev5820.app63127.extra.FROM_URI", trackItem.uri);
	            			intent.putExtra("com.ixlerel.dev5820.app63127.extra.AUTOPLAY", false);
	   		    			startService(intent);
						}
					}
				}

            	break;
			}
			
			case CONTEXT_GROUP_CANCEL_DOWNLOAD: {

				if (mPlaylist != null && mAudioCacheService != null) {
					AudioItem trackItem = mPlaylist.getItem(itemPosition);
					if (trackItem != null) {
						mAudioCacheService.cancelDownload(trackItem.uri);
					}
				}

            	break;
			}
			
			// Play now and play next both start the chosen row right away through playTrackAt.
			case CONTEXT_GROUP_PLAY_NOW: {
				
				playTrackAt(itemPosition);
				
				getEventName();
				getActivityTitleForAnalytics();

				break;
			}

			case CONTEXT_GROUP_PLAY_NEXT: {

				playTrackAt(itemPosition);
				
				getEventName();
				getActivityTitleForAnalytics();

				break;
			}

			// Pausing applies only to the row the service is currently on, within the playlist the
			// service is playing.
			case CONTEXT_GROUP_PAUSE: {
				
				if (mAudioService != null && mPlaylist != null
						&& mPlaylist.hasSameId(mAudioService.getPlaylist()) && mPlaylist.isCurrent(itemPosition)) {
					mAudioService.errorCount = 0;
					mAudioService.setAutoResume(false);
					
	    			Intent intent = new Intent(mAudioService.getPauseAction(), null,  this, mAudioService.getClass());
	            	startService(intent);
				}
				
				break;
			}
			
			case CONTEXT_GROUP_STOP: {
				
				if (mAudioService != null && mPlaylist != null
						&& mPlaylist.hasSameId(mAudioService.getPlaylist()) && mPlaylist.isCurrent(itemPosition)) {
	    			mAudioService.errorCount = 0;
	    			mAudioService.setAutoResume(false);
	    			
	    			Intent intent = new Intent(mAudioService.getStopAction(), null,  this, mAudioService.getClass());
	            	startService(intent);
				}
				
				break;
			}
			
			// For the current row of the playing playlist, seeks the service to 0 and clears the
			// stored progress. For any other row, only the stored progress is cleared, and only
			// when the cache service is bound. The list is redrawn only after a change.
			case CONTEXT_GROUP_RESET: {
				
				if (mAudioService != null && mPlaylist != null) {
			    	boolean resync = false;
			    	if (mPlaylist.hasSameId(mAudioService.getPlaylist()) && mPlaylist.isCurrent(itemPosition)) {
		    			// Reset the seek position to zero
		    			mAudioService.errorCount = 0;
		    			mAudioService.setAutoResume(false);
		    			mAudioService.seekTo(0);

			    		if (mAudioCacheService != null) {
			    			mAudioCacheService.setProgress2(mPlaylist.getTrackUri(itemPosition), 0);
			    		}
			    		resync = true;
			    	}
    				else if (mAudioCacheService != null) {
	        			mAudioCacheService.setProgress2(mPlaylist.getTrackUri(itemPosition), 0);
	        			resync = true;
			    	}
	            	if (resync) {
	            		RecyclerView.Adapter adapter = mTrackList.getAdapter();
	            		if (adapter != null) {
	    	            	adapter.notifyDataSetChanged();
	    				}
	            	}
	            }
				
				break;
			}
			
			// Deletes the cached copy directly through a bound cache service, or by sending a
			// delete intent to the cache service otherwise.
			case CONTEXT_GROUP_DELETE_FROM_CACHE: {

				if (mPlaylist != null) {
					AudioItem trackItem = mPlaylist.getItem(itemPosition);
					if (trackItem != null) {
						if (mAudioCacheService != null) {
							mAudioCacheService.deleteCached(trackItem.uri);
						}
						else { // Service not bound

	            			Intent intent = new Intent("com.ixlerel.dev5820.app63127.AudioCache.action.DELETE", null/*uri*/, getApplicationContext(), AudioCacheService.class);
	            			intent.putExtra("com.ixlerel.dev5820.app63127.extra.FROM_URI", trackItem.uri);
	   		    			startService(intent);
						}
					}
				}

            	break;
			}
			
			default: {
				return super.onContextItemSelected(menuItem);
			}
        }
		
		// Every group handled above returns true; unknown groups returned super's result earlier.
		return true;
	}
    
    /**
     * Remembers the group and position for the callbacks, then checks storage write permission.
     * Without it, either a rationale dialog or a direct request follows, using the group id as
     * request code, and the result arrives in onRequestPermissionsResult. With it, the group maps
     * to a RingtoneManager type, setMediaAs runs at once, and the pending fields are cleared.
     */
    private void requestWritePermissionAndSet(int mediaType, int listPosition) {

    	pendingRequestCode = mediaType;
    	pendingRingtoneType = listPosition;

		// Does the app have write permission?
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE: {
										pendingRequestCode = -1;
										pendingRingtoneType = -1;
										break;
									}

									case DialogInterface.BUTTON_POSITIVE: {
										// The request code is read from the field when OK is
										// pressed, so it is the group remembered when the dialog
										// opened.
										ActivityCompat.requestPermissions(
												Audioplayer_1577815561_c285d5597a_a8b02fb0dc.this,
												new String [] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingRequestCode);
										break;
									}

									default: {

										pendingRequestCode = -1;
										pendingRingtoneType = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
							}
						});
			}
			else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String [] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						mediaType);
			}
		}
		else {	// Has permission

			switch (mediaType) {

				case CONTEXT_GROUP_RINGTONE: {
					setMediaAs(listPosition, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case CONTEXT_GROUP_NOTIFICATION: {
					setMediaAs(listPosition, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case CONTEXT_GROUP_ALARM: {
					setMediaAs(listPosition, RingtoneManager.TYPE_ALARM);
					break;
				}

				default: {
					break;
				}
			}

			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

    /**
     * OK and Cancel share one click listener, which tells them apart by the button constant;
     * dismissing by back or outside tap goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Resumes the chain after the storage permission prompt, using the position saved in
	 * pendingRingtoneType. An interrupted request delivers empty arrays, which is treated as a
	 * denial. The pending fields are cleared after every result, including codes passed to the
	 * base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions [], int grantResults []) {

		// If request is cancelled, the result arrays are empty.
		switch (requestCode) {

			case CONTEXT_GROUP_RINGTONE: {

				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setMediaAs(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}

			case CONTEXT_GROUP_NOTIFICATION: {

				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setMediaAs(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}

			case CONTEXT_GROUP_ALARM: {

				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setMediaAs(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}

				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Explains why write-settings access is needed, and on OK opens the system page for this
	 * package. The answer comes back in onActivityResult with
	 * SETTINGS_WRITE_PERMISSION_REQUEST_CODE.
	 */
	private void requestSettingsPermission(int mediaType, int listPosition) {

		pendingRequestCode = mediaType;
		pendingRingtoneType = listPosition;

		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE: {
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
							}

							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.ixlerel.dev5820.app63127"));
								startActivityForResult(intent, SETTINGS_WRITE_PERMISSION_REQUEST_CODE); // Calls onActivityResult() below
								break;
							}

							default: {

								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				});
	}

	/**
	 * Before Android 6.0 (API 23) there is no runtime check for this access, so true is returned.
	 */
	private boolean canWriteSettings() {

        boolean canWriteSettings = true;
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

    		canWriteSettings = Settings.System.canWrite(this);
    	}

    	return canWriteSettings;
    }
    
    /**
     * Called from a metadata task callback. It clears the task and item references, then posts the
     * dialog work to the handler. On the handler's thread it removes the progress dialog and
     * stores the info. It then resets the scroll offset, marks the info as showing and opens the
     * info dialog. removeDialog, unlike dismiss, makes onCreateDialog build a new progress dialog
     * next time.
     */
    private void loadTrackInfo(final AudioItem trackItem, final Response responseValue) {
    	mTrackInfoTask = null;
    	mTrackItemBeingProcessed = null;
    	if (mHandler != null) {
        	mHandler.post(new Runnable() {
        		@Override
        		public void run() {
	    			removeDialog(DIALOG_GETTING_TRACK_INFO);

	    			setTrackInfo(trackItem, responseValue);
					mTrackInfoScrollY = 0;

					mShowingTrackInfo = true;

					showDialog(DIALOG_TRACK_INFO);

					isNewHtml(trackItem.uri);
        		}
        	});
        }
    }

    /**
     * Fills the fields the info dialog shows. With a non-empty response the title gains the
     * stream's song title after two line breaks. The status section lists online or offline plus
     * listener counts and bitrate, one per line. Artist, album and year are always set empty, so
     * those sections stay hidden. For example, item "Radio" with song "Tune" gives "Radio", a
     * blank line, then "Tune".
     */
    private void setTrackInfo(AudioItem trackItem, Response responseValue) {
        // The empty response is recognised by reference, compared against Response.empty().
        if (responseValue != null && responseValue != Response.empty()) {

            String LINE_SEPARATOR = System.getProperty("line.separator");
            if (responseValue.getSongTitle().length() > 0) {
                mTrackInfoTitle = trackItem.title + LINE_SEPARATOR + LINE_SEPARATOR + responseValue.getSongTitle();
            }
            else {
                mTrackInfoTitle = trackItem.title;
            }

            // A non-zero serverStatus counts as online and zero as offline.
            String status = getString(responseValue.serverStatus != 0 ?
                                    R.string.metadata_status_online :
                                    R.string.metadata_status_offline);

            mTrackInfoShoutcast = status + LINE_SEPARATOR
                    + getString(R.string.metadata_current_listeners, Integer.valueOf(responseValue.currentListeners), Integer.valueOf(responseValue.uniqueListeners)) + LINE_SEPARATOR
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(responseValue.peakListeners)) + LINE_SEPARATOR
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(responseValue.maxListeners)) + LINE_SEPARATOR
                    + getString(R.string.metadata_bitrate, Integer.valueOf(responseValue.bitrate));
        }
        else {

            mTrackInfoTitle = trackItem.title;
            mTrackInfoShoutcast = "";
        }

        mTrackInfoArtist = "";
        mTrackInfoAlbum = "";
        mTrackInfoYear = "";

        mTrackInfoDescription = trackItem.description;
    }
    
    /**
     * True for any non-null string that differs from mLastBadHtml; with mLastBadHtml null, every
     * non-null string counts as new.
     */
    private boolean isNewHtml(String html) {
    	return (html != null && !html.equals(mLastBadHtml));
    }
    
    /**
     * Ids for the legacy showDialog mechanism; onCreateDialog and onPrepareDialog switch on them.
     */
    protected static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final int DIALOG_TRACK_INFO = 2;
    
    /**
     * Builds the two dialogs. The info dialog inflates its content into mTrackInfoView for
     * onPrepareDialog to fill, and closing it by OK or cancel clears mShowingTrackInfo. The
     * progress dialog spins without a known end. Cancelling it while a fetch is running stops the
     * task and removes the dialog, so a later request gets a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
    	Dialog dialog;
    	
        switch(id) {
        
            case DIALOG_TRACK_INFO: {

                mTrackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.audio_context_menu_track_info)
                .setView(mTrackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						mShowingTrackInfo = false;
					}})
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						mShowingTrackInfo = false;
					}})
                .create();
                
                break;
            }
            
            case DIALOG_GETTING_TRACK_INFO: {
            	
            	ProgressDialog pd = new ProgressDialog(this);
            	dialog = pd;
        		pd.setMessage(getString(R.string.getting_track_info));
        		pd.setIndeterminate(true);
        		pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
        			@Override
        			public void onCancel(DialogInterface dialog) {
        				if (mTrackInfoTask != null) {
        					mTrackInfoTask.cancel(true);
        					mTrackInfoTask = null;
							mTrackItemBeingProcessed = null;
        					removeDialog(DIALOG_GETTING_TRACK_INFO);
    					}
        			}
        		});

        		break;
            }
            
            default: {
            	dialog = super.onCreateDialog(id);
            	break;
            }
        }
        return dialog;
    }
    
    /**
     * Fills the dialogs each time they are shown. The info dialog gets its title, with a fallback
     * text, and five sections, each made of a heading, a divider and a text. A section is shown
     * only when its text is non-empty; otherwise all three parts are hidden. The progress dialog
     * starts the metadata fetch that suits the track.
     */
    @Override
    protected void onPrepareDialog(final int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        
        switch(id) {
            
            case DIALOG_TRACK_INFO: {

                // Nothing is filled when the dialog is not meant to be showing or its view was
                // never inflated.
                if (!mShowingTrackInfo || mTrackInfoView == null) {
                	return;
                }

	            TextView tv = (TextView) mTrackInfoView.findViewById(R.id.title_text);
	            if (tv != null) {

	                if (mTrackInfoTitle != null && mTrackInfoTitle.length() > 0) {
	                    tv.setText(mTrackInfoTitle);
	                }
	                else {
	                    tv.setText(getString(R.string.track_has_no_title));
	                }
	            }

	            View headerView = null;
	            View vDivider = null;
	            tv = null;

                headerView = mTrackInfoView.findViewById(R.id.artist_heading);
                vDivider = mTrackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) mTrackInfoView.findViewById(R.id.artist_text);
	            if (mTrackInfoArtist != null && mTrackInfoArtist.length() > 0) {
	            	if (headerView != null) {
	            		headerView.setVisibility(View.VISIBLE);
	            	}
		            if (vDivider != null) {
		            	vDivider.setVisibility(View.VISIBLE);
		            }
		            if (tv != null) {
		            	tv.setText(mTrackInfoArtist);
		            	tv.setVisibility(View.VISIBLE);
		            }
	            }
	            else {
	                if (headerView != null) {
	            		headerView.setVisibility(View.GONE);
	            	}
		            if (vDivider != null) {
		            	vDivider.setVisibility(View.GONE);
		            }
		            if (tv != null) {
		            	tv.setVisibility(View.GONE);
		            }
	            }

                headerView = mTrackInfoView.findViewById(R.id.album_heading);
                vDivider = mTrackInfoView.findViewById(R.id.album_line);
                tv = (TextView) mTrackInfoView.findViewById(R.id.album_text);
	            if (mTrackInfoAlbum != null && mTrackInfoAlbum.length() > 0) {
	            	if (headerView != null) {
	            		headerView.setVisibility(View.VISIBLE);
	            	}
		            if (vDivider != null) {
		            	vDivider.setVisibility(View.VISIBLE);
		            }
		            if (tv != null) {
		            	tv.setText(mTrackInfoAlbum);
		            	tv.setVisibility(View.VISIBLE);
		            }
	            }
	            else { // No album information found.

	                if (headerView != null) {
	            		headerView.setVisibility(View.GONE);
	            	}
		            if (vDivider != null) {
		            	vDivider.setVisibility(View.GONE);
		            }
		            if (tv != null) {
		            	tv.setVisibility(View.GONE);
		            }
	            }

                headerView = mTrackInfoView.findViewById(R.id.year_heading);
                vDivider = mTrackInfoView.findViewById(R.id.year_line);
                tv = (TextView) mTrackInfoView.findViewById(R.id.year_text);
	            if (mTrackInfoYear != null && mTrackInfoYear.length() > 0) {
	            	if (headerView != null) {
	            		headerView.setVisibility(View.VISIBLE);
	            	}
		            if (vDivider != null) {
		            	vDivider.setVisibility(View.VISIBLE);
		            }
		            if (tv != null) {
		            	tv.setText(mTrackInfoYear);
		            	tv.setVisibility(View.VISIBLE);
		            }
	            }
	            else {
	                if (headerView != null) {
	            		headerView.setVisibility(View.GONE);
	            	}
		            if (vDivider != null) {
		            	vDivider.setVisibility(View.GONE);
		            }
		            if (tv != null) {
		            	tv.setVisibility(View.GONE);
		            }
	            }

                headerView = mTrackInfoView.findViewById(R.id.shoutcast_heading);
                vDivider = mTrackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) mTrackInfoView.findViewById(R.id.shoutcast_text);
	            if (mTrackInfoShoutcast != null && mTrackInfoShoutcast.length() > 0) {
	            	if (headerView != null) {
	            		headerView.setVisibility(View.VISIBLE);
	            	}
		            if (vDivider != null) {
		            	vDivider.setVisibility(View.VISIBLE);
		            }
		            if (tv != null) {
		            	tv.setText(mTrackInfoShoutcast);
		            	tv.setVisibility(View.VISIBLE);
		            }
	            }
	            else {
	                if (headerView != null) {
	            		headerView.setVisibility(View.GONE);
	            	}
		            if (vDivider != null) {
		            	vDivider.setVisibility(View.GONE);
		            }
		            if (tv != null) {
		            	tv.setVisibility(View.GONE);
		            }
	            }

                headerView = mTrackInfoView.findViewById(R.id.description_heading);
                vDivider = mTrackInfoView.findViewById(R.id.description_line);
                tv = (TextView) mTrackInfoView.findViewById(R.id.description_text);
	            if (mTrackInfoDescription != null && mTrackInfoDescription.length() > 0) {
	            	if (headerView != null) {
	            		headerView.setVisibility(View.VISIBLE);
	            	}
		            if (vDivider != null) {
		            	vDivider.setVisibility(View.VISIBLE);
		            }
		            if (tv != null) {
		            	tv.setText(mTrackInfoDescription);
		            	tv.setVisibility(View.VISIBLE);

		            	// Restore the scroll position once the text is laid out.
						final ScrollView scrollView = (ScrollView) mTrackInfoView.findViewById(R.id.scrollview);
		            	if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, mTrackInfoScrollY);
								}
							});
		            	}
		            }
	            }
	            else {
	                if (headerView != null) {
	            		headerView.setVisibility(View.GONE);
	            	}
		            if (vDivider != null) {
		            	vDivider.setVisibility(View.GONE);
		            }
		            if (tv != null) {
		            	tv.setVisibility(View.GONE);
		            }
	            }

                break;
	        }

			case DIALOG_GETTING_TRACK_INFO: {

                // The item stored by onContextItemSelected, or restored in onCreate, says which
                // track to fetch.
                final AudioItem trackItem = mTrackItemBeingProcessed;

	            if (trackItem == null) {
	            	// With no item the progress dialog is removed, and the removal is posted so it
	            	// runs after this prepare call returns.
	            	if (mHandler != null) {
	            		mHandler.post(new Runnable() {
	            			@Override
	            			public void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
	            			}
	            		});
		        	}
	                break;
	            }

				// A live stream is queried only when its URI differs from mLastBadHtml; otherwise
				// the dialog opens straight away with an empty response.
				if (trackItem.source.isLiveStream()) {
					if (isNewHtml(trackItem.uri)) {

						mTrackItemBeingProcessed = trackItem;

						LoadTask.Callback metadataCallback = new LoadTask.Callback() {
							@Override
							public void onResult(Response response) {
								loadTrackInfo(trackItem, response);
							}
						};

						StreamInfoTask task = new StreamInfoTask(metadataCallback);
						mTrackInfoTask = task;
						task.execute(new String[] { trackItem.uri });
						break;
					}
					loadTrackInfo(trackItem, Response.empty());
					break;
				}

				mTrackItemBeingProcessed = trackItem;

				LoadTask.Callback metadataCallback = new LoadTask.Callback() {
					@Override
					public void onResult(Response response) {
						loadTrackInfo(trackItem, response);
					}
				};

				// Assets are opened from the playlist's folder. For example, folder "music" and
				// URI "a.mp3" give "music/a.mp3", while a null or empty folder gives "a.mp3".
				if (trackItem.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(metadataCallback);
					mTrackInfoTask = task;
	                try {
                		String fileName = trackItem.uri;
						String subfolder = mPlaylist != null ? mPlaylist.folder : null;
						String path = subfolder != null && !"".equals(subfolder) ? subfolder + "/" + fileName : fileName;
		                task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
					}
					catch (IOException e) {
						e.printStackTrace();
						mTrackInfoTask = null;
						mTrackItemBeingProcessed = null;
		                if (mHandler != null) {
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_GETTING_TRACK_INFO);
								}
							});
		                }
					}
					break;
				}

				// This is a remote track
				FileInfoTask task = new FileInfoTask(metadataCallback);
				mTrackInfoTask = task;
	            task.execute(new String[] { trackItem.uri });
				
				break;
            }
                
	        default: {
	            break;
	        }
		}
	}

    /**
     * Called on return from the write-settings screen. With the access now granted and a request
     * still pending, the chain continues to the storage permission step; otherwise the pending
     * request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == SETTINGS_WRITE_PERMISSION_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                	requestWritePermissionAndSet(pendingRequestCode, pendingRingtoneType);
                }
            } else {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
            }
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

    /**
     * A missing TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE returns false.
     */
    private boolean isPhoneCapable() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
    /**
     * Starts SetRingtoneService with the item, the playlist folder and the RingtoneManager type.
     * Checks run in order and each failure shows a toast: external storage mounted, playlist
     * present, valid index, not a live stream, and phone capability for ringtones.
     */
    private void setMediaAs(int trackIndex, int mediaType) {
    	if (!isExternalStorageMounted()) {
    		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(mediaType)), Toast.LENGTH_LONG).show();
    		return;
    	}
    	if (mPlaylist != null) {

	    	AudioItem trackItem = null;
            if (mPlaylist.isValidIndex(trackIndex)) {
            	trackItem = mPlaylist.getItem(trackIndex);
            }
    		if (trackItem != null) {

    			if (trackItem.source.isLiveStream()) {
    				Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(mediaType)), Toast.LENGTH_LONG).show();
    				return;
    			}
    			
    			if (!isPhoneCapable() && mediaType == RingtoneManager.TYPE_RINGTONE) {
    				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
    				return;
    			}
    			
    			Intent service = new Intent(this, SetRingtoneService.class);
    			service.putExtra("com.ixlerel.dev5820.app63127.SetRingtoneService.AUDIO_ITEM", trackItem);
    			service.putExtra("com.ixlerel.dev5820.app63127.SetRingtoneService.AUDIO_FOLDER", mPlaylist.folder);
	        	service.putExtra("com.ixlerel.dev5820.app63127.SetRingtoneService.RINGTONE_TYPE", mediaType);
	            startService(service);
    		}
    		else {
    			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    		}
    	}
    	else {
    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    	}
    }
    
    /**
     * Throws IllegalArgumentException for any type other than ringtone, notification or alarm;
     * setMediaAs is called only with those three.
     */
    private String getTypeLabel(int mediaType) {
    	switch (mediaType) {
    		
    		case RingtoneManager.TYPE_RINGTONE: {
    			return getString(R.string.ringtone);
    		}
    		
		    case RingtoneManager.TYPE_NOTIFICATION: {
		    	return getString(R.string.notification_sound);
		    }
		    
		    case RingtoneManager.TYPE_ALARM: {
		    	return getString(R.string.alarm_sound);
		    }
		    
		    default: {
		    	throw new IllegalArgumentException("Invalid type: " + mediaType);
		    }
    	}
    }

    private static boolean isExternalStorageMounted() {
    	return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    
    /**
     * Formats share text for one track. A null item gives listening_to with an empty string, and
     * an item with no title uses its URI instead. Otherwise the title is followed by album, artist
     * and year in parentheses, leaving out empty ones. The URL is added when the item has one. For
     * example, title "Song", no album, artist "Band", year "1999" gives "Song (Band, 1999)" inside
     * the listening_to string.
     */
    private String describeTrack(final AudioItem item) {
    	String trackTitle = "";
		
		if (item == null) {
			return getString(R.string.listening_to, trackTitle);
		}
		
		trackTitle = item.title;
		if (trackTitle == null || trackTitle.length() == 0) {
			
			trackTitle = item.uri;
			if (trackTitle == null || trackTitle.length() == 0) {
				trackTitle = "";
			}
			return getString(R.string.listening_to, trackTitle);
		}

    	String trackAlbum = item.album;
    	String trackArtist = item.artist;
	    String trackYear = item.year;
	    
	    boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
	    boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
	    boolean hasYear = (trackYear != null && trackYear.length() > 0);
	    
	    if (hasAlbum || hasArtist || hasYear) {
			trackTitle += " (";
	    	if (hasAlbum) {
	    		trackTitle += trackAlbum;
	    		if (hasArtist) {
	    			trackTitle += ", " + trackArtist;
	    		}
	    		if (hasYear) {
	    			trackTitle += ", " + trackYear;
	    		}
	    	}
	    	else if (hasArtist) {
	    		trackTitle += trackArtist;
	    		if (hasYear) {
	    			trackTitle += ", " + trackYear;
	    		}
	    	}
	    	else if (hasYear) {
	    		trackTitle += trackYear;
	    	}
	    	trackTitle += ")";
	    }
	    
	    if (item.hasUrl()) {
    		if (trackTitle.length() > 0) {
    			trackTitle += " ";
    		}
    		trackTitle += item.uri;
    	}

    	return getString(R.string.listening_to, trackTitle);
    }

    /**
     * Handles the control buttons. Play and pause go to the service. Previous and next go to the
     * service when it plays this playlist; otherwise they only move the local current index and
     * redraw the list. Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each.
     */
    @Override
    public void onClick(View view) {
		if (view == null) {
			return;
		}
		switch (view.getId()) {
	    
			case R.id.play: {
				
				if (mAudioService != null) {
		        	
		        	mAudioService.setPlaylist(mPlaylist);
					mAudioService.errorCount = 0;
					
					Intent intent = new Intent(mAudioService.getPlayAction(), null,  this, mAudioService.getClass());
	            	// The playlist's current index is sent, or 0 when there is no playlist.
	            	intent.putExtra("com.ixlerel.dev5820.app63127.extra.TRACK_INDEX", mPlaylist != null ? mPlaylist.getCurrentIndex() : 0);
	            	intent.putExtra("com.ixlerel.dev5820.app63127.extra.PLAYER_TYPE", 0);
	            	startService(intent);
	            	
	            	getEventName();
	            	getActivityTitleForAnalytics();
	            }
				break;
			}

	        case R.id.pause: {
	        	
	        	if (mAudioService != null) {
	        		Intent intent = new Intent(mAudioService.getPauseAction(), null,  this, mAudioService.getClass());
	        		startService(intent);
	        	}
	        	break;
	        }
	        
	        case R.id.stop: {
	        	
	        	if (mAudioService != null) {
	        		Intent intent = new Intent(mAudioService.getStopAction(), null,  this, mAudioService.getClass());
	        		startService(intent);
	        	}
	        	break;
	        }
	        
	        case R.id.prev: {
	        	
	        	if (isPlayingThisPlaylist()) {
	        		Intent intent = new Intent(mAudioService.getPreviousAction(), null,  this, mAudioService.getClass());
	        		startService(intent);
	        	}
	        	else if (mPlaylist != null) {
					mPlaylist.previous();
	    			
	            	RecyclerView.Adapter adapter = mTrackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
	        	}
	        	else {
	        		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        	}
	        	
	        	break;
	        }
	        
	        case R.id.next: {
	        	
	        	if (isPlayingThisPlaylist()) {
	        		Intent intent = new Intent(mAudioService.getNextAction(), null, this, mAudioService.getClass());
	        		startService(intent);
	        	}
	        	else if (mPlaylist != null) {
	        		mPlaylist.next(Playlist.AdvanceReason.MANUAL);
	    			
	            	RecyclerView.Adapter adapter = mTrackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
	        	}
	        	else {
	        		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        	}
	        	
	        	break;
	        }
	        
	        case R.id.indicator_shuffle: {

	        	if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
	        		setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
	        	}
	        	else {
	        		setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
	        	}
	        	break;
	        }
	        
	        case R.id.indicator_repeat: {

	        	Playlist.RepeatMode repeatMode = getRepeatMode();
	        	switch (repeatMode) {
	        		
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					
					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					
					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
					
					default: {
						break;
					}
				}
	        
	        	break;
	        }
	        
		        default: {
		            break;
		        }
		}
	}
	
	/**
	 * With the menu item available the progress layout is set as its action view; otherwise the
	 * flag records the request for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (mRefreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(mRefreshMenuItem, R.layout.refresh_progress);
			mStartProgressWhenActionReady = false;
        }
        else {
        	mStartProgressWhenActionReady = true;
        }
    }
	
	/**
	 * Clears both the spinner and any pending request for it.
	 */
	private void stopRefreshAnimation() {
		if (mRefreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(mRefreshMenuItem, (View) null);
        }
        mStartProgressWhenActionReady = false;
    }
	
	/**
	 * Updates the seek bar, times, title and buttons from the service. The seek bar is looked up
	 * on each call because onStop drops it. When the service is absent or on another playlist,
	 * everything is reset to the idle no_track look. Otherwise the maximum comes from the
	 * duration, and a position or duration of -1 shows as 0:00. The one-second updater starts
	 * while playing, and a seek listener is installed.
	 */
	private void syncPlaybackState() {
		mSeekBar = (SeekBar) findViewById(R.id.seekbar);
		if (mSeekBar == null) {
			return;
		}
		if (mAudioService == null || !isPlayingThisPlaylist()) {
			mSeekBar.setEnabled(false);
			mSeekBar.setProgress(0);
			setPlayPauseVisible(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
			
        	RecyclerView.Adapter adapter = mTrackList.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			
			return;
		}
		
		mSeekBar.setEnabled(true);
		if (mAudioService.hasTrack()) {
			mSeekBar.setMax(mAudioService.getDuration());
			// The title is rewritten when the view is not cached, nothing is stored yet, or the
			// placeholder is showing, so an error message already on screen stays.
			if (mTrackTitleView == null || mCurrentStatusText == null || mCurrentStatusText.equals(getString(R.string.no_track))) {
				setTrackTitle(mAudioService.getNowPlayingText());
			}
			int seekPosition = mAudioService.getCurrentPosition();
			if (seekPosition != -1) {
				mSeekBar.setProgress(seekPosition);
				setCurrentTime(TimeFormatter.format(seekPosition));
			}
			else {
				mSeekBar.setProgress(0);
				setCurrentTime("0:00");
			}
			int totalTime = mAudioService.getDuration();
			if (totalTime != -1) {
				setTotalTime(TimeFormatter.format(totalTime));
			}
			else {
				setTotalTime("0:00");
			}
			
			if (mAudioService.isPlaying()) {
				// mProgressUpdater reposts itself every 1000 ms while the service keeps playing.
				mSeekBar.postDelayed(mProgressUpdater, 1000);
			}
		}
		else { // No track data
			mSeekBar.setProgress(0);
		}
		
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { 
				// Only user drags seek, and only while this playlist is still playing; the time
				// label follows the drag either way.
				if (fromUser) {
					if (mAudioService != null) {
						if (isPlayingThisPlaylist()) {
							mAudioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.format(progress));
					}
				}
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
		});
		
		setPlayPauseVisible(mAudioService.isPlaying());
	}
    
	/**
	 * Each tick copies the service's position into the seek bar and time label. It reschedules
	 * itself while the service is playing and stops once playback ends or the service or seek bar
	 * is gone.
	 */
	private Runnable mProgressUpdater = new Runnable() {
		@Override
    	public void run() {
    	    if (mAudioService != null) {
    	    	
    	    	if (mSeekBar != null) {
    	    		
		        	int seekPosition = mAudioService.getCurrentPosition();
		        	if (seekPosition != -1) {
	        			mSeekBar.setProgress(seekPosition);
	        			setCurrentTime(TimeFormatter.format(seekPosition));
	        		}
	        		else {
	        			mSeekBar.setProgress(seekPosition);
	        			setCurrentTime("0:00");
	                }
		        	if (mAudioService.isPlaying()) {
		        		mSeekBar.postDelayed(mProgressUpdater, 1000);
		        	}
    	    	}
    	    }
        }
    };
	
	/**
	 * Asks the manager to load the saved JSON playlist if it is no older than the given age; one
	 * day is 86,400,000 ms. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and
	 * the latter starts an expansion.
	 */
	private void requestPlaylistLoad(long maxHoursOldMillis) {

		Intent intent = new Intent("com.ixlerel.dev5820.app63127.Audioplayer_1577815561_c285d5597a_a8b02fb0dc.PlaylistManager.action.LOAD", null/*uri*/,  this, Audioplayer_1577815561_c285d5597a_a8b02fb0dc_PlaylistManager.class);

		intent.putExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.FILENAME", "Audioplayer_1577815561_c285d5597a_a8b02fb0dc_playlist.json");
		intent.putExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.MAX_AGE_MILLISECS", maxHoursOldMillis);
		startService(intent);
	}
	
	/**
	 * Starts the manager with the SAVE action and the JSON file name; the PLAYLIST_SAVED broadcast
	 * that follows gets no handling in the receiver.
	 */
	private void savePlaylist() {

		Intent intent = new Intent("com.ixlerel.dev5820.app63127.Audioplayer_1577815561_c285d5597a_a8b02fb0dc.PlaylistManager.action.SAVE", null/*uri*/,  this, Audioplayer_1577815561_c285d5597a_a8b02fb0dc_PlaylistManager.class);

		intent.putExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.FILENAME", "Audioplayer_1577815561_c285d5597a_a8b02fb0dc_playlist.json");
		// The playlist is handed to the manager before the service is started.
		Audioplayer_1577815561_c285d5597a_a8b02fb0dc_PlaylistManager.setPlaylist(mPlaylist);
		startService(intent);
	}
	
	/**
	 * True when both the service and the local playlist exist and their ids match; most UI updates
	 * are gated on this.
	 */
	private boolean isPlayingThisPlaylist() {
		return mAudioService != null && mPlaylist != null && mPlaylist.hasSameId(mAudioService.getPlaylist());
	}
	
	/**
	 * Exactly one of play and pause ends up visible; pause shows only when playing is requested
	 * and the service is on this playlist.
	 */
	private void setPlayPauseVisible(boolean playing) {
        if (playing && isPlayingThisPlaylist()) {
        	if (mPlayButton == null) {
    			mPlayButton = (ImageButton) findViewById(R.id.play);
    		}			
    		if (mPlayButton != null) {
    			mPlayButton.setVisibility(View.GONE);
	        }
        	
        	if (mPauseButton == null) {
    			mPauseButton = (ImageButton) findViewById(R.id.pause);
    		}			
    		if (mPauseButton != null) {
    			mPauseButton.setVisibility(View.VISIBLE);
	        }
        }
        else {
        	if (mPlayButton == null) {
    			mPlayButton = (ImageButton) findViewById(R.id.play);
    		}			
    		if (mPlayButton != null) {
    			mPlayButton.setVisibility(View.VISIBLE);
	        }
        	
        	if (mPauseButton == null) {
    			mPauseButton = (ImageButton) findViewById(R.id.pause);
    		}			
    		if (mPauseButton != null) {
    			mPauseButton.setVisibility(View.GONE);
	        }
        }
    }

	/**
	 * These views are found lazily on first use; onStop drops the seek bar and title view so they
	 * are looked up again later.
	 */
	private ImageButton mPlayButton;
	private ImageButton mPauseButton;
    private SeekBar mSeekBar;
    private TextView mCurrentTimeView;
    private TextView mTotalTimeView;
    private TextView mTrackTitleView;
    
    /**
     * Sequential and any other mode reset the shuffle drawable and use the dim indicator color;
     * SHUFFLE keeps the current drawable and uses the full text color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton iButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (iButton != null) {
	        switch (shuffleMode) {
	        
	            case SEQUENTIAL: {
	            	iButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
	            	iButton.setColorFilter(mIndicatorColor, PorterDuff.Mode.SRC_IN);
	            	break;
	            }

				case SHUFFLE: {
	            	iButton.setColorFilter(mToolbarTextColor, PorterDuff.Mode.SRC_IN);
	            	break;
	            }

				default: {
	            	iButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
	            	iButton.setColorFilter(mIndicatorColor, PorterDuff.Mode.SRC_IN);
	            	break;
	            }
	        }
        }
    }
    
    /**
     * OFF uses the plain repeat drawable in the dim color. ONE_TRACK uses the repeat-one drawable
     * in the text color. ALL_TRACKS uses the plain drawable, ending with the text color as its
     * filter.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView iView = (ImageView) findViewById(R.id.indicator_repeat);
        if (iView != null) {
	        switch (repeatMode) {
	            
	        	case OFF: {
	        		iView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	            	iView.setColorFilter(mIndicatorColor, PorterDuff.Mode.SRC_IN);
	            	break;
	            }
	            
	        	case ONE_TRACK: {
	        		iView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
	            	iView.setColorFilter(mToolbarTextColor, PorterDuff.Mode.SRC_IN);
	            	break;
	            }
	            
	        	case ALL_TRACKS: {
	        		iView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	            	iView.setColorFilter(DisplayUtils.resolveColor(this, R.attr.colorPrimary));
	            	iView.setColorFilter(mToolbarTextColor, PorterDuff.Mode.SRC_IN);
	            	break;
	            }
	            
	        	default: {
	        		iView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	            	iView.setColorFilter(mIndicatorColor, PorterDuff.Mode.SRC_IN);
	            	break;
	            }
	        }
        }
    }
    
    /**
     * Reads both modes the way the menus do, preference first, and refreshes both indicators.
     */
    private void updateModeIcons() {
    	updateShuffleIcon(getShuffleMode());
    	updateRepeatIcon(getRepeatMode());
    }
    
    /**
     * One toast is reused, so a new status message replaces the one on screen instead of queuing
     * behind it.
     */
    private Toast statusToast = null;
    
    private void showToast(final String text) {
    	
    	if (text == null || text.length() <= 0) {
    		return;
    	}
    	
    	if (statusToast == null) {
    		statusToast = Toast.makeText(Audioplayer_1577815561_c285d5597a_a8b02fb0dc.this, "", Toast.LENGTH_SHORT);
    	}
    	if (statusToast != null) {
    		statusToast.setText(text);
    		statusToast.show();
    	}
    }
    
    private void setTotalTime(String text) {
    	if (mTotalTimeView == null) {
    		mTotalTimeView = (TextView) findViewById(R.id.time_total);
    	}
    	if (mTotalTimeView != null) {
	    	mTotalTimeView.setText(text);
    	}
    }
    
    private void setCurrentTime(String text) {
    	if (mCurrentTimeView == null) {
    		mCurrentTimeView = (TextView) findViewById(R.id.time_current);
    	}
    	if (mCurrentTimeView != null) {
	    	mCurrentTimeView.setText(text);
    	}
    }
    
    /**
     * The text is stored even when the view is missing, so it is saved in the bundle and compared
     * against the no_track placeholder elsewhere.
     */
    private void setTrackTitle(String text)  {
    	mCurrentStatusText = text;
    	if (mTrackTitleView == null) {
    		mTrackTitleView = (TextView) findViewById(R.id.track_title);
    	}
    	if (mTrackTitleView != null) {
    		mTrackTitleView.setText(text);
    	}
    }

    /**
     * Stops the timer and makes the time label visible again, but only once the label has been
     * found.
     */
    private void stopBlinking() {
    	if (mBlinkTimer != null && mCurrentTimeView != null) {
	    	mBlinkTimer.stop();
	    	mCurrentTimeView.setVisibility(View.VISIBLE);
    	}
    }

    private void startBlinking() {
    	if (mBlinkTimer != null) {
    		mBlinkTimer.start();
    	}
    }

    /**
     * Puts the seek bar back to 0 and the time label to 0:00.
     */
    private void resetProgress() {
    	if (mSeekBar == null) {
    		mSeekBar = (SeekBar) findViewById(R.id.seekbar);
    	}
    	if (mSeekBar != null) {
    		mSeekBar.setProgress(0);
    	}
    	setCurrentTime("0:00");
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and a file exists at the
     * path the cache service gives for it.
     */
    private boolean isCachedFileAvailable(String fileName) {
    	return mAudioCacheService != null && fileName != null && fileName.length() > 0
    			&& new File(mAudioCacheService.getFilePath(fileName)).exists();
    }

    // Keeps the service's current track when it is given a playlist with the same id.
    private void syncServicePlaylist(Playlist playlist) {
    	// With no service playlist the new one is simply handed over. If the service's instance is
    	// the same object as mPlaylist, index matching is skipped. A service playlist with another
    	// id makes this return without touching the service.
    	if (mAudioService != null && playlist != null) {
    		Playlist servicePlaylist = mAudioService.getPlaylist();
    		if (servicePlaylist != null) {
    			Playlist.getDefault();
    			if (!servicePlaylist.isSameInstance(mPlaylist)) {
    				if (!servicePlaylist.hasSameId(playlist)) {
    					return;
    				}
    				// The service's index is kept when it points at the service's current item.
    				// For example, if index 4 holds that item, the new playlist's current index
    				// becomes 4, provided it has at least five items. Otherwise the current item
    				// is looked up in the new playlist, first by equality and then by URI.
    				int targetCurrent = servicePlaylist.getCurrentIndex();
    				if (targetCurrent == -1 || !AudioItem.areEqual(servicePlaylist.getItem(targetCurrent), mAudioService.getCurrentItem())) {
    					AudioItem trackItem = mAudioService.getCurrentItem();
    					if (trackItem != null) {
    						targetCurrent = playlist.indexOf(trackItem);
    						if (targetCurrent == -1) {
    							targetCurrent = playlist.indexOfUri(trackItem.uri);
    						}
    					}
    					else {
    						targetCurrent = -1;
    					}
    				}
    				if (playlist.isValidIndex(targetCurrent)) {
    					playlist.setCurrentIndex(targetCurrent);
    				}
    			}
    			// The new playlist takes over the service's playback state before it is handed to
    			// the service.
    			playlist.playerState = mAudioService.getPlaybackState();
    		}
    		mAudioService.setPlaylist(playlist);
    		mAudioService.errorCount = 0;
    	}
    }
    
    /**
     * Starts false, so the first blink tick hides the time label.
     */
    private boolean mBlinkVisible = false;
}
