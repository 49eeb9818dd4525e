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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

/**
 * Receives control-bar button clicks through onClick, row taps through onItemClick, and row
 * long-press menus through onCreateContextMenu, all from the PlaylistAdapter and the layout built
 * in onCreate.
 */
public class Audioplayer_1577832131_caf2938891_447e7e3f13  extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

  /**
   * Ids handed to showDialog; onCreateDialog builds the matching dialog once and onPrepareDialog
   * refills it each time it is shown.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;

  /**
   * Obtained in onCreate; the receivers registered through it only hear broadcasts sent with
   * LocalBroadcastManager inside this process.
   */
  private LocalBroadcastManager localBroadcastManager;

  /**
   * Each receiver field is non-null exactly while that receiver is registered: onStart creates and
   * registers one only when the field is null, and onStop unregisters it and nulls the field,
   * which keeps a receiver from being registered twice.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;

  /**
   * Cancelled and cleared in onStop so a running sync does not outlive the visible activity.
   */
  private CacheSyncTask cacheTask;

  /**
   * Inflated when DIALOG_TRACK_INFO is created; onPrepareDialog fills its text views and
   * onSaveInstanceState reads the scroll offset from it.
   */
  private View trackInfoView;

  /**
   * PLAYLIST_NAME is given to every PlaylistExpander, PLAYLIST_FILENAME is the file the playlist
   * manager loads from and saves to, and CACHE_FILENAME is passed to the cache service as its
   * per-playlist cache file.
   */
  private static final String PLAYLIST_NAME = "Audioplayer_1577832131_caf2938891_447e7e3f13/playlist_11";
  private static final String PLAYLIST_FILENAME = "Audioplayer_1577832131_caf2938891_447e7e3f13_playlist.json";
  private static final String CACHE_FILENAME = "Audioplayer_1577832131_caf2938891_447e7e3f13_cache.dat";

  /**
   * Reported to analytics as the activity type; activityEventName derives its event name from it.
   */
  private static final String ACTIVITY_TYPE = "Audio";

  @Override
  protected String getActivityTypeForAnalytics() { return ACTIVITY_TYPE; }
  @Override
  protected boolean getHandleCustomWindowColor() { return false; }
  @Override
  protected boolean isDetailActivity() { return false; }
  @Override
  protected boolean isToolbarEnabled() { return true; }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Lowercases the type and appends a suffix, so "Audio" becomes "audio_event".
   */
  private static String activityEventName() {
    return ACTIVITY_TYPE.toLowerCase() + "_event";
  }

  /**
   * Text shown in the track info dialog, kept in fields so onSaveInstanceState can store it and a
   * recreated activity can show the same dialog content again; trackInfoScrollY is the dialog's
   * vertical scroll offset.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoStaus;
  String trackInfoDescription;
  /**
   * The track whose metadata is being fetched; non-null from the moment the info is requested
   * until a result, error or cancel clears it, and saved across recreation under
   * "GettingTrackInfo".
   */
  AudioItem pendingItem;
  /**
   * The running metadata fetch, kept so the progress dialog's cancel handler and onDestroy can
   * cancel it.
   */
  LoadTask loadTask;
  /**
   * The uri of the last live stream whose info fetch did not return ShoutcastInfo; isNewBadHtml
   * compares against it so the same stream is not fetched again, and it is saved and restored with
   * the instance state.
   */
  volatile String lastBadHtml;

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * True when the playlist is managed through the playlist manager service (load, expand, save)
   * instead of being built directly from resources; saved across recreation.
   */
  private boolean playlistExpandable;
  /**
   * When true, setupAdapter or onServiceConnected starts track 0; onCreate resets it to false and
   * both clear it again after acting.
   */
  private boolean resumePending;
  /**
   * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
   */
  private boolean configChanging;

  /**
   * Looked up and given a LinearLayoutManager in onCreate; several methods call
   * recyclerView.getAdapter() without a null check, so they rely on onCreate having set it.
   */
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * The refresh menu item, non-null only when the options menu was created with needRefreshAction;
   * startRefresh and stopRefresh swap its action view.
   */
  private MenuItem refreshItem;

  /**
   * Remembers a request to show the refresh spinner made before the menu existed;
   * onCreateOptionsMenu starts the spinner when it finds this set.
   */
  private boolean startProgressWhenReady;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; set whenever the playlist is
   * expandable.
   */
  private boolean needRefreshAction;
  /**
   * True while the track info dialog is open; its OK button and cancel listener clear it, and
   * onPrepareDialog skips filling the dialog when it is false.
   */
  boolean showingTrackInfo;

  /**
   * Set by cacheConnection when the cache service connects; the cache-related menu actions fall
   * back to starting AudioCacheService with an intent while it is null.
   */
  private AudioCacheService cacheService;
  private boolean cacheBound;

  /**
   * The playlist the adapter shows; onServiceConnected may replace it with the service's own
   * instance when the two match, after which both refer to one object.
   */
  private Playlist currentPlaylist;
  private AudioHost cacheHolder;

  /**
   * Shared by all instances of this activity and created once in the static initializer.
   */
  private static AndromoActivity.ParentChecker parentChecker;
  private static boolean firstLaunch;

  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;

  static {
    parentChecker = new AndromoActivity.ParentChecker();
    firstLaunch = true;
  }

  /**
   * -1 means not yet resolved; onCreate resolves it once through AppIdentity.nameIndex, and the
   * share actions pass it to AppIdentity.nameFor when they have no other text.
   */
  int appNameIndex = -1;

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audioplayer_1577832131_caf2938891_447e7e3f13_activity_title);
  }

  /**
   * Builds the control bar and list, restores saved state, then picks how the playlist arrives:
   * built now from resources, requested from the playlist manager, or awaited from a manager
   * operation already running.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Must be obtained before onStart, which registers the receivers through it.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audioplayer_1577832131_caf2938891_447e7e3f13_activity_title);

    // The stub is inflated first so the findViewById lookups that follow can reach views from the
    // music_controls layout; if inflation yields no view the stub is hidden.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // With -1 (View.NO_ID) the inflated root keeps the id given in the music_controls layout
      // instead of being assigned a new one.
      stub.setInflatedId(-1);
      View view;
      view = stub.inflate();
      if (view == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // Play and pause are cached in fields because updatePlayPause toggles their visibility; the
    // null checks let a field that is already set be reused.
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }

    if (playButton != null) {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }

    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    ImageButton button;

    // Previous, next, shuffle and repeat are not kept; they only need onClick, which tells them
    // apart by view id.
    button = (ImageButton) findViewById(R.id.prev);
    if (button != null) {
      button.setOnClickListener(this);
    }

    button = (ImageButton) findViewById(R.id.next);
    if (button != null) {
      button.setOnClickListener(this);
    }

    button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setOnClickListener(this);
    }

    button = (ImageButton) findViewById(R.id.indicator_repeat);
    if (button != null) {
      button.setOnClickListener(this);
    }

    // No null check here, so the audio_main layout must contain R.id.recycler.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Resolved only while the field still holds -1, so a value set before onCreate is kept.
    if (appNameIndex == -1) {
      appNameIndex = AppIdentity.nameIndex(this);
    }

    boolean gettingTrackInfo = false;
    // Restores the fields written by onSaveInstanceState; each key here must match the key used
    // there exactly, including "LastBad7Html" and "TrackInfoShoutcast".
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");

      // A non-null parcelable means a metadata fetch was in progress when the old instance was
      // saved; gettingTrackInfo then forces the playlist load below to use a maximum age of 0.
      pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) {
        gettingTrackInfo = true;
      }

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoStaus = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      // The restored title is pushed to the view right away so the control bar shows the same text
      // as before recreation.
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      // Restored so the refresh spinner and refresh menu item come back in the same state once
      // onCreateOptionsMenu runs.
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    // AutoPlayTrack is read only on a fresh start, not after recreation, so a rotation does not
    // replay the track; -1 means no track is requested.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    // Cleared here so that only a later, explicit request makes setupAdapter or onServiceConnected
    // start track 0.
    resumePending = false;

    // When no manager operation is running, the expandable check happens now; when one is, its
    // result arrives later through PlaylistManagerReceiver.
    if (!Audioplayer_1577832131_caf2938891_447e7e3f13_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Audioplayer_1577832131_caf2938891_447e7e3f13_track_types,
          R.array.Audioplayer_1577832131_caf2938891_447e7e3f13_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        long maxAge;

        // The maximum age is passed to the manager's LOAD action: 0 when track info is being shown
        // or fetched, otherwise 86,400,000 ms, which is 24 hours.
        if (gettingTrackInfo || showingTrackInfo) {
          maxAge = 0;
        } else {
          maxAge = 86400000L;
        }

        loadPlaylist(maxAge);
      } else {
        // A non-expandable playlist is built synchronously from the file, title, description and
        // type arrays and attached to the adapter at once, with no manager round trip.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistName = PLAYLIST_NAME;
        Playlist.PlaylistExpander builder = expander.withResources(this,
            R.array.Audioplayer_1577832131_caf2938891_447e7e3f13_track_files,
            R.array.Audioplayer_1577832131_caf2938891_447e7e3f13_track_titles,
            R.array.Audioplayer_1577832131_caf2938891_447e7e3f13_track_descriptions,
            R.array.Audioplayer_1577832131_caf2938891_447e7e3f13_track_types);
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        // At this point currentPlaylist and audioService are still null, so both modes come from
        // shared preferences or, failing those, from the defaults SEQUENTIAL and OFF.
        builder.shuffleMode = currentPlaylistMode();
        builder.repeatMode = currentRepeatMode();
        builder.ownerClassName = getClass().getName();

        currentPlaylist = builder.build();
        setupAdapter();
      }
    } else {
      // On a fresh start the flag is computed here because the branch above was skipped; after
      // recreation the restored value is kept.
      if (savedInstanceState == null) {
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
            R.array.Audioplayer_1577832131_caf2938891_447e7e3f13_track_types,
            R.array.Audioplayer_1577832131_caf2938891_447e7e3f13_track_files);
      }

      // If an expand is already running, the spinner is requested; startRefresh only records the
      // request when the menu does not exist yet.
      if (Audioplayer_1577832131_caf2938891_447e7e3f13_PlaylistManager.isExpanding(this)) {
        startRefresh();
      }
    }

    // Makes the hardware volume keys adjust the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    WindowManager windowManager;
    windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

    Display display = windowManager.getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }

    // -1 tells applyControlColors to take the colour from the toolbar theme.
    applyControlColors(-1);
  }

  /**
   * Starting colours for the controls, used until applyControlColors replaces them.
   */
  private int toolbarColor = -536870913;
  private int accentColor = -536870913;

  /**
   * Paints the control bar: play, pause, title, times, previous and next get toolbarColor, while
   * shuffle and repeat get accentColor regardless of their mode until updateModeIndicators
   * repaints them. A colour of -1 means "use the toolbar theme"; since -1 as an ARGB int is opaque
   * white, an explicit white cannot be passed. If the theme attribute resolves to 0, toolbarColor
   * keeps its previous value.
   */
  private void applyControlColors(int color) {
    if (color == -1) {
      int theme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
      if (theme != 0) {
        toolbarColor = ThemeUtils.colorOf(ThemeUtils.themeOf(this, theme));
      }
    } else {
      toolbarColor = color;
    }

    // accentColor starts equal to toolbarColor and is blended with the toolbar theme when that
    // theme resolves; it marks the inactive state of the shuffle and repeat indicators.
    accentColor = toolbarColor;
    int themeId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
    if (themeId != 0) {
      accentColor = ThemeUtils.blend(ThemeUtils.themeOf(this, themeId), toolbarColor);
    }

    // SRC_IN keeps each icon's shape and alpha but replaces its colour with the filter colour.
    ImageView play = (ImageView) findViewById(R.id.play);
    if (play != null) {
      play.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pause = (ImageView) findViewById(R.id.pause);
    if (pause != null) {
      pause.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
    }
    TextView title = (TextView) findViewById(R.id.track_title);
    if (title != null) {
      title.setTextColor(toolbarColor);
    }
    TextView current = (TextView) findViewById(R.id.time_current);
    if (current != null) {
      current.setTextColor(toolbarColor);
    }
    ImageView prev = (ImageView) findViewById(R.id.prev);
    if (prev != null) {
      prev.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView next = (ImageView) findViewById(R.id.next);
    if (next != null) {
      next.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeat != null)  {
      repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    TextView total = (TextView) findViewById(R.id.time_total);
    if (total != null) {
      total.setTextColor(toolbarColor);
    }
  }

  private int swatchColor;

  /**
   * Called with colours derived for the toolbar; a swatch of -1 leaves the control bar background
   * unchanged, and a text colour of -1 makes applyControlColors fall back to the theme.
   */
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    if (swatchColor != -1) {
      this.swatchColor = swatchColor;

      LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(this.swatchColor);
      }
    }

    applyControlColors(textColor);
  }

  private PlaybackType playbackType = PlaybackType.STREAM;

  /**
   * Binds the audio service and registers the three local receivers; binding completes later in
   * playerConnection, so refreshUi here may still see no service and show the empty state.
   */
  @Override
  public void onStart() {
    super.onStart();

    playbackType = PodcastPreferences.getPlaybackType(this);

    // bindPending prevents a second bindService while one is still in flight; onStop clears it
    // together with serviceBound after unbinding.
    if (!serviceBound && !bindPending) {
      bindPending = true;

      // The START action with player type 0 is the bind intent; BIND_AUTO_CREATE creates the
      // service if it is not running.
      Intent serviceIntent = new Intent("com.ixlerel.dev5820.app63127.audio.action.START", null, this, AudioService.class);
      serviceIntent.putExtra("com.ixlerel.dev5820.app63127.extra.PLAYER_TYPE", 0);

      bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    // AudioServiceReceiver hears state, now-playing text, position, track-change and error
    // broadcasts from the service.
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.ixlerel.dev5820.app63127.broadcast.STATE_CHANGED");
      filter.addAction("com.ixlerel.dev5820.app63127.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.ixlerel.dev5820.app63127.broadcast.POSITION_CHANGED");
      filter.addAction("com.ixlerel.dev5820.app63127.broadcast.TRACK_CHANGED");
      filter.addAction("com.ixlerel.dev5820.app63127.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    // SetRingtoneReceiver listens for the result of the SetRingtoneService request started by
    // setAsSound.
    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.ixlerel.dev5820.app63127.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.ixlerel.dev5820.app63127.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    // PlaylistManagerReceiver listens for the loaded, not-loaded, saved, expanded and error
    // broadcasts of this activity's playlist manager.
    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.ixlerel.dev5820.app63127.Audioplayer_1577832131_caf2938891_447e7e3f13.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.ixlerel.dev5820.app63127.Audioplayer_1577832131_caf2938891_447e7e3f13.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.ixlerel.dev5820.app63127.Audioplayer_1577832131_caf2938891_447e7e3f13.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.ixlerel.dev5820.app63127.Audioplayer_1577832131_caf2938891_447e7e3f13.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.ixlerel.dev5820.app63127.Audioplayer_1577832131_caf2938891_447e7e3f13.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        localBroadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    // Brings the control bar in line with whatever service state is known now; onServiceConnected
    // calls it again once the binding is ready.
    refreshUi();
  }

  /**
   * Only for an expandable playlist: refreshes ads and, from the status the manager last recorded,
   * expands again after an EXPANDED status or reloads with a 24-hour maximum age after a SAVED
   * status; any other status does nothing here.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdManager.refreshAds();

      PlaylistStatus status = Audioplayer_1577832131_caf2938891_447e7e3f13_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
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
   * Saves the list scroll position and the playlist's player state and track on every pause, so
   * restoreListIndex finds them after a restart.
   */
  @Override
  public void onPause() {
    super.onPause();
    saveListPosition();
    configChanging = false;
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Undoes onStart in reverse: saves, cancels the sync task, unbinds, and unregisters the
   * receivers. audioService itself is kept until onDestroy, so code running after onStop still
   * sees the old reference while serviceBound is false.
   */
  @Override
  public void onStop() {
    super.onStop();

    // Saving is skipped while the manager is already saving or expanding; a non-expandable
    // playlist is never saved.
    if (playlistExpandable && !Audioplayer_1577832131_caf2938891_447e7e3f13_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylistToFile();
    }
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    // Only an established binding is unbound; both flags are cleared so the next onStart binds
    // again.
    if (serviceBound) {
      unbindService(playerConnection);
      serviceBound = false;
      bindPending = false;
    }

    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Cached views are dropped so refreshUi and setTrackTitle look them up again after a restart,
    // and the refresh spinner is removed.
    trackTitleView = null;
    seekBar = null;
    stopRefresh();
  }

  /**
   * Cancels any metadata fetch and drops the pending item and the service reference before the
   * activity is torn down.
   */
  @Override
  public void onDestroy() {
    if (loadTask != null) {
      loadTask.cancel(true);
      loadTask = null;
    }

    pendingItem = null;

    audioService = null;

    super.onDestroy();
  }

  /**
   * Marks that the activity is being recreated for a configuration change; onPause clears the mark
   * again.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Writes the fields that onCreate restores; the keys must stay in step with the ones read there.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);

    // The item is stored only while a fetch is pending, so onCreate can treat a non-null value as
    // "a fetch was in progress".
    if (pendingItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
    }

    savedInstanceState.putString("LastBad7Html", lastBadHtml);

    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live dialog only while it is open; otherwise the key is
    // absent and onCreate restores 0.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoStaus);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

    savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    savedInstanceState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Asks the playlist manager to rebuild the playlist from the resource arrays and save it
   * afterwards. An expander without resources is set as the manager's current playlist first,
   * carrying name, source, modes and owner class; the result arrives as a PLAYLIST_EXPANDED or
   * ERROR broadcast, which stops the spinner started here.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.ixlerel.dev5820.app63127.Audioplayer_1577832131_caf2938891_447e7e3f13.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Audioplayer_1577832131_caf2938891_447e7e3f13_PlaylistManager.class);

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.playlistName = PLAYLIST_NAME;
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = currentPlaylistMode();
    expander.repeatMode = currentRepeatMode();
    expander.ownerClassName = getClass().getName();
    Audioplayer_1577832131_caf2938891_447e7e3f13_PlaylistManager.setCurrentPlaylist(expander.build());

    // The manager gets the resource ids of the four arrays rather than their contents, and
    // SAVE_AFTER_EXPANDING makes it write PLAYLIST_FILENAME when done.
    intent.putExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1577832131_caf2938891_447e7e3f13_track_files);
    intent.putExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1577832131_caf2938891_447e7e3f13_track_titles);
    intent.putExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1577832131_caf2938891_447e7e3f13_track_descriptions);
    intent.putExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1577832131_caf2938891_447e7e3f13_track_types);
    intent.putExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    intent.putExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);

    startRefresh();
  }

  /**
   * Attaches currentPlaylist to the list, creating the adapter the first time and swapping its
   * playlist afterwards, then restores the scroll position and serves a pending auto-play or
   * resume request. Without a bound service the request is left for onServiceConnected.
   */
  private void setupAdapter() {
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audioplayer_1577832131_caf2938891_447e7e3f13);
      recyclerView.setAdapter(adapter);
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(currentPlaylist);
      }
    }

    // Scrolls to the index stored by saveListPosition, or 0 when none is stored.
    restoreListIndex();

    // A requested track starts only while the service is preparing, or while it is paused on a
    // different playlist; autoPlayTrack is reset to -1 either way, so the request is served at
    // most once.
    if (currentPlaylist != null && audioService != null) {
      boolean same;

      if (autoPlayTrack >= 0) {
        same = currentPlaylist.matches(audioService.getPlaylist());
        if (audioService.isPreparing() || (audioService.isPaused() && !same)) {
          playAt(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else if (resumePending) {
        same = currentPlaylist.matches(audioService.getPlaylist());
        if (audioService.isPreparing() || (audioService.isPaused() && !same)) {
          playAt(0);
        }
      } else {
        // With neither request pending there is nothing to clear, so the method returns early.
        return;
      }

      resumePending = false;
    }
  }

  /**
   * Called by the adapter when a row is tapped.
   */
  @Override
  public final void onItemClick(int position) {
    // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
    if (position < 0) {
      return;
    }

    playAt(position);

    activityEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Starts the track at position: moves the playlist's current index, hands the whole playlist to
   * the service, and sends it a play intent with the track index. Nothing is started when the
   * adapter has no item at that position or the service is not connected, although the playlist
   * index has already moved.
   */
  private void playAt(int position) {
    if (currentPlaylist != null) {
      currentPlaylist.setCurrentIndex(position);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = null;

    if (adapter != null) {
      item = (AudioItem) adapter.getItem(position);
    }

    if (item != null && audioService != null) {
      audioService.setPlaylist(currentPlaylist);
      // queueIndex is reset and auto-play turned off before the play intent is sent, as onClick
      // and the connection callback also do whenever they hand a playlist to the service.
      audioService.queueIndex = 0;
      audioService.setAutoPlay(false);

      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.ixlerel.dev5820.app63127.extra.TRACK_INDEX", position);
      startService(intent);

      // Clearing the cached title view makes the next setTrackTitle look it up again.
      trackTitleView = null;
      // If the binding was lost, the same play intent is used to bind again; otherwise the control
      // bar is refreshed at once.
      if (!serviceBound) {
        bindPending = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      } else {
        refreshUi();
      }
    }
  }

  /**
   * One preferences file for the audio activity holds the shuffle and repeat modes, so the modes
   * are shared by every activity that uses this file name; mode 0 is Context.MODE_PRIVATE.
   */
  private android.content.SharedPreferences getPrefs() {
    return getSharedPreferences("com.ixlerel.dev5820.app63127.AudioActivity", 0);
  }

  /**
   * Applies a repeat mode everywhere it is held: the service, currentPlaylist, the indicator, and
   * shared preferences. A null or empty toast text shows no toast, which is how the options menu
   * changes the mode silently.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }

    if (currentPlaylist != null) {
      currentPlaylist.repeatMode = mode;
    }

    updateRepeatIndicator(mode);

    android.content.SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        // commit writes synchronously, so the new mode is stored before currentRepeatMode next
        // reads it.
        editor.commit();
      }
    }

    // Only non-empty text is shown; showToast reuses a single Toast.
    if (toast != null && toast.length() > 0) {
      showToast(toast);
    }
  }

  /**
   * Applies a shuffle mode to currentPlaylist and the service's playlist, updates the indicator
   * and stores the mode. Switching to SHUFFLE reshuffles; switching to SEQUENTIAL only changes the
   * mode field here.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
    if (currentPlaylist != null) {
      currentPlaylist.shuffleMode = mode;

      // currentPlaylist is reshuffled each time SHUFFLE is applied, even when it was already
      // shuffled.
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        currentPlaylist.shuffle();
      }
    }

    Playlist playlist = null;
    if (audioService != null) {
      playlist = audioService.getPlaylist();
    }

    // After onServiceConnected both references can point to one playlist; the service's playlist
    // is shuffled again only when there is no currentPlaylist or isSameAs(currentPlaylist) is
    // false.
    if (playlist != null) {
      playlist.shuffleMode = mode;

      if (mode == Playlist.ShuffleMode.SHUFFLE &&
          (currentPlaylist != null ? !playlist.isSameAs(currentPlaylist) : true)) {
        playlist.shuffle();
      }
    }

    updateShuffleIndicator(mode);

    android.content.SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    if (toast != null && toast.length() > 0) {
      showToast(toast);
    }
  }

  /**
   * Resolves the repeat mode from shared preferences first; the playlist, service and OFF
   * fallbacks are used only when getPrefs returns null, since savedRepeatMode otherwise supplies
   * OFF as its default. With nothing stored, the result is OFF even if the service is repeating
   * all tracks.
   */
  private Playlist.RepeatMode currentRepeatMode() {
    Playlist.RepeatMode mode = savedRepeatMode();
    if (mode == null) {
      if (currentPlaylist != null) {
        mode = currentPlaylist.repeatMode;
      } else if (audioService != null) {
        mode = audioService.getRepeatMode();
      } else {
        mode = Playlist.RepeatMode.OFF;
      }
    }
    return mode;
  }

  private Playlist.ShuffleMode currentPlaylistMode() {
    Playlist.ShuffleMode mode = savedPlaylistMode();
    if (mode == null) {
      if (currentPlaylist != null) {
        mode = currentPlaylist.shuffleMode;
      } else if (audioService != null) {
        mode = audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  /**
   * valueOf throws IllegalArgumentException if the stored string is not the name of a RepeatMode
   * constant, so renaming a constant breaks preferences already written with the old name.
   */
  private Playlist.RepeatMode savedRepeatMode() {
    android.content.SharedPreferences prefs = getPrefs();
    // The stored value is the enum name written by setRepeatMode.
    return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
  }

  private Playlist.ShuffleMode savedPlaylistMode() {
    android.content.SharedPreferences prefs = getPrefs();
    return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
  }

  /**
   * getPreferences uses a file private to this activity class, separate from the shared mode file
   * returned by getPrefs.
   */
  private void restoreListIndex() {
    android.content.SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int itemIndex = prefs.getInt("listIndex", 0);

      if (layoutManager != null) {
        layoutManager.scrollToPosition(itemIndex);
      }
    }
  }

  /**
   * Stores the first fully visible row, plus the playlist's player state and current track when a
   * playlist exists.
   */
  private void saveListPosition() {
    if (layoutManager != null) {
      int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      // NO_POSITION, for example with an empty list or no fully visible row, is stored as 0.
      if (topIndex == RecyclerView.NO_POSITION) {
        topIndex = 0;
      }

      android.content.SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", topIndex);
          if (currentPlaylist != null) {
            editor.putString("playerState", currentPlaylist.playerState.name());
            editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Inflates the options menu, then keeps or removes the share and refresh items according to the
   * flags.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // When enabled, share is always shown as an action with its own icon; otherwise it is removed
    // from the menu.
    if (shareMenuEnabled) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setIcon(R.drawable.ic_share_black_24dp);
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // refreshItem exists only when the refresh action is kept, and a spinner requested before this
    // point is started now that the item exists.
    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefresh();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Checks the shuffle and repeat submenu entries that match the current modes each time the menu
   * is shown.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem mode = menu.findItem(R.id.shuffle_mode);
    if (mode != null) {
      SubMenu sub = mode.getSubMenu();
      if (sub != null) {
        // SEQUENTIAL maps to the "off" entry and every other shuffle mode to "on".
        Playlist.ShuffleMode playlistMode = currentPlaylistMode();
        int modeId = playlistMode == Playlist.ShuffleMode.SEQUENTIAL ?
            R.id.shuffle_mode_off : R.id.shuffle_mode_on;

        MenuItem item = sub.findItem(modeId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    mode = menu.findItem(R.id.repeat_mode);
    if (mode != null) {
      SubMenu sub = mode.getSubMenu();
      if (sub != null) {
        Playlist.RepeatMode repeatMode = currentRepeatMode();
        int repeatId;

        // OFF and any unknown repeat mode select the "off" entry.
        switch (repeatMode) {
          case OFF:
          default:
            repeatId = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            repeatId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            repeatId = R.id.repeat_mode_all;
            break;
        }
        MenuItem item = sub.findItem(repeatId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Handles the options menu. Shuffle entries do not set processed, so after applying the mode
   * they still pass through to super.onOptionsItemSelected; repeat entries act only when a
   * playlist exists.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean processed = false;

    // Captured once so every branch sees the same playlist.
    final Playlist playlist = currentPlaylist;

    switch (item.getItemId()) {
      // This entry always answers with the "no current track" toast.
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        processed = true;
        break;
      case R.id.refresh:
        saveListPosition();
        expandPlaylist();

        activityEventName();
        getActivityTitleForAnalytics();

        processed = true;
        break;
      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        processed = true;
        break;
      // processed stays false here, so the superclass also receives this item.
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      // Without a playlist, processed stays false and the item goes to the superclass.
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          processed = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          processed = true;
        }
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          processed = true;
        }
        break;
      // Builds share text from the service's current track when it has one, otherwise from the
      // playlist's current item, and finally from the app name. For a playable track titled "Song"
      // at "a.mp3" the text is the listening_to string filled with "Song", then a space, then
      // "a.mp3".
      case R.id.share:
        String title = "";
        // A title equal to the no_track text is not used, so the placeholder is never shared as a
        // track name.
        if (audioService != null && audioService.hasTrack()) {
          String trackTitle = audioService.getTrackTitle();
          if (trackTitle != null && trackTitle.length() > 0 &&
              !trackTitle.equals(getString(R.string.no_track))) {
            title = getString(R.string.listening_to, trackTitle);
          }

          AudioItem item1 = audioService.getCurrentItem();
          if (item1 != null && item1.isPlayable()) {
            if (title.length() > 0) title += " ";
            title += item1.uri;
          }

        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          // describeItem already wraps its text in the listening_to string.
          title = describeItem(playlist.getCurrentItem());
        }

        // Empty only when the service branch found neither a usable title nor a playable item.
        if (title.length() == 0) {
          title = getString(R.string.listening_to, AppIdentity.nameFor(this, appNameIndex));
        }

        Intent shareIntent = new Intent("android.intent.action.SEND");
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, title);
        startActivity(shareIntent);

        processed = true;
        break;
    }

    if (processed) {
      return processed;
    }

    return super.onOptionsItemSelected(item);
  }

  /**
   * True only when the service is connected and plays a playlist that matches currentPlaylist;
   * most control and broadcast paths are gated on it.
   */
  private boolean isPlayingThisPlaylist() {
    return audioService != null && currentPlaylist != null &&
        currentPlaylist.matches(audioService.getPlaylist());
  }

  /**
   * Flags that enable the share options menu item and the share, ringtone, notification and alarm
   * row actions.
   */
  private boolean shareMenuEnabled = true;
  private boolean shareEnabled = true;
  /**
   * Menu group ids; the sound group ids also serve as permission request codes and as the keys of
   * the switch in checkStoragePermission and onRequestPermissionsResult.
   */
  private static final int RINGTONE_GROUP = 1;
  private static final int NOTIFICATION_GROUP = 2;
  private static final int ALARM_GROUP = 3;
  private static final int SHARE_GROUP = 4;
  private static final int DETAIL_GROUP = 6;
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;

  /**
   * Builds the row menu for the track at index; every entry uses the track index as its item id,
   * which onContextItemSelected reads back. Invalid indexes get no entries.
   */
  @Override
  public final void onCreateContextMenu(ContextMenu menu, int index) {
    // The header shows the track title and a track-info entry when the item exists, otherwise a
    // generic title.
    if (currentPlaylist != null && currentPlaylist.isValidIndex(index)) {
      AudioItem item = currentPlaylist.getItem(index);

      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(DETAIL_GROUP, index, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry appears only on devices with telephony.
      if (ringtoneEnabled && hasTelephony()) {
        menu.add(RINGTONE_GROUP, index, 0, R.string.audio_context_menu_ringtone);
      }

      if (notificationEnabled) {
        menu.add(NOTIFICATION_GROUP, index, 0, R.string.audio_context_menu_notification_sound);
      }

      if (alarmEnabled) {
        menu.add(ALARM_GROUP, index, 0, R.string.audio_context_menu_alarm_sound);
      }

      if (shareEnabled) {
        menu.add(SHARE_GROUP, index, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Created on the thread that builds the activity, which is the main thread, so the runnables
   * posted to it run on the UI thread.
   */
  private final Handler handler = new Handler();

  /**
   * The item id carries the track index and the group id carries the action. Returns true for
   * every group handled here, even when its enabled flag is off and nothing happens.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // -1 means the item was not built with a track index, so it goes to the superclass.
    int index = item.getItemId();
    if (index == -1) {
      return super.onContextItemSelected(item);
    }

    // The sound groups start a chain: without write-settings access the user is sent to system
    // settings first (continued in onActivityResult), then the storage permission is checked
    // (continued in onRequestPermissionsResult), and setAsSound finally runs.
    switch (item.getGroupId()) {
      case RINGTONE_GROUP:
        if (ringtoneEnabled) {
          if (canWriteSettings()) {
            checkStoragePermission(RINGTONE_GROUP, index);
          } else {
            checkWriteSettings(RINGTONE_GROUP, index);
          }
        }
        break;
      case NOTIFICATION_GROUP:
        if (notificationEnabled) {
          if (canWriteSettings()) {
            checkStoragePermission(NOTIFICATION_GROUP, index);
          } else {
            checkWriteSettings(NOTIFICATION_GROUP, index);
          }
        }
        break;
      case ALARM_GROUP:
        if (alarmEnabled) {
          if (canWriteSettings()) {
            checkStoragePermission(ALARM_GROUP, index);
          } else {
            checkWriteSettings(ALARM_GROUP, index);
          }
        }
        break;
      // Shares describeItem's text for the chosen track, toasting instead when there is no
      // playlist or item.
      case SHARE_GROUP:
        if (shareEnabled) {
          Intent shareIntent = null;
          if (currentPlaylist != null) {
            AudioItem audioItem = currentPlaylist.getItem(index);

            if (audioItem != null) {
              String message = describeItem(audioItem);

              String title;
              // The app-name fallback is used only when describeItem returns an empty string.
              if (message.length() > 0) {
                title = message;
              } else {
                title = getString(R.string.listening_to, AppIdentity.nameFor(this, appNameIndex));
              }

              shareIntent = new Intent("android.intent.action.SEND");
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, title);

            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

          if (shareIntent != null) {
            startActivity(shareIntent);
          }
        }
        break;
      case 11:
        if (currentPlaylist != null) {
          AudioItem audioItem = currentPlaylist.getItem(index);

          if (audioItem != null && audioItem.isRemote() && !audioItem.kind.isLive()) {
            int requestCode = RequestCodes.nextCode();

            Playlist playlist = currentPlaylist;
            String title = audioItem.title;

            Intent actionIntent = new Intent("com.ixlerel.dev5820.app63127.audio.action.PLAY", null, this, AudioService.class);
            actionIntent.putExtra("com.ixlerel.dev5820.app63127.extra.TRACK_INDEX", index);
            actionIntent.putExtra("com.ixlerel.dev5820.app63127.extra.PLAYER_TYPE", 0);

            if (playlist != null) {
              actionIntent.putExtra("com.ixlerel.dev5820.app63127.extra.PLAYLIST_ID", playlist.playlistId);
            }
            actionIntent.putExtra("com.ixlerel.dev5820.app63127.extra.PLAYLIST_MANAGER_PREFIX",
                Audioplayer_1577832131_caf2938891_447e7e3f13_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
              actionIntent.putExtra("com.ixlerel.dev5820.app63127.extra.TITLE", title);
            }
            Intent loadIntent = Audioplayer_1577832131_caf2938891_447e7e3f13_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
            actionIntent.putExtra("com.ixlerel.dev5820.app63127.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, RequestCodes.nextCode(), loadIntent, 0));

            PendingIntent pendingIntent =
                PendingIntent.getService(this, requestCode, actionIntent, 0);

            if (pendingIntent != null) {
              if (cacheService != null) {
                cacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
              } else {
                Intent serviceIntent = new Intent("com.ixlerel.dev5820.app63127.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                serviceIntent.putExtra("com.ixlerel.dev5820.app63127.extra.FROM_URI", audioItem.uri);
                serviceIntent.putExtra("com.ixlerel.dev5820.app63127.extra.AUTOPLAY", true);
                serviceIntent.putExtra("com.ixlerel.dev5820.app63127.extra.AUTOPLAY_INTENT", pendingIntent);

                startService(serviceIntent);
              }

              activityEventName();
              getActivityTitleForAnalytics();

            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      case 12:
        if (currentPlaylist != null) {
          AudioItem audioItem = currentPlaylist.getItem(index);
          if (audioItem != null && audioItem.isRemote()) {
            if (!audioItem.kind.isLive()) {
              if (cacheService != null) {
                cacheService.download(audioItem.uri);
              } else {
                Intent serviceIntent = new Intent("com.ixlerel.dev5820.app63127.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                serviceIntent.putExtra("com.ixlerel.dev5820.app63127.extra.FROM_URI", audioItem.uri);
                serviceIntent.putExtra("com.ixlerel.dev5820.app63127.extra.AUTOPLAY", false);

                startService(serviceIntent);
              }
            }
          }
        }
        break;
      case 13:
        if (currentPlaylist != null && cacheService != null) {
          AudioItem audioItem = currentPlaylist.getItem(index);
          if (audioItem != null) {
            cacheService.cancelDownload(audioItem.uri);
          }
        }
        break;
      case 14:
        playAt(index);

        activityEventName();
        getActivityTitleForAnalytics();
        break;
      case 15:
        playAt(index);

        activityEventName();
        getActivityTitleForAnalytics();
        break;
      case 16:
        if (audioService != null && currentPlaylist != null &&
            currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isTrackPlayable(index)) {
          audioService.queueIndex = 0;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        break;
      case 17:
        if (audioService != null && currentPlaylist != null &&
            currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isTrackPlayable(index)) {
          audioService.queueIndex = 0;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;
      case 18:
        if (audioService != null && currentPlaylist != null) {
          boolean doProgress = false;
          if (currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isTrackPlayable(index)) {
            doProgress = true;
            audioService.queueIndex = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);
            if (cacheService != null) {
              cacheService.setPlaybackPosition(currentPlaylist.getUri(index), 0);
            }
          } else if (cacheService != null) {
            cacheService.setPlaybackPosition(currentPlaylist.getUri(index), 0);
            doProgress = true;
          }

          if (doProgress) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      case 19:
        if (currentPlaylist != null) {
          AudioItem audioItem = currentPlaylist.getItem(index);
          if (audioItem != null) {
            if (cacheService != null) {
              cacheService.delete(audioItem.uri);
            } else {
              Intent serviceIntent = new Intent("com.ixlerel.dev5820.app63127.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              serviceIntent.putExtra("com.ixlerel.dev5820.app63127.extra.FROM_URI", audioItem.uri);
              startService(serviceIntent);
            }
          }
        }
        break;
      // Records the item and shows the progress dialog; onPrepareDialog then starts the metadata
      // fetch for pendingItem.
      case DETAIL_GROUP:
        if (currentPlaylist != null) {
          AudioItem audioItem = currentPlaylist.getItem(index);

          if (audioItem != null) {
            pendingItem = audioItem;
            showDialog(DIALOG_GETTING_TRACK_INFO);
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }

    return true;
  }

  /**
   * Hold a sound request (group id and track index) across the asynchronous dialogs and permission
   * callbacks; -1 means none is pending, and every cancel, denial and completion path resets both.
   */
  private int permissionRequestCode = -1;
  private int pendingArg = -1;

  /**
   * Runs the sound action for requestCode once WRITE_EXTERNAL_STORAGE is granted. When it is
   * missing, the request is recorded and either a rationale dialog or the system permission prompt
   * is shown; the outcome arrives in onRequestPermissionsResult.
   */
  private void checkStoragePermission(int requestCode, int arg) {
    permissionRequestCode = requestCode;
    pendingArg = arg;

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      // When the system advises a rationale, the prompt is requested only after the user confirms
      // the explanation dialog.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String message = getString(R.string.file_save_permission_request);
        showPermissionDialog(message,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_NEGATIVE:
                    permissionRequestCode = -1;
                    pendingArg = -1;
                    break;
                  case DialogInterface.BUTTON_POSITIVE:
                    // The group id recorded in permissionRequestCode becomes the request code, so
                    // onRequestPermissionsResult can tell which sound type was wanted.
                    ActivityCompat.requestPermissions(
                        Audioplayer_1577832131_caf2938891_447e7e3f13.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode);
                    break;
                  // showPermissionDialog sets only positive and negative buttons, so any other
                  // value is treated like a refusal.
                  default:
                  case DialogInterface.BUTTON_NEUTRAL:
                    permissionRequestCode = -1;
                    pendingArg = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingArg = -1;
              }
            }
        );

      } else {
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      }
    } else {
      // With the permission already granted, the action runs immediately; any other request code
      // does nothing.
      switch (requestCode) {
        case RINGTONE_GROUP:
          setAsSound(arg, RingtoneManager.TYPE_RINGTONE);
          break;
        case NOTIFICATION_GROUP:
          setAsSound(arg, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case ALARM_GROUP:
          setAsSound(arg, RingtoneManager.TYPE_ALARM);
          break;
      }

      permissionRequestCode = -1;
      pendingArg = -1;
    }
  }

  /**
   * Shows a message with OK and Cancel both wired to listener, which tells them apart by the
   * button value; dismissing without a button reaches onCancelListener.
   */
  private void showPermissionDialog(String message,
                                    DialogInterface.OnClickListener listener,
                                    DialogInterface.OnCancelListener onCancelListener) {
    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(onCancelListener)
        .create()
        .show();
  }

  /**
   * Completes a storage permission request started by checkStoragePermission, using the recorded
   * track index. An empty result array counts as a denial, and the pending request is cleared
   * whatever the result.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[], int[] grantResults) {
    switch (requestCode) {
      case RINGTONE_GROUP:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingArg, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case NOTIFICATION_GROUP:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingArg, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case ALARM_GROUP:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingArg, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // Cleared after the superclass case as well, so a stale request never survives an unrelated
    // permission result.
    permissionRequestCode = -1;
    pendingArg = -1;
  }

  /**
   * Records the sound request and asks the user to allow this app to change system settings; on OK
   * the system settings screen opens and the flow resumes in onActivityResult.
   */
  private void checkWriteSettings(int requestCode, int arg) {
    permissionRequestCode = requestCode;
    pendingArg = arg;
    String message = getString(R.string.write_settings_permission_request);
    showPermissionDialog(message,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_NEGATIVE:
                permissionRequestCode = -1;
                pendingArg = -1;
                break;
              case DialogInterface.BUTTON_POSITIVE:
                // This path is reached only when canWriteSettings is false, which requires Android
                // M or later, where ACTION_MANAGE_WRITE_SETTINGS exists.
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.ixlerel.dev5820.app63127"));
                // onActivityResult matches the same request code, 50.
                startActivityForResult(intent, 50);
                break;
              default:
              case DialogInterface.BUTTON_NEUTRAL:
                permissionRequestCode = -1;
                pendingArg = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            permissionRequestCode = -1;
            pendingArg = -1;
          }
        }
    );
  }

  /**
   * Below Android M writing system settings needs no separate grant, so this reports true there.
   */
  private boolean canWriteSettings() {
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
        Settings.System.canWrite(this);
  }

  /**
   * Fills the track info fields from a live stream's info and shows the info dialog. Fetch state
   * is cleared at once, while the dialog work is posted to the handler so it runs on the UI
   * thread.
   */
  private void onTrackInfoLoaded(AudioItem item, ShoutcastInfo info) {
    loadTask = null;
    pendingItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);

          // info is compared by reference with ShoutcastInfo.empty(); that instance, like null,
          // takes the title-only path with an empty status.
          if (info != null && info != ShoutcastInfo.empty()) {
            String br = System.getProperty("line.separator");

            // A non-empty summary follows the title after two line separators.
            if (info.getSummary().length() > 0) {
              trackInfoTitle = item.title + br + br + info.getSummary();
            } else {
              trackInfoTitle = item.title;
            }

            // Status text is built from string resources, one line each: online or offline (from
            // info.online being non-zero), current and total listeners, peak, maximum and bitrate.
            String online = getString(info.online != 0 ? R.string.metadata_status_online :
                R.string.metadata_status_offline);

            trackInfoStaus =
                online + br +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.totalListeners) + br +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + br +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + br +
                    getString(R.string.metadata_bitrate, info.bitrate);
          } else {
            trackInfoTitle = item.title;
            trackInfoStaus = "";
          }

          // Live stream info has no artist, album or year, so those sections are cleared and
          // onPrepareDialog hides them.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";

          trackInfoDescription = item.description;

          // A fresh dialog starts scrolled to the top.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);

          isNewBadHtml(item.uri);
        }
      });
    }
  }

  /**
   * True for a non-null uri that differs from the last failed one; a null uri yields false, so
   * such a live item is never fetched and gets empty info.
   */
  private boolean isNewBadHtml(String html) {
    return html != null && !html.equals(lastBadHtml);
  }

  /**
   * Creates the managed dialogs once per id; later showDialog calls reuse them after
   * onPrepareDialog refreshes their content.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;

    switch (id) {
      case DIALOG_TRACK_INFO:
        // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach the dialog's
        // views.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.audio_context_menu_track_info)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override public void onClick(DialogInterface dialog, int which) {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            })
            .create();
        break;
      // An indeterminate progress dialog shown while metadata is being fetched.
      case DIALOG_GETTING_TRACK_INFO:
        ProgressDialog progress = new ProgressDialog(this);
        dialog = progress;
        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override public void onCancel(DialogInterface dialog) {
            // Cancelling aborts a running fetch and discards the dialog; with no fetch running,
            // nothing happens here.
            if (loadTask != null) {
              loadTask.cancel(true);
              loadTask = null;
              pendingItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });
        break;
      default:
        dialog = super.onCreateDialog(id);
    }

    return dialog;
  }

  /**
   * Runs each time a managed dialog is shown. For the track info dialog it copies the saved fields
   * into the views; for the progress dialog it starts the metadata fetch for pendingItem.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == DIALOG_TRACK_INFO) {
      // Skipped when the dialog is not meant to be showing or its view was never inflated.
      if (!showingTrackInfo || trackInfoView == null) {
        return;
      }

      // An empty title shows the "no title" text instead of a blank line.
      TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
      if (tv != null) {
        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
          tv.setText(trackInfoTitle);
        } else {
          tv.setText(getString(R.string.track_has_no_title));
        }
      }

      // Each section (artist, album, year, status, description) shows its heading, divider and
      // text only when its field is non-empty, and hides all three otherwise.
      View heading  = trackInfoView.findViewById(R.id.artist_heading);
      View divider  = trackInfoView.findViewById(R.id.artist_line);
      tv = (TextView) trackInfoView.findViewById(R.id.artist_text);

      if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
        if (heading != null) {
          heading.setVisibility(View.VISIBLE);
        }
        if (divider != null) {
          divider.setVisibility(View.VISIBLE);
        }
        if (tv != null) {
          tv.setText(trackInfoArtist);
          tv.setVisibility(View.VISIBLE);
        }
      } else {
        if (heading != null) {
          heading.setVisibility(View.GONE);
        }
        if (divider != null) {
          divider.setVisibility(View.GONE);
        }
        if (tv != null) {
          tv.setVisibility(View.GONE);
        }
      }


      heading = trackInfoView.findViewById(R.id.album_heading);
      divider = trackInfoView.findViewById(R.id.album_line);
      tv = (TextView) trackInfoView.findViewById(R.id.album_text);

      if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
        if (heading != null) {
          heading.setVisibility(View.VISIBLE);
        }
        if (divider != null) {
          divider.setVisibility(View.VISIBLE);
        }
        if (tv != null) {
          tv.setText(trackInfoAlbum);
          tv.setVisibility(View.VISIBLE);
        }
      } else {
        if (heading != null) {
          heading.setVisibility(View.GONE);
        }
        if (divider != null) {
          divider.setVisibility(View.GONE);
        }
        if (tv != null) {
          tv.setVisibility(View.GONE);
        }
      }


      heading = trackInfoView.findViewById(R.id.year_heading);
      divider = trackInfoView.findViewById(R.id.year_line);
      tv = (TextView) trackInfoView.findViewById(R.id.year_text);

      if (trackInfoYear != null && trackInfoYear.length() > 0) {
        if (heading != null) {
          heading.setVisibility(View.VISIBLE);
        }
        if (divider != null) {
          divider.setVisibility(View.VISIBLE);
        }
        if (tv != null) {
          tv.setText(trackInfoYear);
          tv.setVisibility(View.VISIBLE);
        }
      } else {
        if (heading != null) {
          heading.setVisibility(View.GONE);
        }
        if (divider != null) {
          divider.setVisibility(View.GONE);
        }
        if (tv != null) {
          tv.setVisibility(View.GONE);
        }
      }


      heading = trackInfoView.findViewById(R.id.shoutcast_heading);
      divider = trackInfoView.findViewById(R.id.shoutcast_line);
      tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

      if (trackInfoStaus != null && trackInfoStaus.length() > 0) {
        if (heading != null) {
          heading.setVisibility(View.VISIBLE);
        }
        if (divider != null) {
          divider.setVisibility(View.VISIBLE);
        }
        if (tv != null) {
          tv.setText(trackInfoStaus);
          tv.setVisibility(View.VISIBLE);
        }
      } else {
        if (heading != null) {
          heading.setVisibility(View.GONE);
        }
        if (divider != null) {
          divider.setVisibility(View.GONE);
        }
        if (tv != null) {
          tv.setVisibility(View.GONE);
        }
      }


      heading = trackInfoView.findViewById(R.id.description_heading);
      divider = trackInfoView.findViewById(R.id.description_line);
      tv = (TextView) trackInfoView.findViewById(R.id.description_text);

      if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
        if (heading != null) {
          heading.setVisibility(View.VISIBLE);
        }
        if (divider != null) {
          divider.setVisibility(View.VISIBLE);
        }
        if (tv != null) {
          tv.setText(trackInfoDescription);
          tv.setVisibility(View.VISIBLE);

          // The scroll offset is restored only in the description branch, so a dialog without a
          // description opens at the top.
          final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
          if (scrollView != null) {
            // Deferred with post so it runs after this call returns and the new text has been set.
            scrollView.post(new Runnable() {
              @Override
              public void run() {
                scrollView.scrollTo(0, trackInfoScrollY);
              }
            });
          }
        }
      } else {
        if (heading != null) {
          heading.setVisibility(View.GONE);
        }
        if (divider != null) {
          divider.setVisibility(View.GONE);
        }
        if (tv != null) {
          tv.setVisibility(View.GONE);
        }
      }
    } else if (id == DIALOG_GETTING_TRACK_INFO) {
      // Live streams are fetched as stream info, other items as file or asset metadata; a null
      // pendingItem, for example a dialog shown again with nothing pending, dismisses it with a
      // toast.
      final AudioItem item = pendingItem;
      if (item != null) {
        if (item.kind.isLive()) {
          // A stream whose info fetch failed before goes straight to the empty-info path without
          // another network fetch.
          if (isNewBadHtml(item.uri)) {
            pendingItem = item;
            LoadTask.Callback callback = new LoadTask.Callback() {
              @Override
              public void onPreExecute() {
              }

              @Override
              public void onPostExecute(Object result) {
                // Any result other than ShoutcastInfo marks the stream's uri as bad and shows the
                // dialog with the title only.
                if (result instanceof ShoutcastInfo) {
                  onTrackInfoLoaded(item, (ShoutcastInfo) result);
                } else {
                  lastBadHtml = item.uri;
                  onTrackInfoLoaded(item, ShoutcastInfo.empty());
                }
              }
            };

            StreamInfoTask task = new StreamInfoTask(callback);
            loadTask = task;
            task.execute(item.uri);
          } else {
            onTrackInfoLoaded(item, ShoutcastInfo.empty());
          }
        } else {
          pendingItem = item;
          LoadTask.Callback callback;
          callback = new LoadTask.Callback() {
            @Override public void onPreExecute() {
            }

            // Clears fetch state on the result, then shows the info dialog for an AudioItem result
            // or an error toast for anything else.
            @Override
            public void onPostExecute(Object result) {
              loadTask = null;
              pendingItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);

              if (result instanceof AudioItem) {
                AudioItem metadata = (AudioItem) result;

                // The fetched title wins when non-empty, otherwise the playlist title is kept; the
                // description always comes from the playlist item.
                trackInfoTitle = metadata.title != null && metadata.title.length() > 0 ?
                    metadata.title : item.title;
                trackInfoArtist = metadata.artist;
                trackInfoAlbum = metadata.album;
                trackInfoYear = metadata.year;
                trackInfoStaus = "";
                trackInfoDescription = item.description;

                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
              } else {
                Toast.makeText(Audioplayer_1577832131_caf2938891_447e7e3f13.this,
                    getString(R.string.error_unable_to_get_track_info, item.title, item.uri),
                    Toast.LENGTH_LONG).show();
              }
            }
          };

          // Assets are opened relative to the playlist folder: folder "tracks" and uri "a.mp3"
          // open "tracks/a.mp3", while a null or empty folder uses the uri alone.
          if (item.isAsset()) {
            AssetInfoTask task = new AssetInfoTask(callback);
            loadTask = task;

            try {
              String filename = item.uri;
              String folder = currentPlaylist != null ? currentPlaylist.folder : null;
              if (folder != null && !"".equals(folder)) {
                filename = folder + "/" + filename;
              }

              AssetFileDescriptor assetFileDescriptor = getAssets().openFd(filename);
              task.execute(assetFileDescriptor);
            } catch (IOException ioe) {
              // On failure the state is cleared and the dialog removal and toast are posted to the
              // UI thread.
              ioe.printStackTrace();
              loadTask = null;
              pendingItem = null;

              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    Toast.makeText(Audioplayer_1577832131_caf2938891_447e7e3f13.this,
                        getString(R.string.error_unable_to_get_track_info, item.title, item.uri),
                        Toast.LENGTH_LONG).show();
                  }
                });
              }
            }
          } else {
            // Items that are neither live nor assets are read by uri.
            FileInfoTask task = new FileInfoTask(callback);
            loadTask = task;
            task.execute(item.uri);
          }
        }
      } else {
        if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(DIALOG_GETTING_TRACK_INFO);
              Toast.makeText(Audioplayer_1577832131_caf2938891_447e7e3f13.this,
                  R.string.metadata_no_item_pending, Toast.LENGTH_LONG).show();
            }
          });
        }
      }
    }
  }

  /**
   * Continues the write-settings step of the sound chain; the result code is ignored and
   * canWriteSettings is checked directly.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case 50:
        // Once settings are writable, the recorded request goes on to the storage permission
        // check; if it is still not allowed, the request is dropped.
        if (canWriteSettings()) {
          if (permissionRequestCode != -1 && pendingArg != -1) {
            checkStoragePermission(permissionRequestCode, pendingArg);
          }
        } else {
          permissionRequestCode = -1;
          pendingArg = -1;
        }
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as none.
   */
  private boolean hasTelephony() {
    TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Hands the track at arg to SetRingtoneService as the sound of the given RingtoneManager type.
   * Checks run in order (external storage mounted, playlist present, valid item, not a live
   * stream, telephony for ringtones), and the first failing one shows a toast and stops.
   */
  private void setAsSound(int arg, int type) {
    if (isExternalStorageMounted()) {
      if (currentPlaylist != null) {
        AudioItem item = null;

        if (currentPlaylist.isValidIndex(arg)) {
          item = currentPlaylist.getItem(arg);
        }

        if (item != null) {
          // A live stream cannot be set as a sound; soundName fills in which kind was requested.
          if (item.kind.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundName(type)), Toast.LENGTH_LONG).show();
            return;
          }

          if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }

          // The service gets the item, the playlist folder it lives in, and the sound type.
          Intent serviceIntent = new Intent(this, SetRingtoneService.class);
          serviceIntent.putExtra("com.ixlerel.dev5820.app63127.SetRingtoneService.AUDIO_ITEM", item);
          serviceIntent.putExtra("com.ixlerel.dev5820.app63127.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
          serviceIntent.putExtra("com.ixlerel.dev5820.app63127.SetRingtoneService.RINGTONE_TYPE", type);

          startService(serviceIntent);
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundName(type)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Maps a RingtoneManager type to its display name; only the three types used by setAsSound are
   * accepted.
   */
  private String soundName(int type) {
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        return getString(R.string.ringtone);
      case RingtoneManager.TYPE_NOTIFICATION:
        return getString(R.string.notification_sound);
      case RingtoneManager.TYPE_ALARM:
        return getString(R.string.alarm_sound);
      default:
        // Any other type throws, so a new sound type must be added here as well.
        throw new IllegalArgumentException("Invalid type: " + type);
    }
  }

  /**
   * Only MEDIA_MOUNTED counts, so storage mounted read-only is treated as unavailable.
   */
  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Builds share text for a track: title, then artist, album and year in parentheses, then the uri
   * for playable items. Artist "A" with year "Y" and no album gives "Song (A, Y)"; album "B" alone
   * gives "Song (B)". With no title the uri is used, and the result always passes through the
   * listening_to format, even when the message is empty.
   */
  private String describeItem(AudioItem audioItem) {
    String message = "";

    if (audioItem != null) {
      String title = audioItem.title;
      if (title != null && title.length() > 0) {
        String artist = audioItem.artist;
        String album = audioItem.album;
        String year = audioItem.year;

        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;

        // The parentheses appear only when at least one of artist, album or year is present, and
        // the parts are joined with ", ".
        if (hasArtist || hasAlbum || hasYear) {
          title += " (";
          if (hasArtist) {
            title += artist;
            if (hasAlbum) {
              title += ", " + album;
            }
            if (hasYear) {
              title += ", " + year;
            }
          } else if (hasAlbum) {
            title += album;
            if (hasYear) {
              title += ", " + year;
            }
          } else if (hasYear) {
            title += year;
          }
          title += ")";
        }

        // Playable items get their uri appended after a space.
        if (audioItem.isPlayable()) {
          if (title.length() > 0) title += " ";
          title += audioItem.uri;
        }

        message = title;
      } else {
        // A track without a title is described by its uri alone, or by nothing when the uri is
        // empty too.
        String uri = audioItem.uri;
        if (uri != null && uri.length() > 0) {
          message = audioItem.uri;
        }
      }
    }

    return getString(R.string.listening_to, message);
  }

  /**
   * Dispatches the control-bar buttons by view id; play, pause and stop need a connected service,
   * while previous and next fall back to moving the local playlist when the service plays
   * something else.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      // Play hands currentPlaylist to the service and starts its current index, or index 0 when
      // there is no playlist.
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(currentPlaylist);
          audioService.queueIndex = 0;

          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.ixlerel.dev5820.app63127.extra.TRACK_INDEX",
              currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
          intent.putExtra("com.ixlerel.dev5820.app63127.extra.PLAYER_TYPE", 0);
          startService(intent);

          activityEventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      } else if (id == R.id.prev) {
        // While the service plays this playlist it moves tracks itself; otherwise only the local
        // current index moves and the rows are redrawn to show it.
        if (isPlayingThisPlaylist()) {
          startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
        } else if (currentPlaylist != null) {
          currentPlaylist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        if (isPlayingThisPlaylist()) {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        } else if (currentPlaylist != null) {
          currentPlaylist.next(Playlist.AdvanceMode.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast naming the new state.
        if (currentPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each new state.
        switch (currentRepeatMode()) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
      }
    }
  }

  /**
   * Set in playerConnection.onServiceConnected and cleared only in onDestroy; serviceBound is true
   * from connection until onStop or disconnection, and bindPending marks a bindService call still
   * waiting.
   */
  private AudioService audioService;
  private boolean serviceBound = false;
  private boolean bindPending = false;

  /**
   * Mirrors service broadcasts into the control bar and list; registered from onStart to onStop.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // Every broadcast is dropped unless the service is playing this activity's playlist.
      boolean same = isPlayingThisPlaylist();

      if (!same) {
        return;
      }

      // Maps each playback state to control-bar changes, then redraws the list rows.
      if ("com.ixlerel.dev5820.app63127.broadcast.STATE_CHANGED".equals(action)) {
        AudioService.PlaybackState state;

        String stateString = intent.getStringExtra("com.ixlerel.dev5820.app63127.extra.STATE");
        intent.getIntExtra("com.ixlerel.dev5820.app63127.extra.PLAYER_TYPE", 0);

        // valueOf throws if the STATE extra is missing or not a PlaybackState name.
        state = AudioService.PlaybackState.valueOf(stateString);
        switch (state) {
          // Preparing shows the new title, the pause button and a zeroed position.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getTrackTitle());
            }
            updatePlayPause(true);
            resetBlink();

            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          // Playing runs refreshUi, which also reschedules progressUpdater.
          case Playing:
            refreshUi();
            updatePlayPause(true);
            resetBlink();
            break;
          // Paused shows the play button and stops the blink timer.
          case Paused:
            updatePlayPause(false);
            if (blinkTimer != null) {
              blinkTimer.stop();
            }
            break;
          // The seek bar may have been dropped in onStop, so it is looked up again before being
          // reset.
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            updatePlayPause(false);
            resetBlink();

            // The title is cleared unless it already shows the no_track text.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }

            break;
          default:
            break;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }

      } else if ("com.ixlerel.dev5820.app63127.broadcast.POSITION_CHANGED".equals(action)) {
        // Position updates are ignored while no seek bar is known; refreshUi sets it again.
        if (seekBar != null) {
          int position = intent.getIntExtra("com.ixlerel.dev5820.app63127.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
      } else if ("com.ixlerel.dev5820.app63127.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String text;
          text = intent.getStringExtra("com.ixlerel.dev5820.app63127.extra.NOW_PLAYING_TEXT");
          if (text != null && text.length() != 0) {
            // A stopped service keeps its last text; clear it unless nothing is shown yet.
            if (audioService != null &&
                audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                statusText != null &&
                !statusText.equals(getString(R.string.no_track))) {
              text = "";
            }
          } else {
            // A missing or empty text shows the no_track string.
            text = getString(R.string.no_track);
          }

          setTrackTitle(text);

      } else if ("com.ixlerel.dev5820.app63127.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.ixlerel.dev5820.app63127.broadcast.ERROR".equals(action)) {
        // An error message from the service replaces the track title; a missing message changes
        // nothing.
        String text;
        text = intent.getStringExtra("com.ixlerel.dev5820.app63127.extra.ERROR_MESSAGE");
        if (text != null) {
          setTrackTitle(text);
        }
      }
    }
  }

  /**
   * Completes the bind started in onStart or playAt: stores the service, refreshes the UI,
   * reconciles playlists, and serves a pending auto-play or resume request.
   */
  private ServiceConnection playerConnection =
      new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
          // The service is reached through the binder's serviceRef; if get() returns null,
          // audioService stays null and the following steps skip their service work.
          audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
          serviceBound = true;

          // Refreshed before the playlists are reconciled, so the control bar first reflects the
          // service's current track.
          refreshUi();

          if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            if (blinkTimer != null) {
              blinkTimer.stop();
            }
          }

          // Reconciles the two playlists: a non-empty service playlist that matches is adopted so
          // both share one object, a service without a playlist or with an empty one receives
          // currentPlaylist, and a non-matching one is left alone.
          if (currentPlaylist != null && audioService != null) {
            Playlist playlist = audioService.getPlaylist();
            // A non-empty service playlist that does not match keeps playing; this activity's list
            // stays unchanged.
            if (playlist != null && playlist.size() != 0) {
              if (currentPlaylist.matches(playlist)) {
                currentPlaylist = playlist;

                audioService.queueIndex = 0;
                audioService.setAutoPlay(false);

                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                  adapter.setPlaylist(playlist);
                }
              }
            } else {
              // An empty or absent service playlist is replaced by this activity's playlist, so
              // the service can play it at once.
              audioService.setPlaylist(currentPlaylist);
              audioService.queueIndex = 0;
              audioService.setAutoPlay(false);
            }

            // A pending request is served once here, since setupAdapter could not act before the
            // service existed.
            if (autoPlayTrack >= 0) {
              playAt(autoPlayTrack);
              autoPlayTrack = -1;
              resumePending = false;
            } else if (resumePending) {
              playAt(0);
              resumePending = false;
            }
          }

          // The indicators are repainted after the modes may have changed with the adopted
          // playlist.
          updateModeIndicators();
        }

        // Only the bound flag is cleared; audioService keeps its reference.
        @Override
        public void onServiceDisconnected(ComponentName className) {
          serviceBound = false;
        }
      };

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
      } else if ("com.ixlerel.dev5820.app63127.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  private ServiceConnection cacheConnection =
      new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
          cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
          cacheBound = true;

          cacheService.setSharedCacheFile("audio_cache.dat");
          cacheService.setPlaylistCacheFile(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
          cacheBound = false;
          cacheHolder = null;
        }
      };

  // Brings the given playlist in line with the one the service is playing.
  private void syncServicePlaylist(Playlist playlist) {
    // The service's current index is carried over only when the service holds a playlist that
    // differs from currentPlaylist yet matches the given one; if it does not match, the method
    // returns before calling setPlaylist.
    if (audioService != null && playlist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();

      if (servicePlaylist != null) {
        // prepareCompare is called right before isEqualTo.
        Playlist.prepareCompare();
        if (!servicePlaylist.isEqualTo(currentPlaylist)) {
          if (!servicePlaylist.matches(playlist)) {
            return;
          }

          // The service's index is trusted only when it points at the service's current item;
          // otherwise the current item is searched in the given playlist by item, then by uri. For
          // example, if the item sits at 5 in the new list, index becomes 5.
          int index = servicePlaylist.getCurrentIndex();
          if (index == RecyclerView.NO_POSITION || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = playlist.indexOf(currentItem);
              if (index == RecyclerView.NO_POSITION) {
                index = playlist.indexOfUri(currentItem.uri);
              }
            } else {
              index = RecyclerView.NO_POSITION;
            }
          }
          // An index that is not valid leaves the playlist's own current index unchanged.
          if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
          }
        }

        // The playlist takes over the service's playback state whenever the service holds a
        // playlist.
        playlist.playerState = audioService.getPlaybackState();
      }

      // The service receives the given playlist even when it had none before.
      audioService.setPlaylist(playlist);
      audioService.queueIndex = 0;
    }
  }

  /**
   * Repaints both indicators from the resolved modes, which come from shared preferences first.
   */
  private void updateModeIndicators() {
    updateShuffleIndicator(currentPlaylistMode());
    updateRepeatIndicator(currentRepeatMode());
  }

  /**
   * Handles replies from the playlist manager, whose own playlist is read through its static
   * getCurrentPlaylist.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.ixlerel.dev5820.app63127.Audioplayer_1577832131_caf2938891_447e7e3f13.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before currentPlaylist is replaced, since it compares the service against the
        // old playlist; a service without a playlist counts as the same, and no service counts as
        // not the same.
        boolean same = audioService != null &&
            (audioService.getPlaylist() == null ||
            audioService.getPlaylist().matches(currentPlaylist));

        // Modes are resolved before the playlist is swapped, and then written onto the loaded
        // playlist so the stored modes win over those in the file.
        Playlist.RepeatMode repeatMode = currentRepeatMode();
        Playlist.ShuffleMode shuffleMode = currentPlaylistMode();

        Playlist playlist;
        playlist = Audioplayer_1577832131_caf2938891_447e7e3f13_PlaylistManager.getCurrentPlaylist();

        if (playlist != null) {
          currentPlaylist = playlist;
          currentPlaylist.repeatMode = repeatMode;
          currentPlaylist.shuffleMode = shuffleMode;

          // The service is reconciled first, so setupAdapter's checks see the service's updated
          // playlist.
          syncServicePlaylist(currentPlaylist);

          setupAdapter();

          updateModeIndicators();

          // A loaded playlist is written back at once through the manager.
          savePlaylistToFile();

          // When the service was already on this playlist, it receives the new instance.
          if (same) {
            audioService.setPlaylist(currentPlaylist);
            audioService.queueIndex = 0;
          }

          refreshUi();

          if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            if (blinkTimer != null) {
              blinkTimer.stop();
            }
          }
        }
      } else if ("com.ixlerel.dev5820.app63127.Audioplayer_1577832131_caf2938891_447e7e3f13.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // A playlist that could not be loaded is rebuilt from resources.
        expandPlaylist();
      } else if ("com.ixlerel.dev5820.app63127.Audioplayer_1577832131_caf2938891_447e7e3f13.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same handling as PLAYLIST_LOADED, but without saving (the expand request already asked
        // for a save) and ending with the spinner stopped, whether or not a playlist came back.
        boolean same = audioService != null &&
            (audioService.getPlaylist() == null ||
            audioService.getPlaylist().matches(currentPlaylist));

        Playlist.RepeatMode repeatMode = currentRepeatMode();
        Playlist.ShuffleMode shuffleMode = currentPlaylistMode();

        Playlist playlist;
        playlist = Audioplayer_1577832131_caf2938891_447e7e3f13_PlaylistManager.getCurrentPlaylist();

        if (playlist != null) {
          currentPlaylist = playlist;
          currentPlaylist.repeatMode = repeatMode;
          currentPlaylist.shuffleMode = shuffleMode;

          syncServicePlaylist(currentPlaylist);

          setupAdapter();

          updateModeIndicators();

          if (same) {
            audioService.setPlaylist(currentPlaylist);
            audioService.queueIndex = 0;
          }
        }

        // The refresh spinner started by expandPlaylist stops here.
        stopRefresh();
      } else if ("com.ixlerel.dev5820.app63127.Audioplayer_1577832131_caf2938891_447e7e3f13.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.ixlerel.dev5820.app63127.Audioplayer_1577832131_caf2938891_447e7e3f13.PlaylistManager.broadcast.ERROR".equals(action)) {
        // Only ERROR_EXPANDING changes the UI: it stops the spinner; saving and loading errors are
        // ignored.
        String statusString = intent.getStringExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.STATUS");

        if (statusString != null) {
          // valueOf throws if the status string is not a PlaylistStatus name.
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);

          switch (status) {
            case ERROR_SAVING:
              break;
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              stopRefresh();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Shows the progress view in the refresh item, or records the request for onCreateOptionsMenu
   * when the item does not exist yet.
   */
  private void startRefresh() {
    if (refreshItem != null) {
      MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  /**
   * Removes the progress view and drops any request recorded for later.
   */
  private void stopRefresh() {
    if (refreshItem != null) {
      MenuItemCompat.setActionView(refreshItem, (View) null);
    }

    startProgressWhenReady = false;
  }

  /**
   * Re-reads all control-bar state from the service. The seek bar is looked up again each time,
   * since onStop drops it; when the service is not playing this playlist, the bar is disabled and
   * shows "no track" with zero times.
   */
  private void refreshUi() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      // audioService is non-null inside this branch, which the isPlaying call further down relies
      // on.
      boolean same = audioService != null && isPlayingThisPlaylist();

      if (audioService != null && same) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          // The seek bar range is the track duration reported by the service.
          seekBar.setMax(audioService.getDuration());

          // The service's title is used only when nothing meaningful is shown yet, so a newer text
          // from a broadcast is not overwritten.
          if (trackTitleView == null || statusText == null ||
              statusText.equals(getString(R.string.no_track))) {

            setTrackTitle(audioService.getTrackTitle());
          }

          // -1 from the service means no position is known, shown as "0:00".
          int currentPosition = audioService.getPosition();
          if (currentPosition != -1) {
            seekBar.setProgress(currentPosition);
            setCurrentTime(TimeFormatter.format(currentPosition));
          } else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }

          int totalPosition = audioService.getDuration();
          if (totalPosition != -1) {
            setTotalTime(TimeFormatter.format(totalPosition));
          } else {
            setTotalTime("0:00");
          }

          // While playing, progressUpdater is scheduled 1000 ms ahead and then keeps rescheduling
          // itself.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }

        // Replaced on every refresh; only changes made by the user seek the service, and only
        // while it still plays this playlist.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int positionInMillis, boolean fromUser) {
            if (fromUser && audioService != null) {
              boolean same = isPlayingThisPlaylist();

              if (same) {
                audioService.seekTo(positionInMillis);
              }

              setCurrentTime(TimeFormatter.format(positionInMillis));
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }
        });

        updatePlayPause(audioService.isPlaying());
      } else {
        // With no matching playback, the controls are reset and the rows redrawn.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPause(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        resetBlink();

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Asks the playlist manager to load PLAYLIST_FILENAME, passing maxAgeMillis as its maximum age;
   * the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent intent = new Intent("com.ixlerel.dev5820.app63127.Audioplayer_1577832131_caf2938891_447e7e3f13.PlaylistManager.action.LOAD",
        null, this, Audioplayer_1577832131_caf2938891_447e7e3f13_PlaylistManager.class);
    intent.putExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    intent.putExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

    startService(intent);
  }

  /**
   * Asks the playlist manager to write currentPlaylist to PLAYLIST_FILENAME.
   */
  private void savePlaylistToFile() {
    Intent intent = new Intent("com.ixlerel.dev5820.app63127.Audioplayer_1577832131_caf2938891_447e7e3f13.PlaylistManager.action.SAVE",
        null, this, Audioplayer_1577832131_caf2938891_447e7e3f13_PlaylistManager.class);
    intent.putExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    // The playlist travels through the manager's static setter, not the intent, so it is set
    // before the service is started.
    Audioplayer_1577832131_caf2938891_447e7e3f13_PlaylistManager.setCurrentPlaylist(currentPlaylist);
    startService(intent);
  }

  /**
   * blinkState alternates on each timer tick; the current-time view is shown when it was true and
   * hidden when it was false.
   */
  private boolean blinkState = false;
  /**
   * The runnable changes nothing while currentTimeView has not been looked up yet, so blinkState
   * stays put then.
   */
  private BlinkTimer blinkTimer =
      new BlinkTimer(
          new Runnable() {
            @Override
            public void run() {
              if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
              }
            }
          });

  /**
   * Shows exactly one of play and pause, and pause only while playing this activity's playlist.
   */
  private void updatePlayPause(boolean playing) {
    boolean showPause = playing && isPlayingThisPlaylist();

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }

    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }

    if (pauseButton != null) {
      if (showPause) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * SHUFFLE keeps the current drawable and uses toolbarColor; SEQUENTIAL and any other mode
   * restore the shuffle icon in accentColor.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      switch (mode) {
        case SEQUENTIAL:
          shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          shuffle.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * ONE_TRACK uses the repeat-one icon and ALL_TRACKS the repeat icon, both in toolbarColor; OFF
   * and unknown modes use the repeat icon in accentColor.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      switch (mode) {
        case ONE_TRACK:
          repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeat.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeat.setColorFilter(ThemeUtils.colorFromAttr(this, R.attr.colorPrimary));
          repeat.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
          break;
        case OFF:
          repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * One Toast is reused, so rapid mode changes replace its text instead of queueing a toast per
   * tap.
   */
  private Toast toast = null;

  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * The time views are looked up once and cached; nothing happens while no view with that id
   * exists.
   */
  private void setTotalTime(String time) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }

  private void setCurrentTime(String time) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  /**
   * The last title text set, saved in the instance state; refreshUi and the Stopped handling
   * compare it with the no_track string to decide whether to overwrite it.
   */
  private String statusText;

  /**
   * statusText is updated even when no title view is found, so the text still reaches the saved
   * state.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  /**
   * Makes the current time visible and starts the blink timer; nothing happens until
   * currentTimeView has been looked up.
   */
  private void resetBlink() {
    if (blinkTimer != null && currentTimeView != null) {
      blinkTimer.start();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Refreshes the seek bar and current time once per second while the service reports playing, and
   * stops when it does not or when the seek bar has been dropped in onStop.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int currentPosition = audioService.getPosition();
          if (currentPosition != -1) {
            seekBar.setProgress(currentPosition);
            setCurrentTime(TimeFormatter.format(currentPosition));
          } else {
            seekBar.setProgress(currentPosition);
            setCurrentTime("0:00");
          }

          // Rescheduled only while playing, so a pause or stop ends the loop until refreshUi
          // starts it again.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  /**
   * True when the cache service maps the file to a path that exists on disk; a null or empty name
   * gives false.
   */
  private boolean hasCachedFile(String file) {
    return cacheService != null && file != null && file.length() > 0
        && new File(cacheService.getFilePath(file)).exists();
  }

  /**
   * Reconciles the cache entries of every track in player's playlist with the current playback in
   * the background, then redraws the list on the UI thread if anything changed.
   */
  final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

    /**
     * The activity whose playlist, cache service and audio service doInBackground reads.
     */
    Audioplayer_1577832131_caf2938891_447e7e3f13 player;

    /**
     * Redraws only when the sync reported a change and was not cancelled.
     */
    @Override
    protected void onPostExecute(Boolean changed) {
      if (!isCancelled() && changed) {
        if (player.recyclerView != null) {
          RecyclerView.Adapter adapter = player.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }

    @Override
    protected void onCancelled() {
    }

    /**
     * Walks the playlist with the cancellation flag checked on every item; the PLAYING, STREAMING
     * and PAUSED states are set only when the audio service is known.
     */
    @Override
    protected Boolean doInBackground(Void... params) {
      boolean changed = false;

      if (player.currentPlaylist != null && player.cacheService != null) {
        CacheItem item;
        CacheItem.CacheState state;

        // autoRelease decides whether downloaded tracks with a file present stay pinned;
        // releaseQueued decides whether queued tracks are downloaded now.
        boolean autoRelease = CachePrefs.autoRelease();
        boolean releaseQueued = CachePrefs.releaseQueued();

        if (player.audioService != null) {
          // When the service plays a different playlist, currentItem is AudioItem.empty(), so no
          // track here counts as the one playing.
          boolean same = player.currentPlaylist.matches(player.audioService.getPlaylist());
          AudioItem currentItem = same ? player.audioService.getCurrentItem() : AudioItem.empty();

          AudioItem audioItem;
          int cnt = player.currentPlaylist.size();
          // Stops early when the task is cancelled, keeping whatever changes were already made.
          for (int i = 0; i < cnt && !isCancelled(); i++) {
            audioItem = player.currentPlaylist.getItem(i);

            if (audioItem != null) {
              String uri = audioItem.uri;

              boolean isSameAs = audioItem.isSameAs(currentItem);

              // Only tracks the cache service already tracks have their pin and state reconciled.
              if (player.cacheService.isTracked(uri)) {
                item = player.cacheService.getCacheItem(uri);

                // A pinned entry stays pinned only with autoRelease on and its file present;
                // otherwise it is unpinned.
                if (item.pinned) {
                  if (!(autoRelease && player.hasCachedFile(item.file))) {
                    player.cacheService.setPinned(uri, false);
                    changed = true;
                  }
                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                  // An unpinned downloaded entry is pinned when autoRelease is on and its file
                  // exists, or reset to NONE otherwise; both count as a change.
                  if (autoRelease && player.hasCachedFile(item.file)) {
                    player.cacheService.setPinned(uri, true);
                  } else {
                    player.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }

                // The state is read from the item fetched before the calls above.
                state = item.state;

                // With releaseQueued on, a queued remote track that is not live is downloaded now.
                if (releaseQueued && state == CacheItem.CacheState.QUEUED) {
                  if (audioItem.isRemote() && !audioItem.kind.isLive()) {
                    player.cacheService.download(audioItem.uri);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                    && (!same || !isSameAs)) {
                  // An entry marked playing or streaming that is not the current track of this
                  // playlist is set to STOPPED.
                  player.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }

              // The current track gets STREAMING or PLAYING while the service plays, PAUSED while
              // it is paused, and is left unchanged otherwise.
              if (same && isSameAs) {
                if (player.audioService.isPlaying()) {
                  if (player.audioService.isStreaming()) {
                    player.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                  } else {
                    player.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                  }
                } else {
                  if (!player.audioService.isPaused()) {
                    continue;
                  }
                  player.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                }
                changed = true;
              }
            }
          }
        } else {
          // With no audio service, only the pin and downloaded state is reconciled, by the same
          // rules as above.
          AudioItem audioItem;
          int cnt = player.currentPlaylist.size();
          for (int i = 0; i < cnt && !isCancelled(); i++) {
            audioItem = player.currentPlaylist.getItem(i);

            if (audioItem != null) {
              String uri = audioItem.uri;
              if (player.cacheService.isTracked(uri)) {
                item = player.cacheService.getCacheItem(uri);

                // A pinned entry with autoRelease on and its file present is left untouched; any
                // other pinned entry is unpinned.
                if (item.pinned) {
                  if (autoRelease && player.hasCachedFile(item.file)) {
                    continue;
                  }
                  player.cacheService.setPinned(uri, false);
                } else {
                  // Unpinned entries other than DOWNLOADED are skipped; a downloaded one is pinned
                  // or reset to NONE.
                  if (item.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (autoRelease && player.hasCachedFile(item.file)) {
                    player.cacheService.setPinned(uri, true);
                  } else {
                    player.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      } else if (player.currentPlaylist != null) {
        AudioCacheService cacheService = player.cacheService;
      }

      return changed;
    }
  }

  private int rotation = -1;

  /**
   * Track index requested through the AutoPlayTrack extra, -1 when none; setupAdapter or
   * onServiceConnected plays it once and resets it.
   */
  private int autoPlayTrack = -1;
}
