/*
 * Runs an audio playlist screen: it builds or fetches a Playlist, lists it in a RecyclerView and
 * drives playback by starting intents on a bound AudioService. The list comes either straight from
 * resource arrays or from the playlist manager service, whose local broadcasts land in
 * PlaylistManagerReceiver and replace the playlist field. The audio service's broadcasts reach
 * AudioServiceReceiver and update the seek bar, times, title and play/pause buttons. onStart binds
 * the service and registers the receivers, and onStop undoes both. Buttons, options menu and
 * context menu turn taps into service intents, downloads, shares or ringtone requests.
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

/**
 * Audio player activity.
 *
 */
@SuppressWarnings("ConstantConditions")
public class Audioplayer_1577813419_5f55ec09a5_1ad4aedb15 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  /**
   * Registered with the LocalBroadcastManager in onStart and unregistered in onStop, so it only
   * sees audio-service broadcasts while the activity is started; each broadcast is dropped unless
   * the service currently holds a playlist that isSameAs this activity's playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      // Ignore broadcasts for playlists other than this one
      if (!isPlayingThisPlaylist())
        return;
      
      // The state extra holds the name of an AudioService.PlaybackState constant; valueOf throws
      // if the extra is missing or names no constant, so the service and this receiver must agree
      // on the enum names.
      if ("com.ixlerel.dev5820.app63127.broadcast.STATE_CHANGED".equals(action))
      {
        String stateText = intent.getStringExtra("com.ixlerel.dev5820.app63127.extra.STATE");
        int playerType = intent.getIntExtra("com.ixlerel.dev5820.app63127.extra.PLAYER_TYPE", 0);
     
        AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateText);
        
        switch (playbackState)
        {
          // A new track is loading: the title comes from the service, the pause button is shown,
          // any pause blinking stops and both the seek bar and the current time go back to zero.
          case Preparing:
          
            if (audioService != null)
              setStatusText(audioService.getNowPlayingText());
            updateControls(true);
            stopBlinking();
            if (seekBar != null)
              seekBar.setProgress(0);
            setCurrentTime("0:00");
            break;
            
          // On stop the title is blanked, except when it already shows the no-track text, which is
          // left in place so the idle message survives a stop.
          case Stopped:
          
            resetPosition();
            updateControls(false);
            stopBlinking();
            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
              setStatusText("");
            break;
            
          // Playing needs the full resync because it reads the duration, the current position and
          // restarts the once-a-second progress updater, none of which the other states do.
          case Playing:
          
            syncPlaybackUi();
            updateControls(true);
            stopBlinking();
            break;
            
          // Paused keeps the play button visible and makes the current-time label blink until
          // another state stops it.
          case Paused:
          
            updateControls(false);
            startBlinking();
            break;

          default:
            break;
        }
        
        // Every state change rebinds all rows, so whatever per-row state the adapter draws follows
        // the service.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else
      if ("com.ixlerel.dev5820.app63127.broadcast.POSITION_CHANGED".equals(action))
      {
        // seekBar is null after onStop until syncPlaybackUi looks it up again, so position updates
        // in that window are dropped.
        if (seekBar != null)
        {
          int seekPosition = intent.getIntExtra("com.ixlerel.dev5820.app63127.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setCurrentTime(TimeFormatter.format(seekPosition));
        }
      }
      else
      if ("com.ixlerel.dev5820.app63127.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String nowPlayingText = intent.getStringExtra("com.ixlerel.dev5820.app63127.extra.NOW_PLAYING_TEXT");
        // A non-empty text is shown as is, except that while the service is stopped and the line
        // holds something other than the no-track text, it is blanked; a null or empty text
        // becomes the no-track string.
        if (nowPlayingText != null && nowPlayingText.length() != 0)
        {
          // When stopped, clear the track title
          if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
              && statusText != null && !statusText.equals(getString(R.string.no_track)))
            nowPlayingText = "";
        }
        else
        {
          nowPlayingText = getString(R.string.no_track);
        }
        
        setStatusText(nowPlayingText);
      }
      else
      if ("com.ixlerel.dev5820.app63127.broadcast.TRACK_CHANGED".equals(action))
      {
      }
      else
      if ("com.ixlerel.dev5820.app63127.broadcast.ERROR".equals(action))
      {
        // An error message replaces the track title in the status line; a broadcast without the
        // message changes nothing.
        String errorMessage = intent.getStringExtra("com.ixlerel.dev5820.app63127.extra.ERROR_MESSAGE");
        if (errorMessage != null)
          setStatusText(errorMessage);
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  /**
   * Handles the results of the playlist manager service for this screen: a loaded or expanded list
   * replaces the playlist field and is pushed to the audio service, a failed load falls back to
   * expansion, and expansion errors end the refresh spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      
      if ("com.ixlerel.dev5820.app63127.Audioplayer_1577813419_5f55ec09a5_1ad4aedb15.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Preserve repeat and shuffle mode on the new playlist
        Playlist currentPlaylist = playlist;
        // Computed before the field is replaced, because afterwards the comparison would be
        // against the new list; true when the service has no list yet or is on this screen's list,
        // so only then is the new list handed over below.
        boolean syncAudioPlaylist = audioService != null &&
            (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(currentPlaylist));
        // Modes are read before the swap so the loaded list takes over the user's shuffle and
        // repeat choice rather than whatever was stored with it.
        Playlist.RepeatMode repeatMode = currentRepeatMode();
        Playlist.ShuffleMode playlistMode = currentPlaylistMode();
        
        // The manager hands the result through a static holder, not through the intent extras.
        Playlist loadedPlaylist = Audioplayer_1577813419_5f55ec09a5_1ad4aedb15_PlaylistManager.getPlaylist();
        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = playlistMode;
          
          // Carries the service's current track index and state onto the new list before it is
          // shown, so the highlighted row matches what is playing.
          syncServiceWithPlaylist(playlist);

          refreshAdapter();
          updateShuffleIndicator(currentPlaylistMode());
          updateRepeatIndicator(currentRepeatMode());
          // A freshly loaded list is written straight back through the manager; expanded lists
          // skip this because expandPlaylist asks the manager to save after expanding.
          savePlaylist();
          
          if (syncAudioPlaylist)
          {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
          }
          
          // Runs after the service has the new list so isPlayingThisPlaylist, and therefore the
          // controls and seek bar, reflect it.
          syncPlaybackUi();

          if (audioService != null && isPlayingThisPlaylist()
              && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            startBlinking();
        }
      }
      else
      if ("com.ixlerel.dev5820.app63127.Audioplayer_1577813419_5f55ec09a5_1ad4aedb15.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Preserve repeat and shuffle mode on the new playlist
        Playlist currentPlaylist = playlist;
        // Same take-over steps as for a loaded list, minus the save and the UI resync; the refresh
        // spinner is stopped afterwards whether or not a list arrived.
        boolean syncAudioPlaylist = audioService != null &&
            (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(currentPlaylist));
        Playlist.RepeatMode repeatMode = currentRepeatMode();
        Playlist.ShuffleMode playlistMode = currentPlaylistMode();

        Playlist loadedPlaylist = Audioplayer_1577813419_5f55ec09a5_1ad4aedb15_PlaylistManager.getPlaylist();
        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = playlistMode;
          
          syncServiceWithPlaylist(playlist);
          
          refreshAdapter();
          updateShuffleIndicator(currentPlaylistMode());
          updateRepeatIndicator(currentRepeatMode());

          if (syncAudioPlaylist)
          {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
          }
        }

        // Called outside the null check so a failed expansion still ends the spinner started by
        // expandPlaylist.
        stopRefreshing();
      }
      else
      if ("com.ixlerel.dev5820.app63127.Audioplayer_1577813419_5f55ec09a5_1ad4aedb15.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // No saved list could be used, so the list is rebuilt by asking the manager to expand it
        // from the resource arrays.
        expandPlaylist();
      }
      else
      if ("com.ixlerel.dev5820.app63127.Audioplayer_1577813419_5f55ec09a5_1ad4aedb15.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
      }
      else
      if ("com.ixlerel.dev5820.app63127.Audioplayer_1577813419_5f55ec09a5_1ad4aedb15.PlaylistManager.broadcast.ERROR".equals(action))
      {
        // The status extra names a PlaylistStatus constant; valueOf throws for an unknown name,
        // and a missing extra skips the whole switch.
        String status = intent.getStringExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.STATUS");
        if (status != null)
        {
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus)
          {
            // Save and load errors change nothing on screen; only an expansion error needs to end
            // the spinner.
            case ERROR_SAVING:
            {
              return;
            }

            case ERROR_LOADING:
            {
              return;
            }
            
            case ERROR_EXPANDING:
            {
              stopRefreshing();
              break;
            }

            default:
            {
              break;
            }
          }
        }
      }
    }
    
    // Hand the new playlist to the audio service, carrying over the current track and state
    // from the service's previous playlist.
    private void syncServiceWithPlaylist(Playlist newPlaylist)
    {
      // Works only with a bound service and a non-null list. Both callers assign the playlist
      // field before calling, so the isEqualTo test runs against newPlaylist itself. When the
      // service has a list that is not equal to it, the service list must be the same playlist or
      // the method returns without touching the service.
      if (audioService != null && newPlaylist != null)
      {
        Playlist serviceList = audioService.getPlaylist();
        if (serviceList != null)
        {
          Playlist.prepare();
          if (!serviceList.isEqualTo((Object)playlist))
          {
            // The service is playing some other playlist; leave it alone rather than swap its
            // list.
            if (!serviceList.isSameAs(newPlaylist))
              return;

            int currentItemIndex = serviceList.getCurrentIndex();
            // The service list's index is only trusted when its item there is still the service's
            // current item; for example if index 3 now holds a different item, the current item is
            // searched for in the new list instead.
            if (currentItemIndex == -1 || !AudioItem.areSame(serviceList.getItem(currentItemIndex), audioService.getCurrentItem()))
            {
              AudioItem currentItem = audioService.getCurrentItem();
              if (currentItem != null)
              {
                currentItemIndex = newPlaylist.indexOf(currentItem);
                // A lookup by item can fail when the new list holds fresh item objects, so the uri
                // is tried next; an index that stays -1 leaves the new list's own index unchanged.
                if (currentItemIndex == -1)
                  currentItemIndex = newPlaylist.indexOfUri(currentItem.uri);
              }
              else
              {
                currentItemIndex = -1;
              }
            }

            if (newPlaylist.isValidIndex(currentItemIndex))
              newPlaylist.setCurrentIndex(currentItemIndex);
          }
          // Copies the service's playback state into the new list so code reading
          // playlist.playbackState, such as savePlayerState, sees the real state.
          newPlaylist.playbackState = audioService.getPlaybackState();
        }
        // Reached also when the service held no list at all, so a first list is handed over
        // without index carry-over; retryCount is reset each time a list is handed to the service.
        audioService.setPlaylist(newPlaylist);
        audioService.retryCount = 0;
      }
    }
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    // Parent activity class names come from a string-array resource rather than code.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audioplayer_1577813419_5f55ec09a5_1ad4aedb15_activity_title);
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  /**
   * Shared by every instance of this activity since it is static.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  private static boolean defaultFlag = true;

  @Override
  protected boolean isParentReachable()
  {
    // Reachability is decided by the shared checker for this activity with the "material" key.
    return parentChecker.isReachable(this, "material");
  }

  /**
   * The list shown in the RecyclerView; null until built in onCreate or delivered by the manager,
   * and it may be swapped for the service's own instance in onServiceConnected so both share one
   * object.
   */
  private Playlist playlist;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Item whose track info is being fetched; kept across recreation through the bundle so onCreate
   * can treat the fetch as still pending.
   */
  AudioItem pendingItem;
  /**
   * The running track-info task; cancelled in onDestroy and when the progress dialog is cancelled,
   * and cleared when its result arrives.
   */
  LoadTask loadTask;
  /**
   * Uri of the last stream whose info fetch returned nothing; a later request for the same uri
   * shows empty info without fetching again, and the value is saved in the bundle.
   */
  volatile String lastBadHtml;

  /**
   * Builds the controls, restores saved state and makes sure a playlist exists, either
   * synchronously from resources or by asking the playlist manager. Binding to the audio service
   * is left to onStart, so everything here must cope with audioService being null.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audioplayer_1577813419_5f55ec09a5_1ad4aedb15_activity_title);

    // Inflate the music controls
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    // Inflating the stub first adds the music_controls layout to the hierarchy before the control
    // views are looked up below.
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      // NO_ID lets the inflated root keep the id from its own layout instead of taking one from
      // the stub.
      stub.setInflatedId(ViewStub.NO_ID);
      View viewStubView = stub.inflate();
      if (viewStubView == null)
        stub.setVisibility(View.GONE);
    }
    
    // Add listeners for control buttons - cache the play and pause image buttons while we're at it
    if (playButton == null)
      playButton = ((ImageButton)findViewById(R.id.play));
    if (playButton != null)
      playButton.setOnClickListener(this);
    if (pauseButton == null)
      pauseButton = ((ImageButton)findViewById(R.id.pause));
    if (pauseButton != null)
      pauseButton.setOnClickListener(this);
    ImageButton imageButton = ((ImageButton)findViewById(R.id.prev));
    if (imageButton != null)
      imageButton.setOnClickListener(this);
    imageButton = ((ImageButton)findViewById(R.id.next));
    if (imageButton != null)
      imageButton.setOnClickListener(this);
    imageButton = ((ImageButton)findViewById(R.id.indicator_shuffle));
    if (imageButton != null)
      imageButton.setOnClickListener(this);
    imageButton = ((ImageButton)findViewById(R.id.indicator_repeat));
    if (imageButton != null)
      imageButton.setOnClickListener(this);
    
    // Specify a RecyclerView layout manager
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    
    // -1 means not computed yet; the index is reused for the app name in share texts.
    if (appNameIndex == -1)
      appNameIndex = AppIdentity.getAppNameIndex(this);
    
    boolean trackInfoPending;
    // Restores the track info dialog's data, the status line and the menu flags; a pending fetch
    // item counts as track info pending even if no dialog was showing.
    if (savedInstanceState != null)
    {
      trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
      showingTrackInfo = trackInfoPending;
      lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);
      
      pendingItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO);
      if (pendingItem != null)
        trackInfoPending = true;

      trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
      trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
      trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
      trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
      trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
      trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
      
      statusText = savedInstanceState.getString(STATUS_TEXT);
      if (statusText != null)
        setStatusText(statusText);
      
      startProgressPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
      needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
      
      playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
    }
    else
    {
      trackInfoPending = false;
    }
       
    Intent intent = getIntent();
    // The auto-play request is read only on a fresh launch, so a rotation does not start the track
    // again.
    if (intent != null && savedInstanceState == null)
    {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
    }
    resumePending = false;
    
    // With no list in the manager, an expandable list is requested from the manager service and
    // arrives later by broadcast, while a fixed list is built right here from the four resource
    // arrays.
    if ( !Audioplayer_1577813419_5f55ec09a5_1ad4aedb15_PlaylistManager.hasPlaylist(this) )
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1577813419_5f55ec09a5_1ad4aedb15_track_types,
          R.array.Audioplayer_1577813419_5f55ec09a5_1ad4aedb15_track_files);
      if (playlistExpandable)
      {
        needRefreshAction = true;
        
        // Accept a saved list up to a day old, unless track info is being restored
        long maxAgeMillisecs = !showingTrackInfo && !trackInfoPending ? 86400000L : 0L;
        
        requestPlaylistLoad(maxAgeMillisecs);
      }
      else
      {
        // Synchronous path: the list is filled from the files, titles, descriptions and types
        // arrays and shown at once, with the current shuffle and repeat modes.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audioplayer_1577813419_5f55ec09a5_1ad4aedb15/" + "playlist_4";
        expander = expander.loadResources(this, R.array.Audioplayer_1577813419_5f55ec09a5_1ad4aedb15_track_files,
              R.array.Audioplayer_1577813419_5f55ec09a5_1ad4aedb15_track_titles,
              R.array.Audioplayer_1577813419_5f55ec09a5_1ad4aedb15_track_descriptions,
              R.array.Audioplayer_1577813419_5f55ec09a5_1ad4aedb15_track_types);
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = currentPlaylistMode();
        expander.repeatMode = currentRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        playlist = expander.build();

        refreshAdapter();
      }
    }
    else
    {
      // The manager already holds a list; expandability is only recomputed on a fresh start,
      // otherwise the bundle value restored above stands.
      if (savedInstanceState == null)
      {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1577813419_5f55ec09a5_1ad4aedb15_track_types,
            R.array.Audioplayer_1577813419_5f55ec09a5_1ad4aedb15_track_files);
        needRefreshAction = playlistExpandable;
      }

      // startRefreshing may run before the options menu exists, in which case it only sets the
      // pending flag that onCreateOptionsMenu acts on.
      if (Audioplayer_1577813419_5f55ec09a5_1ad4aedb15_PlaylistManager.isBusy(this))
        startRefreshing();
    }
    
    // Makes the hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    
    LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdHelper.showContentAd(this, contentAdLayout);

    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
      rotation = display.getRotation();
    
    // Theme colors are applied first; onToolbarSwatchReady calls applyColors again when a swatch
    // color is known.
    applyColors(DEFAULT_COLOR);
  }

  /**
   * DEFAULT_COLOR means the toolbar color comes from the toolbar theme's foreground, otherwise the
   * swatch color is used as is; an opaque white swatch has the same int value and takes the theme
   * path. The accent is a muted form of that color when the theme resolves, else the same color,
   * and it is used for the shuffle and repeat icons in their off state.
   */
  private void applyColors(int toolbarSwatchColor)
  {
    if (toolbarSwatchColor == DEFAULT_COLOR)
    {
      int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (theme != 0)
        toolbarColor = ThemeUtils.getForegroundColor(ThemeUtils.wrapContext(this, theme));
    }
    else
    {
      toolbarColor = toolbarSwatchColor;
    }

    accentColor = toolbarColor;

    int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (theme != 0)
      accentColor = ThemeUtils.getMutedColor(ThemeUtils.wrapContext(this, theme), toolbarColor);

    ImageView imageView = (ImageView)findViewById(R.id.play);
    if (imageView != null)
      imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
    
    imageView = (ImageView)findViewById(R.id.pause);
    if (imageView != null)
      imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

    TextView textView = (TextView)findViewById(R.id.track_title);
    if (textView != null)
      textView.setTextColor(toolbarColor);
    
    textView = (TextView)findViewById(R.id.time_current);
    if (textView != null)
      textView.setTextColor(toolbarColor);
    
    imageView = (ImageView)findViewById(R.id.prev);
    if (imageView != null)
      imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
    
    imageView = (ImageView)findViewById(R.id.next);
    if (imageView != null)
      imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

    imageView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (imageView != null)
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

    imageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (imageView != null)
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

    textView = (TextView)findViewById(R.id.time_total);
    if (textView != null)
      textView.setTextColor(toolbarColor);
  }

  /**
   * Background color of the music controls bar, set only when a real swatch arrives.
   */
  private int swatchColor;
  /**
   * Initial colors used until applyColors runs; updateShuffleIndicator and updateRepeatIndicator
   * read both.
   */
  private int toolbarColor = -536870913;
  private int accentColor = -536870913;
  
  /**
   * A real swatch recolors the controls bar background; the toolbar swatch value, which may be
   * DEFAULT_COLOR, decides the icon and text colors.
   */
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int toolbarSwatchColor)
  {
    if (swatchColor != DEFAULT_COLOR)
    {
      this.swatchColor = swatchColor;

      LinearLayout llayout = (LinearLayout)findViewById(R.id.music_controls);
      if (llayout != null)
        llayout.setBackgroundColor(this.swatchColor);
    }

    applyColors(toolbarSwatchColor);
  }

  /**
   * Returns the lowercase type name followed by "_event", that is "audio_event".
   */
  private static String analyticsEvent()
  {
    return "Audio".toLowerCase() + "_event";
  }
  
  /**
   * Binds the audio service once, guarded by serviceBound and bindPending so a bind already
   * started by playTrack is not repeated, then registers the receivers. Each receiver is created
   * only when its field is null and onStop nulls the field after unregistering, so registrations
   * and unregistrations stay paired across start/stop cycles.
   */
  @Override
  public void onStart()
  {
    super.onStart();
    
    // Get player type
    playbackType = PodcastPreferences.getPlaybackType(this);
        
    if (!serviceBound && !bindPending)
    {
      bindPending = true;
      
      // The START action and player type 0 go to the service with the bind intent.
      Intent intent = new Intent("com.ixlerel.dev5820.app63127.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.ixlerel.dev5820.app63127.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    
    if (audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.ixlerel.dev5820.app63127.broadcast.STATE_CHANGED");
      filter.addAction("com.ixlerel.dev5820.app63127.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.ixlerel.dev5820.app63127.broadcast.POSITION_CHANGED");
      filter.addAction("com.ixlerel.dev5820.app63127.broadcast.TRACK_CHANGED");
      filter.addAction("com.ixlerel.dev5820.app63127.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
    }
    
    if (ringtoneReceiver == null)
    {
      IntentFilter filter2 = new IntentFilter("com.ixlerel.dev5820.app63127.SetRingtoneService.RINGTONE_SET");
      filter2.addAction("com.ixlerel.dev5820.app63127.SetRingtoneService.ERROR");
      filter2.addCategory(Intent.CATEGORY_DEFAULT);
      
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
        localBroadcastManager.registerReceiver(ringtoneReceiver, filter2);
    }
    
    if (playlistReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.ixlerel.dev5820.app63127.Audioplayer_1577813419_5f55ec09a5_1ad4aedb15.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.ixlerel.dev5820.app63127.Audioplayer_1577813419_5f55ec09a5_1ad4aedb15.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.ixlerel.dev5820.app63127.Audioplayer_1577813419_5f55ec09a5_1ad4aedb15.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.ixlerel.dev5820.app63127.Audioplayer_1577813419_5f55ec09a5_1ad4aedb15.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.ixlerel.dev5820.app63127.Audioplayer_1577813419_5f55ec09a5_1ad4aedb15.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null)
        localBroadcastManager.registerReceiver(playlistReceiver, filter);
    }
    
    // Shows the idle UI until the service connects, after which onServiceConnected syncs it again
    // with real data.
    syncPlaybackUi();
  }
  
  /**
   * Coming back from stopped, an expandable list is refreshed from the manager's last known state:
   * an EXPANDED status re-expands, a SAVED status reloads a file up to a day old, and any other
   * status does nothing.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    
    if (playlistExpandable)
    {
      AdHelper.refresh();

      PlaylistStatus status = Audioplayer_1577813419_5f55ec09a5_1ad4aedb15_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
      }
      else
      if (status == PlaylistStatus.SAVED)
      {
        // Accept a saved list up to a day old
        requestPlaylistLoad(DAY_MILLIS);
      }
    }
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  /**
   * Saves the scroll position and playback info each time the screen leaves the foreground;
   * configChanging is cleared here and set again by onRetainCustomNonConfigurationInstance.
   */
  @Override
  public void onPause()
  {
    super.onPause();
    
    savePlayerState();

    configChanging = false;
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    // Ads that load late are placed into the same content ad layout used in onCreate.
    LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdHelper.showContentAd(this, contentAdLayout);
  }

  /**
   * Releases everything onStart acquired: saves an expandable list unless the manager is already
   * saving, cancels the cache task, unbinds and resets bindPending so the next onStart binds
   * again, and unregisters all receivers.
   */
  @Override
  public void onStop()
  {
    super.onStop();
    
    if (playlistExpandable)
    {
      if (!Audioplayer_1577813419_5f55ec09a5_1ad4aedb15_PlaylistManager.isSaving(this))
      {
        // Save current playlist
        savePlaylist();
      }
    }
    
    if (cacheTask != null)
    {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    
    if (serviceBound)
    {
      unbindService(playerConnection);
      serviceBound = false;
      bindPending = false;
    }
    
    if (audioServiceReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    
    if (ringtoneReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    
    if (playlistReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    
    // Avoid leaking these views
    trackTitleView = null;
    // syncPlaybackUi looks the seek bar up again on the next start; until then position broadcasts
    // and the progress updater skip it.
    seekBar = null;

    stopRefreshing();
  }

  /**
   * Cancels an unfinished info fetch and drops the service reference so late callbacks find no
   * service.
   */
  @Override
  public void onDestroy()
  {
    if (loadTask != null)
    {
      loadTask.cancel(true);
      loadTask = null;
    }
    pendingItem = null;

    audioService = null;
    
    super.onDestroy();
  }

  /**
   * Only called during a configuration change, so it marks one before returning the parent's
   * retained object.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * pendingItem is written only when set, so a restore that reads null treats no fetch as pending;
   * the scroll position is read from the live view only while track info is showing.
   */
  @Override
  public void onSaveInstanceState(Bundle bundle)
  {
    super.onSaveInstanceState(bundle);
    
    if (pendingItem != null)
      bundle.putParcelable(GETTING_TRACK_INFO, pendingItem);

    bundle.putString(LAST_BAD7_HTML, lastBadHtml);

    bundle.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null)
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        trackInfoScrollY = scrollView.getScrollY();
        bundle.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
      }
    }
    
    // Android will destroy track info view, so preserve our own copy
    bundle.putString(TRACK_INFO_TITLE, trackInfoTitle);
    bundle.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
    bundle.putString(TRACK_INFO_ARTIST, trackInfoArtist);
    bundle.putString(TRACK_INFO_YEAR, trackInfoYear);
    bundle.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    bundle.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
    
    bundle.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressPending);
    bundle.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
    bundle.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
    
    // Preserve status text
    bundle.putString(STATUS_TEXT, statusText);
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Bundle keys for the state saved in onSaveInstanceState and read back in onCreate.
   */
  static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
  static final String LAST_BAD7_HTML = "LastBad7Html";

  /**
   * Track info dialog contents, kept here so onPrepareDialog can refill a recreated dialog; empty
   * strings hide the matching sections.
   */
  boolean showingTrackInfo;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  static final String TRACK_INFO_TITLE = "TrackInfoTitle";
  static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
  static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
  static final String TRACK_INFO_YEAR = "TrackInfoYear";
  static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
  static final String STATUS_TEXT = "StatusText";
  static final String GETTING_TRACK_INFO = "GettingTrackInfo";
  static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
  static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
  
  /**
   * Ids for the managed dialogs built in onCreateDialog.
   */
  static final int DIALOG_TRACK_INFO = 2;
  static final int DIALOG_GETTING_TRACK_INFO = 3;

  /**
   * Marker passed to applyColors meaning use the theme color.
   */
  private static final int DEFAULT_COLOR = -1;
  
  static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
  
  /**
   * One day in milliseconds, the maximum age of a saved playlist accepted by onRestart.
   */
  static final long DAY_MILLIS = java.util.concurrent.TimeUnit.DAYS.toMillis(1);
  
  private void expandPlaylist()
  {
    // Expansion runs in the playlist manager service, which broadcasts the result
    Intent intent = new Intent("com.ixlerel.dev5820.app63127.Audioplayer_1577813419_5f55ec09a5_1ad4aedb15.PlaylistManager.action.EXPAND", null, getApplicationContext(),
        Audioplayer_1577813419_5f55ec09a5_1ad4aedb15_PlaylistManager.class);
    
    // The list is built without loading the resource arrays, unlike onCreate; the array ids go in
    // the intent instead, and the manager fills the list held in its static holder.
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Audioplayer_1577813419_5f55ec09a5_1ad4aedb15/" + "playlist_4";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = currentPlaylistMode();
    expander.repeatMode = currentRepeatMode();
    expander.ownerClassName = this.getClass().getName();
    Playlist playlistToExpand = expander.build();
    Audioplayer_1577813419_5f55ec09a5_1ad4aedb15_PlaylistManager.setPlaylist(playlistToExpand);
    
    intent.putExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1577813419_5f55ec09a5_1ad4aedb15_track_files);
    intent.putExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1577813419_5f55ec09a5_1ad4aedb15_track_titles);
    intent.putExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1577813419_5f55ec09a5_1ad4aedb15_track_descriptions);
    intent.putExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1577813419_5f55ec09a5_1ad4aedb15_track_types);
      
    intent.putExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.FILENAME", "Audioplayer_1577813419_5f55ec09a5_1ad4aedb15_playlist.json");
    // Asks the manager to save after expanding, which is why the expanded broadcast handler does
    // not call savePlaylist.
    intent.putExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    
    startService(intent);
    
    // The spinner runs until PLAYLIST_EXPANDED or an expansion error arrives.
    startRefreshing();
  }
  
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * True when a spinner was requested before the refresh menu item existed; onCreateOptionsMenu
   * starts it then.
   */
  private boolean startProgressPending;
  /**
   * Whether the options menu keeps its refresh item; set when the list is expandable.
   */
  private boolean needRefreshAction;
  private boolean playlistExpandable;
  /**
   * Request to play track 0 once both service and list are ready; cleared after use in
   * refreshAdapter and onServiceConnected.
   */
  private boolean resumePending;
  private boolean configChanging;
  
  /**
   * Creates the adapter once and afterwards only swaps its playlist, then restores the scroll
   * position. With a service and list present, a pending auto-play plays only if the service is
   * stopped or paused on another list, so a track in progress is not cut off; for example a
   * request for track 2 while paused on this list is dropped. The request is cleared either way,
   * so it is tried once.
   */
  private void refreshAdapter()
  {
    if (recyclerView == null)
      return;
    
    // Instantiate an adapter only if it is not there yet
    RecyclerView.Adapter adapter = recyclerView.getAdapter();
    if (adapter == null)
    {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1577813419_5f55ec09a5_1ad4aedb15));
    }
    else
    {
      PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
      if (playlistAdapter != null)
        playlistAdapter.setPlaylist(playlist);
    }
    
    restoreListIndex();
      
    // Handle auto-start of a track requested by the launching intent
    if (playlist != null && audioService != null)
    {
      if (autoPlayTrack >= 0)
      {
        boolean playlistInitialized = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !playlistInitialized))
          playTrack(autoPlayTrack);
        
        autoPlayTrack = -1;
        resumePending = false;
      }
      else
      if (resumePending)
      {
        boolean playlistInitialized = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !playlistInitialized))
          playTrack(0);
        resumePending = false;
      }
    }
  }
  
  @Override
  protected void onUserLeaveHint()
  {
  }

  /**
   * Negative positions, such as a row without a valid adapter position, are ignored.
   */
  @Override
  public final void onItemClick(int position)
  {
    if (position >= 0)
    {
      playTrack(position);

      analyticsEvent();
      getActivityTitleForAnalytics();
    }
  }

  /**
   * Sets the list's current index first so the list handed to the service already points at the
   * chosen track, then starts the play intent with the index. The item comes from the adapter, so
   * position is an adapter position; without a service nothing is sent.
   */
  private void playTrack(int position)
  {
    if (playlist != null)
    {
      playlist.setCurrentIndex(position);
    }
    
    RecyclerView.Adapter adapter = recyclerView.getAdapter();
    AudioItem item = adapter != null ? (AudioItem)((PlaylistAdapter)adapter).getItem(position) : null;
    if (item != null && audioService != null)
    {
      audioService.setPlaylist(playlist);
      audioService.retryCount = 0;
      audioService.setContinuous(false);
    
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.ixlerel.dev5820.app63127.extra.TRACK_INDEX", position);
      
      startService(intent);
      
      // Clearing the cached title view makes syncPlaybackUi fetch the now-playing text for the new
      // track instead of keeping the old title.
      trackTitleView = null;
      
      if (!serviceBound)
      {
        // Set flag to say we are currently binding, so onStart() doesn't also bind
        bindPending = true;
        // Binding with the play intent itself; bindPending stops onStart from binding a second
        // time before the connection arrives.
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      }
      else
        syncPlaybackUi();
    }
  }
  
  private SharedPreferences getPrefs()
  {
    // Named preferences file holding the shuffle and repeat modes, separate from the
    // activity-private preferences used for the list scroll position.
    return getSharedPreferences("com.ixlerel.dev5820.app63127.AudioActivity", MODE_PRIVATE);
  }
  
  /**
   * Applies the mode to the service, to the local list and to the icon, then stores its name with
   * a synchronous commit; the toast appears only for a non-empty message, so menu choices that
   * pass null stay silent.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    if (audioService != null)
      audioService.setRepeatMode(repeatMode);
    
    if (playlist != null)
      playlist.repeatMode = repeatMode;
    updateRepeatIndicator(repeatMode);
    
    // Save current state of repeat mode
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    
    if (message != null && message.length() > 0)
      showMessage(message);
  }
  
  /**
   * Shuffling the local list and the service's list separately keeps both in the chosen mode.
   * After onServiceConnected they can be the same object; then the first shuffle already reordered
   * it, hasSameOrder is true and it is not shuffled twice.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
  {
    if (playlist != null)
    {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
        playlist.shuffle();
    }
    
    Playlist audioPlaylist = null;
    if (audioService != null)
      audioPlaylist = audioService.getPlaylist();
    
    if (audioPlaylist != null)
    {
      audioPlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
      {
        // Avoid reshuffling when the service list already has the same order as ours
        if (playlist == null || !audioPlaylist.hasSameOrder(playlist))
          audioPlaylist.shuffle();
      }
    }
    
    updateShuffleIndicator(shuffleMode);

    // Save current state of shuffle mode
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    
    if (message != null && message.length() > 0)
      showMessage(message);
  }

  /**
   * Preferences come first; savedRepeatMode returns OFF by default whenever preferences exist, so
   * the playlist, service and OFF fallbacks are only reached if getPrefs returns null.
   */
  private Playlist.RepeatMode currentRepeatMode()
  {
    Playlist.RepeatMode mode = savedRepeatMode();
    if (mode == null)
    {
      if (playlist != null)
        mode = playlist.repeatMode;
      else
      if (audioService != null)
        mode = audioService.getRepeatMode();
      else
        mode = Playlist.RepeatMode.OFF;
    }
    return mode;
  }
  
  /**
   * Same order as currentRepeatMode, with SEQUENTIAL as the stored default and final fallback.
   */
  private Playlist.ShuffleMode currentPlaylistMode()
  {
    Playlist.ShuffleMode mode = savedPlaylistMode();
    if (mode == null)
    {
      if (playlist != null)
        mode = playlist.shuffleMode;
      else
      if (audioService != null)
        mode = audioService.getShuffleMode();
      else
        mode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return mode;
  }

  /**
   * valueOf throws if the stored name no longer matches a RepeatMode constant.
   */
  private Playlist.RepeatMode savedRepeatMode()
  {
    Playlist.RepeatMode result = null;
    
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      String repeatModeText = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      result = Playlist.RepeatMode.valueOf(repeatModeText);
    }
    
    return result;
  }

  /**
   * valueOf throws if the stored name no longer matches a ShuffleMode constant.
   */
  private Playlist.ShuffleMode savedPlaylistMode()
  {
    Playlist.ShuffleMode result = null;
    
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      String playlistModeText = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      result = Playlist.ShuffleMode.valueOf(playlistModeText);
    }
    
    return result;
  }
  
  /**
   * Scrolls to the row saved by savePlayerState; with nothing saved it scrolls to the top.
   */
  private void restoreListIndex()
  {
    @SuppressWarnings("deprecation")
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null)
    {
      int listIndex = prefs.getInt("listIndex", 0);
      
      if (layoutManager != null)
      {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }
  
  /**
   * Saves the first fully visible row, or 0 when none is fully visible, together with the list's
   * playback state and current index. Nothing is written when the layout manager is missing.
   */
  private void savePlayerState()
  {
    // Remember list index
    if (layoutManager != null)
    {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION)
        listIndex = 0;
      
      @SuppressWarnings("deprecation")
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", listIndex);
          
          if (playlist != null)
          {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          
          editor.commit();
        }
      }
    }
  }
  
  
  ////// List menu options code
  
  private static final int DO_NOTHING = -1;

  /**
   * Request code for the write-settings screen, matched in onActivityResult.
   */
  private static final int REQUEST_APP_SETTINGS = 50;
  
  /**
   * Share is pinned to the action bar when enabled; the refresh item is kept only for expandable
   * lists, and a spinner requested before the menu existed starts once refreshMenuItem is known.
   */
  @SuppressWarnings("deprecation")
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();

    inflater.inflate(R.menu.audio_list_options_menu, menu);
    
    if (shareMenuEnabled)
    {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null)
      {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        
        if (item != null)
        {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    
    if (needRefreshAction)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressPending)
      {
        startRefreshing();
      }
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }
  
  /**
   * Checks the submenu entries that match the current modes on each menu open; any shuffle mode
   * other than SEQUENTIAL checks the on entry, and a repeat mode without its own entry checks off.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
    if (menuItem != null)
    {
      SubMenu subMenu = menuItem.getSubMenu();
      if (subMenu != null)
      {
        MenuItem shuffleMenuItem = subMenu.findItem(currentPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (shuffleMenuItem != null)
          shuffleMenuItem.setChecked(true);
      }
    }
    
    menuItem = menu.findItem(R.id.repeat_mode);
    if (menuItem != null)
    {
      SubMenu subMenu = menuItem.getSubMenu();
      if (subMenu != null)
      {
        Playlist.RepeatMode mode = currentRepeatMode();
        int itemId = R.id.repeat_mode_off;
        switch (mode)
        {
          case ONE_TRACK: itemId = R.id.repeat_mode_single; break;
          case ALL_TRACKS:   itemId = R.id.repeat_mode_all; break;
          default: break;
        }

        MenuItem repeatMenuItem = subMenu.findItem(itemId);
        if (repeatMenuItem != null)
          repeatMenuItem.setChecked(true);
      }
    }
    
    return super.onPrepareOptionsMenu(menu);
  }
  
  /**
   * Returns true for handled items; the shuffle choices leave consumed false, so
   * super.onOptionsItemSelected also receives them after the mode changes.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean consumed = false;
    switch (item.getItemId())
    {
      case R.id.goto_current_track:
        
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        consumed = true;
        break;
        
      case R.id.refresh:
      {
        // The scroll position is saved before the list is rebuilt so it can be restored
        // afterwards.
        savePlayerState();
        
        expandPlaylist();
        
        consumed = true;
        
        analyticsEvent();
        getActivityTitleForAnalytics();
        break;
      }
        
      case R.id.repeat_mode_all:
        
        // Repeat choices need a list; without one the item is passed to the parent.
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          consumed = true;
        }
        else
        {
          consumed = false;
        }
        break;
        
      case R.id.repeat_mode_off:

        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          consumed = true;
        }
        else
        {
          consumed = false;
        }
        break;
        
      case R.id.repeat_mode_single:
        
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          consumed = true;
        }
        else
        {
          consumed = false;
        }
        break;
        
      case R.id.share:
      {
        // With a prepared service the text is the now-playing title plus the stream uri for remote
        // items; otherwise the list's current item is described; an empty result is replaced by a
        // line naming the app.
        StringBuilder message = new StringBuilder();
        if (audioService != null && audioService.isPrepared())
        {
          String calculatedTitle = audioService.getNowPlayingText();
          if (calculatedTitle != null && calculatedTitle.length() > 0 && !calculatedTitle.equals(getString(R.string.no_track)))
            message.append(getString(R.string.listening_to, calculatedTitle));
          
          AudioItem item1 = audioService.getCurrentItem();
          if (item1 != null && item1.isRemote())
          {
            if (message.length() > 0)
              message.append(" ");
            message.append(item1.uri);
          }
        }
        else
        if (playlist != null && playlist.getCurrentIndex() != -1)
        {
          message.append(describeItem(playlist.getCurrentItem()));
        }
        
        String text = message.toString();
        if (text.length() == 0)
        {
          String appName = AppIdentity.getAppName(this, appNameIndex);
          text = getString(R.string.listening_to, appName);
        }
          
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(shareIntent);
        
        consumed = true;
        break;
      }
        
      case R.id.shuffle_mode_off:
        
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
        
      case R.id.shuffle_mode_on:
        
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
        
      case R.id.stop:
        
        if (audioService != null)
        {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        // Counted as handled even when no service is bound and no intent is sent.
        consumed = true;
        break;

      default:
        consumed = false;
        break;
    }

    return consumed || super.onOptionsItemSelected(item);
  }


  ///// Context Menu code

  private static final int SET_AS_RINGTONE_ID = 1;
  /**
   * Context menu group ids; the group picks the action and the item id carries the row position.
   */
  private static final int SET_AS_NOTIFICATION_ID = 2;
  private static final int SET_AS_ALARM_ID = 3;
  private static final int SHARE_AS_TEXT_ID = 4;
  private static final int TRACK_INFO_ID = 6;
  private static final int DOWNLOAD_AND_PLAY_ID = 11;
  private static final int DOWNLOAD_ID = 12;
  private static final int CANCEL_DOWNLOAD_ID = 13;
  private static final int PLAY_ID = 14;
  private static final int REPLAY_ID = 15;
  private static final int PAUSE_ID = 16;
  private static final int STOP_ID = 17;
  private static final int REPLAY_FROM_BEGINNING_ID = 18;
  private static final int DELETE_ID = 19;
  
  /**
   * Each entry uses its action as group id and the row position as item id, which
   * onContextItemSelected reads back; ringtone is offered only on devices with a phone radio.
   */
  @Override
  public final void onCreateContextMenu(ContextMenu menu, final int position)
  {
    if (playlist != null && playlist.isValidIndex(position))
    {
      AudioItem item = playlist.getItem(position);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(TRACK_INFO_ID, position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (ringtoneEnabled && isPhoneCapable())
        menu.add(SET_AS_RINGTONE_ID, position, 0, R.string.audio_context_menu_ringtone);
      if (notificationEnabled)
        menu.add(SET_AS_NOTIFICATION_ID, position, 0, R.string.audio_context_menu_notification_sound);
      if (alarmEnabled)
        menu.add(SET_AS_ALARM_ID, position, 0, R.string.audio_context_menu_alarm_sound);
      if (shareEnabled)
        menu.add(SHARE_AS_TEXT_ID, position, 0, R.string.audio_context_menu_share);
    }
  }

  /**
   * An item id of -1 is passed straight to the parent. The three sound actions first need the
   * write-settings permission, then storage permission, then run setRingtone; when settings cannot
   * be written, the settings screen opens and onActivityResult continues the chain.
   */
  @Override
  public boolean onContextItemSelected(MenuItem menuItem)
  {
    int itemId = menuItem.getItemId();
    if (itemId != -1)
    {
      Intent intent = null;
    
      int groupId = menuItem.getGroupId();
      switch (groupId)
      {
        case SET_AS_RINGTONE_ID:
          if (ringtoneEnabled)
          {
            if (canWriteSettings())
              requestStoragePermission(SET_AS_RINGTONE_ID, itemId);
            else
              requestWriteSettings(SET_AS_RINGTONE_ID, itemId);
          }
          break;
        
        case SET_AS_NOTIFICATION_ID:
          if (notificationEnabled)
          {
            if (canWriteSettings())
              requestStoragePermission(SET_AS_NOTIFICATION_ID, itemId);
            else
              requestWriteSettings(SET_AS_NOTIFICATION_ID, itemId);
          }
          break;
        
        case SET_AS_ALARM_ID:
          if (alarmEnabled)
          {
            if (canWriteSettings())
              requestStoragePermission(SET_AS_ALARM_ID, itemId);
            else
              requestWriteSettings(SET_AS_ALARM_ID, itemId);
          }
          break;
        
        case SHARE_AS_TEXT_ID:
          if (shareEnabled)
          {
            if (playlist != null)
            {
              // getItem receives the row position taken from the menu item id.
              AudioItem item = playlist.getItem(itemId);
              if (item != null)
              {
                String calculatedTitle = describeItem(item);
                if (calculatedTitle.length() == 0)
                {
                  String appName = AppIdentity.getAppName(this, appNameIndex);
                  calculatedTitle = getString(R.string.listening_to, appName);
                }
                
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, calculatedTitle);
              }
              else
              {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            }
            else
            {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            if (intent != null)
              startActivity(intent);
          }
          break;
        
        case TRACK_INFO_ID:
          if (playlist != null)
          {
            AudioItem item = playlist.getItem(itemId);
            if (item != null)
            {
              // The fetch itself starts in onPrepareDialog, which reads pendingItem when the
              // progress dialog is shown.
              pendingItem = item;
              showDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
          break;

        case DOWNLOAD_AND_PLAY_ID:
          if (playlist != null)
          {
            AudioItem item = playlist.getItem(itemId);
            if (item != null && item.isDownloadable() && !item.type.isStream())
            {
              // Both PendingIntents get their own request codes so they do not match and replace
              // each other in the system.
              final int playRequestCode = RequestCodes.next();
              final Playlist currentPlaylist = playlist;
              final String itemName = item.title;
              
              // The play request is prepared now but only fired by the cache service once the
              // download finishes.
              Intent performAction = new Intent("com.ixlerel.dev5820.app63127.audio.action.PLAY", null, this, AudioService.class);
              performAction.putExtra("com.ixlerel.dev5820.app63127.extra.TRACK_INDEX", itemId);
              performAction.putExtra("com.ixlerel.dev5820.app63127.extra.PLAYER_TYPE", 0);
              if (currentPlaylist != null)
                performAction.putExtra("com.ixlerel.dev5820.app63127.extra.PLAYLIST_ID", currentPlaylist.id);
              performAction.putExtra("com.ixlerel.dev5820.app63127.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1577813419_5f55ec09a5_1ad4aedb15_PlaylistManager.getPrefix());
              if ((itemName != null) && (!itemName.isEmpty()))
                performAction.putExtra("com.ixlerel.dev5820.app63127.extra.TITLE", itemName);

              // Let the service reload the playlist before playing
              Intent loadIntent = Audioplayer_1577813419_5f55ec09a5_1ad4aedb15_PlaylistManager.createLoadIntent(this, "Audioplayer_1577813419_5f55ec09a5_1ad4aedb15_playlist.json");
                  
              // Lets the audio service reload this playlist from its file before playing, in case
              // the activity is gone by then.
              PendingIntent loadPendingIntent =
                  PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
              performAction.putExtra("com.ixlerel.dev5820.app63127.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                  
              PendingIntent playPendingIntent =
                  PendingIntent.getService(this, playRequestCode, performAction, 0);
                      
              if (playPendingIntent != null)
              {
                // A bound cache service is called directly; otherwise the download and the
                // autoplay PendingIntent go to AudioCacheService in a start intent.
                if (cacheService != null)
                {
                  cacheService.enqueueDownload(item.uri, false, true, playPendingIntent);
                }
                else
                {
                  intent = new Intent("com.ixlerel.dev5820.app63127.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.ixlerel.dev5820.app63127.extra.FROM_URI", item.uri);
                  intent.putExtra("com.ixlerel.dev5820.app63127.extra.AUTOPLAY", true);
                  intent.putExtra("com.ixlerel.dev5820.app63127.extra.AUTOPLAY_INTENT", playPendingIntent);
                  startService(intent);
                }

                analyticsEvent();
                getActivityTitleForAnalytics();
              }
              else
              {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
          break;

        case DOWNLOAD_ID:
          if (playlist != null)
          {
            AudioItem item = playlist.getItem(itemId);
            // Stream items and items not marked downloadable are skipped without a message.
            if (item != null && item.isDownloadable() && !item.type.isStream())
            {
              if (cacheService != null)
                cacheService.download(item.uri);
              else
              {
                intent = new Intent("com.ixlerel.dev5820.app63127.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.ixlerel.dev5820.app63127.extra.FROM_URI", item.uri);
                intent.putExtra("com.ixlerel.dev5820.app63127.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
          break;
          
        case CANCEL_DOWNLOAD_ID:
          // Cancelling needs a bound cache service; without one the request is dropped.
          if (playlist != null && cacheService != null)
          {
            AudioItem item = playlist.getItem(itemId);
            if (item != null)
              cacheService.cancelDownload(item.uri);
          }
          break;
          
        case PLAY_ID:
          
          playTrack(itemId);
          
          analyticsEvent();
          getActivityTitleForAnalytics();
          break;
          
        case REPLAY_ID:
          
          playTrack(itemId);
          
          analyticsEvent();
          getActivityTitleForAnalytics();
          break;
          
        case PAUSE_ID:
          
          // Pause and stop act only when the service is on this list and the row is the current
          // track.
          if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(itemId))
          {
            audioService.retryCount = 0;
            audioService.setContinuous(false);
            
            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
          }
          break;
          
        case STOP_ID:
          
          if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(itemId))
          {
            audioService.retryCount = 0;
            audioService.setContinuous(false);
            
            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
          }
          break;
          
        case REPLAY_FROM_BEGINNING_ID:
          
          if (audioService != null && playlist != null)
          {
            boolean refresh = false;
            // The current track is rewound in the service; for any other row only the saved
            // progress is reset, which needs the cache service. The list is redrawn only when
            // something changed.
            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(itemId))
            {
              audioService.retryCount = 0;
              audioService.setContinuous(false);
              audioService.seekTo(0);
              
              if (cacheService != null)
                cacheService.setProgress(playlist.getItemUri(itemId), 0);
              
              refresh = true;
            }
            else
            if (cacheService != null)
            {
              cacheService.setProgress(playlist.getItemUri(itemId), 0);
              refresh = true;
            }
            
            if (refresh)
            {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null)
                adapter.notifyDataSetChanged();
            }
          }
          break;
        
        case DELETE_ID:
          if (playlist != null)
          {
            AudioItem item = playlist.getItem(itemId);
            if (item != null)
            {
              if (cacheService != null)
                cacheService.delete(item.uri);
              else
              {
                intent = new Intent("com.ixlerel.dev5820.app63127.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.ixlerel.dev5820.app63127.extra.FROM_URI", item.uri);
                startService(intent);
              }
            }
          }
          break;

        default:
          return super.onContextItemSelected(menuItem);
      }
      
      return true;
    }
    // Menu items without a row position go to the parent.
    return super.onContextItemSelected(menuItem);
  }
  
  /**
   * The action id doubles as the permission request code, so onRequestPermissionsResult can tell
   * which sound type to set; pendingArg holds the row position until then. With permission already
   * granted the sound is set at once and the pending values are cleared.
   */
  private void requestStoragePermission(final int permissionType, final int pos)
  {
    // Remember which context menu item to handle when the permission result arrives
    pendingType = permissionType;
    pendingArg = pos;

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        String message = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
              case DialogInterface.BUTTON_NEGATIVE:
                
                pendingType = DO_NOTHING;
                pendingArg = DO_NOTHING;
                break;
                
              case DialogInterface.BUTTON_POSITIVE:

                ActivityCompat.requestPermissions(Audioplayer_1577813419_5f55ec09a5_1ad4aedb15.this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                break;
                
              default:
                
                pendingType = DO_NOTHING;
                pendingArg = DO_NOTHING;
                
                break;
            }
          }
        };
      
        showPermissionDialog(message, positiveListener,
          new DialogInterface.OnCancelListener()
          {
            public void onCancel(DialogInterface dialog)
            {
              pendingType = DO_NOTHING;
              pendingArg = DO_NOTHING;
            }
          }
        );
      }
      else
      {
        // Request the permission. The result will be received in onRequestPermissionsResult().
        ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
      }
    }
    else
    {
      // Permission has already been granted
      switch (permissionType)
      {
        case SET_AS_RINGTONE_ID:
          setRingtone(pos, RingtoneManager.TYPE_RINGTONE);
          break;
        case SET_AS_NOTIFICATION_ID:
          setRingtone(pos, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case SET_AS_ALARM_ID:
          setRingtone(pos, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      
      pendingType = DO_NOTHING;
      pendingArg = DO_NOTHING;
    }
  }
  
  /**
   * The same listener serves both buttons and tells them apart by the which argument.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, positiveListener)
        .setNegativeButton(android.R.string.cancel, positiveListener)
        .setOnCancelListener(cancelListener)
        .create().show();
  }
  
  /**
   * Finishes a storage request started by requestStoragePermission, using pendingArg as the row
   * position; an empty result array means the request was cancelled and nothing is set. The
   * pending values are cleared for every request code.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
  {
    switch (requestCode)
    {
      case SET_AS_RINGTONE_ID:
        
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setRingtone(pendingArg, RingtoneManager.TYPE_RINGTONE);
        }
        break;
        
        case SET_AS_NOTIFICATION_ID:

          if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          {
            setRingtone(pendingArg, RingtoneManager.TYPE_NOTIFICATION);
          }
          break;
          
        case SET_AS_ALARM_ID:
          
          if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          {
            setRingtone(pendingArg, RingtoneManager.TYPE_ALARM);
          }
          break;
      
        default:
        
          super.onRequestPermissionsResult(requestCode, permissions, grantResults);
          break;
    }
    
    // Forget this operation
    pendingType = DO_NOTHING;
    pendingArg = DO_NOTHING;
  }

  /**
   * DO_NOTHING in both fields means no permission flow is pending.
   */
  private int pendingType = DO_NOTHING;
  private int pendingArg = DO_NOTHING;
  
    
  ///// API 23

  private void requestWriteSettings(final int permissionType, final int pos)
  {
    // Remember which context menu item to handle when returning from the settings screen
    pendingType = permissionType;
    pendingArg = pos;
    
    // Explains the request in a dialog; OK opens the system write-settings screen for this
    // package, Cancel or dismissing clears the pending action. The answer comes back through
    // onActivityResult with REQUEST_APP_SETTINGS.
    String message = getString(R.string.write_settings_permission_request);
    
    DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
          case DialogInterface.BUTTON_NEGATIVE:
          
            pendingType = DO_NOTHING;
            pendingArg = DO_NOTHING;
            break;
            
          case DialogInterface.BUTTON_POSITIVE:
          
            // Open the system screen for this app's write settings permission
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.ixlerel.dev5820.app63127"));
            Audioplayer_1577813419_5f55ec09a5_1ad4aedb15.this.startActivityForResult(intent, REQUEST_APP_SETTINGS);
            break;
            
          default:
          
            pendingType = DO_NOTHING;
            pendingArg = DO_NOTHING;
            break;
        }
      }
    };
    
    showPermissionDialog(message, positiveListener,
        new DialogInterface.OnCancelListener()
        {
          public void onCancel(DialogInterface dialog)
          {
            pendingType = DO_NOTHING;
            pendingArg = DO_NOTHING;
          }
        }
    );
  }
  
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      return Settings.System.canWrite(this);
    }
    
    // Write settings were granted by default prior to API 23
    return true;
  }
  
  
  ///// Track Info Implementation
  
  void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
  {
    // The fetch is over, so the task and item are cleared before a save could store them. The
    // dialog work is posted to handler, which was created on the thread that built the activity.
    loadTask = null;
    pendingItem = null;
    
    if (handler != null)
    {
      handler.post(new Runnable()
      {
        public void run()
        {
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          
          // The shared empty info is compared by identity; anything else is treated as real stream
          // data.
          if (info != null && info != ShoutcastInfo.empty())
          {
            String separator = System.getProperty("line.separator");
            // With a song title the heading becomes the item title, a blank line, then the song
            // title.
            if (info.getSongTitle().length() > 0)
              trackInfoTitle = item.title + separator + separator + info.getSongTitle();
            else
              trackInfoTitle = item.title;
            
            StringBuilder builder = new StringBuilder();
            // A non-zero streamStatus counts as online; listener counts and bitrate follow, one
            // per line.
            builder.append(getString((info.streamStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator);
            builder.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(separator);
            builder.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(separator);
            builder.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(separator);
            builder.append(getString(R.string.metadata_bitrate, info.bitrate));
            trackInfoShoutcast = builder.toString();
          }
          else
          {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          
          isNewBadHtml(item.uri);
        }
      });
    }
  }
  
  /**
   * True when the uri is non-null and differs from the last stream that gave no info; a null uri
   * gives false. For example, after a failed fetch for a uri, asking again for the same uri
   * returns false and empty info is shown without a network call.
   */
  private boolean isNewBadHtml(String html)
  {
    boolean result = (html != null) && !html.equals(lastBadHtml);
    return result;
  }

  
  ///// Dialog Stuff
  
  @Override
  protected Dialog onCreateDialog(int id)
  {
    // Managed dialogs are built once per id and refilled in onPrepareDialog before each show. The
    // track info view is inflated anew each time the dialog is built, and both ways of closing it
    // clear showingTrackInfo so a later save does not restore it.
    Dialog dialog;
    switch (id)
    {
      case DIALOG_TRACK_INFO:

        trackInfoView = LayoutInflater.from(this)
            .inflate(R.layout.audio_track_info, null);
        
        dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.audio_context_menu_track_info)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
              public void onClick(DialogInterface dialog, int which)
              {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener()
            {
              public void onCancel(DialogInterface dialog)
              {
                showingTrackInfo = false;
              }
            })
            .create();
        break;
        
      case DIALOG_GETTING_TRACK_INFO:
        
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling while a fetch runs stops the task and removes the dialog, so the next request
        // builds it again and onPrepareDialog starts a new fetch.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          public void onCancel(DialogInterface dialog)
          {
            if (loadTask != null)
            {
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
        break;
    }
    
    return dialog;
  }

  /**
   * For track info, the title falls back to a placeholder text and each of the artist, album,
   * year, stream and description sections is shown only when its string is non-empty. For the
   * progress dialog this is where the fetch starts, so reshowing it after recreation restarts the
   * fetch for pendingItem.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    
    if (id == DIALOG_TRACK_INFO)
    {
      if (showingTrackInfo && trackInfoView != null)
      {
        TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (titleTextView != null)
        {
          if (trackInfoTitle != null && trackInfoTitle.length() > 0)
            titleTextView.setText(trackInfoTitle);
          else
            titleTextView.setText(getString(R.string.track_has_no_title));
        }
        
        View heading = trackInfoView.findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);
        TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
        {
          if (heading != null)
            heading.setVisibility(View.VISIBLE);
          if (line != null)
            line.setVisibility(View.VISIBLE);
          if (textView != null)
          {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (heading != null)
            heading.setVisibility(View.GONE);
          if (line != null)
            line.setVisibility(View.GONE);
          if (textView != null)
            textView.setVisibility(View.GONE);
        }
        
        heading = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView)trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
        {
          if (heading != null)
            heading.setVisibility(View.VISIBLE);
          if (line != null)
            line.setVisibility(View.VISIBLE);
          if (textView != null)
          {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (heading != null)
            heading.setVisibility(View.GONE);
          if (line != null)
            line.setVisibility(View.GONE);
          if (textView != null)
            textView.setVisibility(View.GONE);
        }
        
        heading = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView)trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0)
        {
          if (heading != null)
            heading.setVisibility(View.VISIBLE);
          if (line != null)
            line.setVisibility(View.VISIBLE);
          if (textView != null)
          {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (heading != null)
            heading.setVisibility(View.GONE);
          if (line != null)
            line.setVisibility(View.GONE);
          if (textView != null)
            textView.setVisibility(View.GONE);
        }
        
        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
        {
          if (heading != null)
            heading.setVisibility(View.VISIBLE);
          if (line != null)
            line.setVisibility(View.VISIBLE);
          if (textView != null)
          {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (heading != null)
            heading.setVisibility(View.GONE);
          if (line != null)
            line.setVisibility(View.GONE);
          if (textView != null)
            textView.setVisibility(View.GONE);
        }
        
        heading = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView)trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
        {
          if (heading != null)
            heading.setVisibility(View.VISIBLE);
          if (line != null)
            line.setVisibility(View.VISIBLE);
          if (textView != null)
          {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);
            
            // Restore the saved scroll position once the view has been laid out
            final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null)
            {
              scroll.post(new Runnable()
                      {
                        public void run()
                        {
                          scroll.scrollTo(0, trackInfoScrollY);
                        }
                      });
            }
          }
        }
        else
        {
          if (heading != null)
            heading.setVisibility(View.GONE);
          if (line != null)
            line.setVisibility(View.GONE);
          if (textView != null)
            textView.setVisibility(View.GONE);
        }
      }
    }
    else
    if (id == DIALOG_GETTING_TRACK_INFO)
    {
      final AudioItem item = pendingItem;
      if (item != null)
      {
        // Streams are fetched unless their uri failed last time; a null or empty result records
        // the uri in lastBadHtml before the dialog is shown.
        if (item.type.isStream())
        {
          if (isNewBadHtml(item.uri))
          {
            pendingItem = item;
            StreamInfoTask.Listener listener = new StreamInfoTask.Listener()
            {
              public void onStreamInfoLoaded(ShoutcastInfo info)
              {
                if (info == null || info == ShoutcastInfo.empty())
                  lastBadHtml = item.uri;
                showTrackInfo(item, info);
              }
            };
            
            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
            loadTask = streamInfoTask;
            streamInfoTask.execute(item.uri);
          }
          else
          {
            showTrackInfo(item, ShoutcastInfo.empty());
          }
        }
        else
        {
          pendingItem = item;
          FileInfoTask.Listener listener = new FileInfoTask.Listener()
          {
            // The task result replaces the fields on the UI thread; an empty tag title falls back
            // to the playlist title.
            public void onFileInfoLoaded(final String title, final String artist, final String album, final String year)
            {
              loadTask = null;
              pendingItem = null;
              if (handler != null)
              {
                handler.post(new Runnable()
                {
                  public void run()
                  {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                    trackInfoArtist = artist;
                    trackInfoAlbum = album;
                    trackInfoYear = year;
                    trackInfoShoutcast = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                  }
                });
              }
            }
          };
          
          if (item.isAsset())
          {
            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
            loadTask = assetInfoTask;
            try
            {
              String fileName = item.uri;
              String folderName = playlist != null ? playlist.folder : null;
              // Asset names are joined to the list folder, so folder "music" and uri "a.mp3" open
              // "music/a.mp3"; a null or empty folder uses the uri alone.
              String assetPath = (folderName != null && !"".equals(folderName)) ? folderName + "/" + fileName : fileName;
              // openFd throws IOException for a missing asset or one stored compressed, which
              // leads to the title-only dialog below.
              assetInfoTask.execute(getAssets().openFd(assetPath));
            }
            catch (IOException ex)
            {
              ex.printStackTrace();
              loadTask = null;
              pendingItem = null;
              
              if (handler != null)
              {
                handler.post(new Runnable()
                {
                  public void run()
                  {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    trackInfoTitle = item.title;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                  }
                });
              }
            }
          }
          else
          {
            FileInfoTask fileInfoTask = new FileInfoTask(listener);
            loadTask = fileInfoTask;
            fileInfoTask.execute(item.uri);
          }
        }
      }
      else
      {
        // No item to fetch, so the progress dialog is removed on a later pass of the UI loop.
        if (handler != null)
        {
          handler.post(new Runnable()
          {
            public void run()
            {
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          });
        }
      }
    }
  }
  
  /**
   * The result code of the settings screen is ignored; canWriteSettings is checked again instead,
   * and with permission granted and a pending action the storage step runs next.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    switch (requestCode)
    {
      case REQUEST_APP_SETTINGS:
        
        if (canWriteSettings())
        {
          if (pendingType != DO_NOTHING && pendingArg != DO_NOTHING)
          {
            this.requestStoragePermission(pendingType, pendingArg);
          }
        }
        else
        {
          pendingType = DO_NOTHING;
          pendingArg = DO_NOTHING;
        }
        break;
      
      default:
        break;
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * A missing telephony manager counts as phone capable; only an explicit PHONE_TYPE_NONE rules
   * ringtones out.
   */
  private boolean isPhoneCapable()
  {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Checks run in order: external storage mounted, list present, valid index, not a stream, and a
   * phone radio for the ringtone type; each failure shows a toast. The work itself is started in
   * SetRingtoneService with the item, the list folder and the type.
   */
  private void setRingtone(int position, int ringtoneType)
  {
    if (isExternalStorageMounted())
    {
      if (playlist != null)
      {
        AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (item != null)
        {
          if (item.type.isStream())
          {
            String message = getString(R.string.unable_to_set_live_stream, typeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
          }
          else if (!isPhoneCapable() && RingtoneManager.TYPE_RINGTONE == ringtoneType)
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
          else
          {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.ixlerel.dev5820.app63127.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.ixlerel.dev5820.app63127.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.ixlerel.dev5820.app63127.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      String message = getString(R.string.unable_to_set_no_external_storage, typeName(ringtoneType));
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
  }
  
  /**
   * Only the ringtone, alarm and notification types have names; any other type throws
   * IllegalArgumentException.
   */
  private String typeName(int type)
  {
    String typeName = null;
    switch (type)
    {
      case RingtoneManager.TYPE_RINGTONE:
        
        typeName = getString(R.string.ringtone);
        break;
      
      case RingtoneManager.TYPE_ALARM:
        
        typeName = getString(R.string.alarm_sound);
        break;
      
      case RingtoneManager.TYPE_NOTIFICATION:
      
        typeName = getString(R.string.notification_sound);
        break;
      
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return typeName;
  }
  
  private static boolean isExternalStorageMounted()
  {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * With a title, extra fields follow in brackets joined by commas, for example title "Song",
   * artist "A" and year "1999" give "Song (A, 1999)", and album "B" alone gives "Song (B)". Remote
   * items add a space and the uri. Without a title only the uri is used. The result is always
   * passed through the listening-to format string.
   */
  private String describeItem(AudioItem item)
  {
    String nowPlaying = "";
    if (item != null)
    {
      String itemTitle = item.title;
      if (itemTitle != null && itemTitle.length() > 0)
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        
        if (hasArtist || hasAlbum || hasYear)
        {
          nowPlaying = itemTitle + " (";
          if (hasArtist)
          {
            nowPlaying += artist;
            if (hasAlbum)
              nowPlaying += ", " + album;
            if (hasYear)
              nowPlaying += ", " + year;
          }
          else
          {
            if (hasAlbum)
            {
              nowPlaying += album;
              if (hasYear)
                nowPlaying += ", " + year;
            }
            else
            if (hasYear)
              nowPlaying += year;
          }
          nowPlaying += ")";
        }
        else
        {
          nowPlaying = itemTitle;
        }
        
        if (item.isRemote())
        {
          if (nowPlaying.length() > 0)
            nowPlaying += " ";
          nowPlaying += item.uri;
        }
      }
      else
      {
        String url = item.uri;
        if (url != null && url.length() > 0)
          nowPlaying = item.uri;
      }
    }
    
    return getString(R.string.listening_to, nowPlaying);
  }

  @Override
  public void onClick(View view)
  {
    if (view != null)
    {
      int id = view.getId();
      // Play hands the current list to the service and plays its current index, or 0 without a
      // list.
      if (id == R.id.play)
      {
        if (audioService != null)
        {
          audioService.setPlaylist(playlist);
          audioService.retryCount = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.ixlerel.dev5820.app63127.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.ixlerel.dev5820.app63127.extra.PLAYER_TYPE", 0);
          startService(intent);

          analyticsEvent();
          getActivityTitleForAnalytics();
        }
      }
      else
      if (id == R.id.pause)
      {
        if (audioService != null)
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
      else
      if (id == R.id.stop)
      {
        if (audioService != null)
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
      else
      if (id == R.id.prev)
      {
        // When the service is on this list it moves to the previous track; otherwise only the
        // local current index moves and the rows redraw, without playing anything.
        if (isPlayingThisPlaylist())
        {
          startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
        }
        else
        if (playlist != null)
        {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else
      if (id == R.id.next)
      {
        if (isPlayingThisPlaylist())
        {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        }
        else
        if (playlist != null)
        {
          playlist.next(Playlist.AdvanceType.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else
      if (id == R.id.indicator_shuffle)
      {
        // Shuffle toggles between SEQUENTIAL and SHUFFLE and announces the new state.
        if (currentPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        else
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
      else
      if (id == R.id.indicator_repeat)
      {
        // Repeat cycles OFF, then one track, then all tracks, then back to OFF.
        switch (currentRepeatMode())
        {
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
   * Puts the progress layout into the refresh menu item; before the menu exists the request is
   * remembered in startProgressPending, which is also saved across recreation.
   */
  private void startRefreshing()
  {
    if (refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
      startProgressPending = false;
    }
    else
    {
      // Start once the menu item exists
      startProgressPending = true;
    }
  }

  /**
   * Restores the normal refresh icon and drops any spinner request still waiting for the menu.
   */
  private void stopRefreshing()
  {
    if (refreshMenuItem != null)
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
    startProgressPending = false;
  }

  /**
   * Null until cacheConnection receives the binder; while null, callers send start intents to
   * AudioCacheService instead of calling it.
   */
  private AudioCacheService cacheService;
  private boolean cacheBound;
  private CacheHolder cacheHolder;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Cancelled and cleared in onStop.
   */
  private CacheSyncTask cacheTask;

  private PlaybackType playbackType = PlaybackType.STREAM;
  int appNameIndex = -1;
  View trackInfoView;

  /**
   * True only with a bound cache service, a non-empty file name and an existing file at the path
   * the service reports.
   */
  private boolean isCachedFileAvailable(String fileName)
  {
    return cacheService != null && fileName != null && fileName.length() > 0
        && new File(cacheService.getFilePath(fileName)).exists();
  }
  
  /**
   * Cache sync task.
   *
   */
  final class CacheSyncTask extends AsyncTask<Object, Object, Boolean>
  {
    /**
     * The activity whose list and services are read; it must be set before execute, since
     * doInBackground uses it right away. doInBackground walks the list item by item, checking
     * isCancelled each time, matches each cache record to the files on disk and to what the
     * service is playing, and returns true when any record changed.
     */
    Audioplayer_1577813419_5f55ec09a5_1ad4aedb15 activity;

    @Override
    protected Boolean doInBackground(Object[] objects)
    {
      boolean update = false;

      if (activity.playlist != null && activity.cacheService != null)
      {
        boolean autoCache = CachePrefs.isCacheEnabled();
        boolean downloadQueued = CachePrefs.shouldDownloadQueued();

        if (activity.audioService != null)
        {
          boolean isPlayingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // When the service plays another list the current item is AudioItem.empty();
          // isCurrentItem is only acted on together with isPlayingThisPlaylist.
          final AudioItem currentItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

          final int itemCount = activity.playlist.size();
          for (int i = 0; i < itemCount; ++i)
          {
            if (isCancelled())
              break;

            AudioItem item = activity.playlist.getItem(i);
            if (item != null)
            {
              String uri = item.uri;
              boolean isCurrentItem = item.isSameAs(currentItem);

              if (activity.cacheService.contains(uri))
              {
                CacheItem cacheItem = activity.cacheService.getItem(uri);

                // A record marked DOWNLOADED but not complete becomes complete when auto caching
                // is on and the file exists, and goes back to NONE otherwise. A complete record
                // loses that mark when the file is gone or auto caching is off, so turning auto
                // caching off marks every complete record incomplete.
                if (!cacheItem.complete)
                {
                  // Not fully downloaded
                  if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                  {
                    if (autoCache && activity.isCachedFileAvailable(cacheItem.fileName))
                    {
                      activity.cacheService.setComplete(uri, true);
                    }
                    else
                    {
                      activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                    }
                    update = true;
                  }
                }
                else
                {
                  // Fully downloaded - the file may still have been deleted
                  if (!(autoCache && activity.isCachedFileAvailable(cacheItem.fileName)))
                  {
                    activity.cacheService.setComplete(uri, false);
                    update = true;
                  }
                }

                CacheItem.CacheState cacheState = cacheItem.state;
                // Queued downloads are started again when the preference allows it, except for
                // streams and items not marked downloadable.
                if (downloadQueued && cacheState == CacheItem.CacheState.QUEUED)
                {
                  if (item.isDownloadable() && !item.type.isStream())
                    activity.cacheService.download(item.uri);
                }
                else
                if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                {
                  // A row still marked playing or streaming that is no longer the service's
                  // current track is set to STOPPED.
                  if (!isPlayingThisPlaylist || !isCurrentItem)
                  {
                    activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                    update = true;
                  }
                }
              }

              // The current track's record follows the service: streaming, playing or paused.
              if (isPlayingThisPlaylist && isCurrentItem)
              {
                if (activity.audioService.isPlaying())
                {
                  if (activity.audioService.isStreaming())
                  {
                    activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                  }
                  else
                  {
                    activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                  }
                  update = true;
                }
                else
                if (activity.audioService.isPaused())
                {
                  activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                  update = true;
                }
              }
            }
          }
        }
        else
        {
          // Without a service only the file checks run; no playing states are touched.
          final int itemCount = activity.playlist.size();
          for (int i = 0; i < itemCount; ++i)
          {
            if (isCancelled())
              break;

            AudioItem item = activity.playlist.getItem(i);
            if (item != null)
            {
              String uri = item.uri;
              if (activity.cacheService.contains(uri))
              {
                CacheItem cacheItem = activity.cacheService.getItem(uri);

                if (!cacheItem.complete)
                {
                  // Not fully downloaded
                  if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                  {
                    if (autoCache && activity.isCachedFileAvailable(cacheItem.fileName))
                    {
                      activity.cacheService.setComplete(uri, true);
                    }
                    else
                    {
                      activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                    }
                    update = true;
                  }
                }
                else
                {
                  // Fully downloaded - the file may still have been deleted
                  if (!(autoCache && activity.isCachedFileAvailable(cacheItem.fileName)))
                  {
                    activity.cacheService.setComplete(uri, false);
                    update = true;
                  }
                }
              }
            }
          }
        }
      }
      else
      {
        if (activity.playlist != null)
        {
          AudioCacheService service = activity.cacheService;
        }
      }

      return update;
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
      // A cancelled task makes no UI changes.
      if (isCancelled())
        return;

      // doInBackground returns a non-null Boolean, so unboxing here cannot throw.
      if (result && activity.recyclerView != null)
      {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }

    @Override
    protected void onCancelled()
    {
    }
  }
  
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The binder carries the service in its service field; cacheService and cacheBound are set
      // before the cache file names are passed to it.
      cacheService = (AudioCacheService)((ServiceBinder)binder).service.get();
      cacheBound = true;
      cacheService.setCurrent("audio_cache.dat");
      cacheService.mergeAndDelete("Audioplayer_1577813419_5f55ec09a5_1ad4aedb15_cache.dat");
    }
  
    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      // cacheService itself is kept after a disconnect; only the flag and cacheHolder are cleared.
      cacheBound = false;
      cacheHolder = null;
    }
  };

  /**
   * Last text given to setStatusText; it outlives the title view, is saved in the bundle, and
   * several checks compare it with the no-track string.
   */
  private String statusText;
  /**
   * One toast is reused so quick repeated messages replace each other instead of queuing.
   */
  private Toast toast = null;

  /**
   * Set in onServiceConnected and cleared in onDestroy; a disconnect only clears serviceBound, so
   * the reference can outlive the connection.
   */
  private AudioService audioService;
  private boolean serviceBound = false;
  /**
   * True from the start of a bind until onStop, so onStart and playTrack do not bind twice.
   */
  private boolean bindPending = false;
  
  /**
   * Switches for the context menu actions and the share menu item.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;

  private boolean blinkState = false;

  private final Handler handler = new Handler();
  private int rotation = -1;
  /**
   * Track index requested by the launching intent, or -1 for none.
   */
  private int autoPlayTrack = -1;
  private SeekBar seekBar;
  private TextView trackTitleView;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  
  /**
   * On connect the UI is synced and pause blinking resumed. If the service already has a non-empty
   * list that isSameAs this one, the activity adopts the service's object so both share one index
   * and mode state; if the service has no list or an empty one, it gets this list; a different
   * non-empty list is left alone. Pending auto-play or resume runs next.
   */
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder)
    {
      audioService = (AudioService)((ServiceBinder)binder).service.get();
      serviceBound = true;
      
      // Show the current state of the audio service
      syncPlaybackUi();
      
      if (audioService != null && isPlayingThisPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
      {
        startBlinking();
      }
      
      if (playlist != null && audioService != null)
      {
        Playlist audioPlaylist = audioService.getPlaylist();
        if (audioPlaylist != null && audioPlaylist.size() != 0)
        {
          // If the service already has this playlist, take over its state
          if (playlist.isSameAs(audioPlaylist))
          {
            playlist = audioPlaylist;
            audioService.retryCount = 0;
            audioService.setContinuous(false);
            
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.setPlaylist(audioPlaylist);
            }
          }
        }
        else
        {
          audioService.setPlaylist(playlist);
          audioService.retryCount = 0;
          audioService.setContinuous(false);
        }
        
        if (autoPlayTrack >= 0)
        {
          playTrack(autoPlayTrack);

          autoPlayTrack = -1;
          resumePending = false;
        }
        else
        if (resumePending)
        {
          playTrack(0);
          resumePending = false;
        }
      }

      updateShuffleIndicator(currentPlaylistMode());
      updateRepeatIndicator(currentRepeatMode());
    }
    
    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      serviceBound = false;
    }
  };
  
  /**
   * Reads the service position into the seek bar and time label, then reposts itself after 1000 ms
   * for as long as the service is playing. The chain ends when playback stops or seekBar is null
   * after onStop. A position of -1 shows 0:00, and ProgressBar clamps the -1 progress to its
   * minimum.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public void run()
    {
      if (audioService != null)
      {
        if (seekBar != null)
        {
          int seekPosition = audioService.getCurrentPosition();
          if (seekPosition != -1)
          {
            seekBar.setProgress(seekPosition);
            setCurrentTime(TimeFormatter.format(seekPosition));
          }
          else
          {
            seekBar.setProgress(seekPosition);
            setCurrentTime("0:00");
          }
          
          if (audioService.isPlaying())
            seekBar.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };
  
  /**
   * Each tick flips the current-time label between visible and invisible, which gives the paused
   * blink; stopBlinking leaves the label visible.
   */
  private Timer blinkTimer = new Timer(new Runnable()
  {
    @Override
    public void run()
    {
      // Toggle the current time display
      if (currentTimeView != null)
      {
        if (blinkState)
          currentTimeView.setVisibility(View.VISIBLE);
        else
          currentTimeView.setVisibility(View.INVISIBLE);
        
        blinkState = !blinkState;
      }
    }
  });

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.ixlerel.dev5820.app63127.SetRingtoneService.RINGTONE_SET".equals(action))
      {
      
      }
      else
      if ("com.ixlerel.dev5820.app63127.SetRingtoneService.ERROR".equals(action))
      {
      
      }
    }
  }
  
  /**
   * True only with a bound service, a list, and the service holding a list that isSameAs it; most
   * UI updates are gated on this.
   */
  private boolean isPlayingThisPlaylist()
  {
    boolean result = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    return result;
  }

  // Sync playback user interface to current service state
  private void syncPlaybackUi()
  {
    // Looked up on each sync because onStop clears the field.
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null)
    {
      // Without a service, or with the service on another list, the screen shows the idle state:
      // disabled seek bar, zero times, no-track text, no blinking.
      if (audioService == null || !isPlayingThisPlaylist())
      {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        
        updateControls(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setStatusText(getString(R.string.no_track));

        stopBlinking();

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else
      {
        seekBar.setEnabled(true);
        // Before the player is prepared only the seek bar is enabled and reset; duration, position
        // and title need a prepared player.
        if (audioService.isPrepared())
        {
          seekBar.setMax(audioService.getDuration());
          
          // The title is refetched only when the view is not cached, nothing was shown, or the
          // no-track text is shown, so an error or title text already shown is kept otherwise.
          if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
          {
            String calculatedTitle = audioService.getNowPlayingText();
            setStatusText(calculatedTitle);
          }
          
          int seekPosition = audioService.getCurrentPosition();
          if (seekPosition != -1)
          {
            seekBar.setProgress(seekPosition);
            setCurrentTime(TimeFormatter.format(seekPosition));
          }
          else
          {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
          
          int totalTime = audioService.getDuration();
          // A duration of -1 shows 0:00.
          if (totalTime != -1)
            setTotalTime(TimeFormatter.format(totalTime));
          else
            setTotalTime("0:00");
          
          if (audioService.isPlaying())
            seekBar.postDelayed(progressUpdater, 1000);
        }
        else
        {
          seekBar.setProgress(0);
        }
        
        // The listener is replaced on each sync; user drags move the service position only while
        // it is on this list, but the time label follows the drag either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
          {
            if (fromUser)
            {
              if (audioService != null)
              {
                // Only move the real position if this is still the current playlist
                if (isPlayingThisPlaylist())
                  audioService.seekTo(progress);
                
                setCurrentTime(TimeFormatter.format(progress));
              }
            }
          }
          
          @Override
          public void onStartTrackingTouch(SeekBar seekBar)
          {
          }
          
          @Override
          public void onStopTrackingTouch(SeekBar seekBar)
          {
          }
        });

        updateControls(audioService.isPlaying());
      }
    }
  }
  
  /**
   * The result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED through
   * PlaylistManagerReceiver.
   */
  private void requestPlaylistLoad(long maxAgeMillisecs)
  {
    Intent intent = new Intent("com.ixlerel.dev5820.app63127.Audioplayer_1577813419_5f55ec09a5_1ad4aedb15.PlaylistManager.action.LOAD", null, this,
        Audioplayer_1577813419_5f55ec09a5_1ad4aedb15_PlaylistManager.class);
    
    intent.putExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.FILENAME", "Audioplayer_1577813419_5f55ec09a5_1ad4aedb15_playlist.json");
    intent.putExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
    
    startService(intent);
  }
  
  /**
   * The list travels through the manager's static holder, so it must be set before the save intent
   * is started; only the file name goes in the intent.
   */
  private void savePlaylist()
  {
    Intent serviceIntent = new Intent("com.ixlerel.dev5820.app63127.Audioplayer_1577813419_5f55ec09a5_1ad4aedb15.PlaylistManager.action.SAVE", null, this,
        Audioplayer_1577813419_5f55ec09a5_1ad4aedb15_PlaylistManager.class);
    
    serviceIntent.putExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.FILENAME", "Audioplayer_1577813419_5f55ec09a5_1ad4aedb15_playlist.json");
    
    Audioplayer_1577813419_5f55ec09a5_1ad4aedb15_PlaylistManager.setPlaylist(playlist);
    
    startService(serviceIntent);
  }
  
  /**
   * Playing is forced off unless the service is on this list, so while another list plays this
   * screen shows the play button.
   */
  private void updateControls(boolean isPlaying)
  {
    isPlaying &= isPlayingThisPlaylist();
    
    // Cache the play and pause image buttons while we're at it
    if (playButton == null)
      playButton = ((ImageButton)findViewById(R.id.play));
    if (playButton != null)
    {
      if (isPlaying)
        playButton.setVisibility(View.GONE);
      else
        playButton.setVisibility(View.VISIBLE);
    }
    
    if (pauseButton == null)
      pauseButton = ((ImageButton)findViewById(R.id.pause));
    if (pauseButton != null)
    {
      if (isPlaying)
        pauseButton.setVisibility(View.VISIBLE);
      else
        pauseButton.setVisibility(View.GONE);
    }
  }
  
  /**
   * SEQUENTIAL, also the fallback, resets the icon and uses the accent color; SHUFFLE only
   * recolors it with the toolbar color.
   */
  private void updateShuffleIndicator(final Playlist.ShuffleMode playlistMode)
  {
    ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (imageButton != null)
    {
      switch (playlistMode)
      {
        case SEQUENTIAL:
        default:
        
          imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
          
        case SHUFFLE:
          imageButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }
  
  /**
   * An unknown mode falls through into the OFF case. For all tracks the second color filter
   * replaces the first, so the icon ends up in the toolbar color like the single-track icon.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
  {
    ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (imageView != null)
    {
      switch (repeatMode)
      {
        default:
          
        case OFF:
          
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
          
        case ONE_TRACK:
          
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
          break;
          
        case ALL_TRACKS:
          
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }
  
  /**
   * Empty or null messages are ignored.
   */
  private void showMessage(String message)
  {
    if (message != null && message.length() > 0)
    {
      if (toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      
      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * The view is looked up lazily and cached; a missing view makes this a no-op.
   */
  private void setTotalTime(String text)
  {
    if (totalTimeView == null)
      totalTimeView = (TextView)findViewById(R.id.time_total);
    
    if (totalTimeView != null)
      totalTimeView.setText(text);
  }
  
  private void setCurrentTime(String text)
  {
    if (currentTimeView == null)
      currentTimeView = (TextView)findViewById(R.id.time_current);
    
    if (currentTimeView != null)
      currentTimeView.setText(text);
  }
  
  /**
   * The text is stored even when no title view exists, so it can be saved and compared later.
   */
  private void setStatusText(String text)
  {
    statusText = text;
    
    if (trackTitleView == null)
      trackTitleView = (TextView)findViewById(R.id.track_title);
    
    if (trackTitleView != null)
      trackTitleView.setText(text);
  }

  /**
   * Reuses the seek bar when cached and looks it up otherwise.
   */
  private void resetPosition()
  {
    if (seekBar == null)
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null)
      seekBar.setProgress(0);
    setCurrentTime("0:00");
  }

  /**
   * Starts the pause blink; stopBlinking ends it.
   */
  private void startBlinking()
  {
    if (blinkTimer != null)
      blinkTimer.start();
  }
  
  /**
   * Stopping also forces the label visible so it is not left hidden mid-blink; nothing happens
   * until the current-time view has been looked up.
   */
  private void stopBlinking()
  {
    if (blinkTimer != null && currentTimeView != null)
    {
      blinkTimer.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }
}
