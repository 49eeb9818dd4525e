/*
 * Shows a list of audio tracks with transport controls, and drives playback through a bound
 * AudioService and download and cache state through a bound AudioCacheService. onCreate builds the
 * playlist in one of two ways: straight from resource arrays, or by asking the playlist manager
 * service to load or expand it. Loaded and expanded playlists come back as local broadcasts to
 * PlaylistManagerReceiver, which swaps in the new playlist and passes it to the player. onStart
 * binds both services and registers three receivers, and onStop undoes each of these. Player
 * broadcasts update the seek bar, title, play and pause buttons and a blinking elapsed time while
 * paused. Context menu actions set ringtones after permission checks, load track details in
 * background tasks behind dialogs, share text and manage cached downloads.
 */
package com.ixlerel.dev5820.app63127;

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
 * Acts as the click listener for the control buttons and receives the adapter's row clicks and row
 * context menus. Most state lives in fields because the service connections, receivers, dialogs
 * and background tasks all call back into this one instance at different times.
 */
public class Audioplayer_1577832043_604f8a8cb1_ac08472472 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Ids passed to showDialog and removeDialog, so onCreateDialog and onPrepareDialog switch on
     * them; the loading dialog is replaced by the details dialog once a task reports back.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone action.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * These values serve twice: as context menu group ids, so onContextItemSelected can tell the
     * action from getGroupId(), and for the first three as permission request codes, so
     * onRequestPermissionsResult can switch on the same constants.
     */
    private static final int RINGTONE_ID = 1;
    private static final int NOTIFICATION_SOUND_ID = 2;
    private static final int ALARM_SOUND_ID = 3;
    private static final int SHARE_ID = 4;
    private static final int TRACK_INFO_ID = 6;

    /**
     * Static, so every instance of this activity shares one checker.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private AudioService audioService;

    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    private AudioCacheService cacheService;

    private AudioHost cacheHolder;

    private LocalBroadcastManager localBroadcastManager;

    private CacheSyncTask cacheTask;
    /**
     * -1 means not yet looked up; onCreate fills it in once and the share actions pass it to
     * AppIdentity.getAppName.
     */
    int appNameIndex = -1;
    /**
     * serviceBound turns true in onServiceConnected. bindPending marks a bindService call that has
     * not connected yet, so onStart does not bind twice; onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private boolean cacheBound;

    /**
     * Contents of the track details dialog. They are written to the saved state bundle so the
     * dialog can be refilled after the activity is recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum, trackInfoArtist;
    String trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Track whose details are being loaded; non-null while the loading dialog is up, and saved so
     * a recreated activity reloads it.
     */
    AudioItem pendingItem;
    /**
     * The running details task, kept so a cancelled dialog or onDestroy can stop it.
     */
    LoadTask loadTask;
    boolean showingTrackInfo;
    /**
     * Scroll offset of the details text, saved on rotation and reapplied by a posted scrollTo in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * Compared against a track URI in isNewBadHtml and restored from the bundle key
     * "LastBad7Html"; volatile because task callbacks may read it off the main thread.
     */
    volatile String lastBadHtml;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so it survives in
     * the saved state and can be tested against R.string.no_track.
     */
    private String statusText;
    private int swatchColor;
    /**
     * Which ringtone-type action and which playlist row are waiting on a permission step; -1 means
     * nothing is pending, and each outcome of a permission dialog resets both to -1.
     */
    private int pendingType = -1;
    private int pendingArg = -1;
    private ServiceConnection playerConnection;


    private ServiceConnection cacheConnection;
    private PlaybackType playbackType = PlaybackType.STREAM;
    private Toast toast = null;
    /**
     * Initial tint values; applyToolbarColors overwrites them when the toolbar theme attribute is
     * set or a custom colour is passed in.
     */
    private int toolbarColor = -536870913;
    private int accentColorValue = -536870913;
    /**
     * Feature switches that decide which entries onCreateContextMenu adds and whether
     * onContextItemSelected acts on them; shareMenuEnabled decides whether the toolbar share
     * action stays.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * True when the track list must be loaded or expanded by the playlist manager instead of being
     * built from resources; it turns on the refresh action and the save in onStop.
     */
    private boolean playlistExpandable;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * retainingInstance is set while the activity is handing over to a new configuration and
     * cleared in onPause. resumePending, when set, makes the next ready service plus playlist
     * start track 0 once.
     */
    private boolean retainingInstance, resumePending;

    private MenuItem refreshItem;
    /**
     * startProgressWhenReady records a refresh spinner that was asked for before the menu item
     * existed, so onCreateOptionsMenu can start it later; needRefreshAction decides whether the
     * refresh item stays in the menu.
     */
    private boolean startProgressWhenReady, needRefreshAction;

    private BlinkTimer blinkTimer;
    private boolean blinkState = false;

    private SeekBar seekBar;

    private TextView currentTimeView, totalTimeView;

    private TextView trackTitleView;

    private ImageButton playButton, pauseButton;

    private final Handler handler = new Handler();

    /**
     * May be replaced by a manager result or by the service's own instance after binding, so code
     * compares playlists with isSamePlaylist instead of by reference.
     */
    private Playlist playlist;
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; it is played once the service
     * and playlist are both ready, then reset to -1 so it does not replay.
     */
    private int autoPlayTrack = -1;

    // Refreshes the seek bar once a second while the track is playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Each run reschedules itself one second later only while the service reports playing,
            // so pausing or stopping ends the chain until updateFromService posts it again. A
            // position of -1 means the service has none, and the label then shows 0:00.
            if (audioService != null) {
                if (seekBar != null) {
                    final int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };


    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1577832043_604f8a8cb1_ac08472472_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Sets up the controls, restores saved fields, picks how the playlist is obtained, creates
     * both service connections and the blink timer, then tints the controls. Binding itself waits
     * for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean showTrackInfo = false;
        Intent intent;
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1577832043_604f8a8cb1_ac08472472_activity_title);
        // The controls layout is inflated from a stub. NO_ID leaves the inflated root with the id
        // from its own layout, which onToolbarSwatchReady then looks up as R.id.music_controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are cached in fields because setPlayPauseVisible toggles them
        // on every state change.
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
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameIndex == -1) {
            appNameIndex = AppIdentity.getAppNameIndex(this);
        }
        // A non-null saved pendingItem means the loading dialog was open, so showTrackInfo is set
        // and the playlist load below passes an age of 0 instead of the manager's cache age.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last title back at once, before the service reconnects and
            // updateFromService can refresh it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        intent = getIntent();
        // Only read on a fresh launch; after recreation the extra would still be on the intent and
        // would start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        resumePending = false;
        // When the manager is idle, an expandable playlist is requested from it and the result
        // arrives as a broadcast. A fixed playlist is built here from the track arrays with the
        // saved shuffle and repeat modes and shown right away. The class name serves as the
        // playlist id.
        if (!Audioplayer_1577832043_604f8a8cb1_ac08472472_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1577832043_604f8a8cb1_ac08472472_track_types,
                    R.array.Audioplayer_1577832043_604f8a8cb1_ac08472472_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: nothing shown or restored gives CACHE_MAX_AGE_MILLISECS; a restored
                // details dialog gives 0L.
                long maxAgeMillis = (!showingTrackInfo && !showTrackInfo) ?
                        Audioplayer_1577832043_604f8a8cb1_ac08472472_PlaylistManager
                                .CACHE_MAX_AGE_MILLISECS : 0L;
                startPlaylistLoad(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audioplayer_1577832043_604f8a8cb1_ac08472472/playlist_10";
                playlistExpander = playlistExpander.addTracks(this,
                        R.array.Audioplayer_1577832043_604f8a8cb1_ac08472472_track_files,
                        R.array.Audioplayer_1577832043_604f8a8cb1_ac08472472_track_titles,
                        R.array.Audioplayer_1577832043_604f8a8cb1_ac08472472_track_descriptions,
                        R.array.Audioplayer_1577832043_604f8a8cb1_ac08472472_track_types);
                playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistExpander.shuffleMode = currentPlaylistMode();
                playlistExpander.repeatMode = currentRepeatMode();
                playlistExpander.id = getClass().getName();
                playlist = playlistExpander.build();
                refreshPlaylist();
            }
        } else {
            // The manager is already loading or expanding, so no new request is sent; the flags
            // are only worked out on a fresh launch because a saved state already holds them. The
            // spinner is shown only while it is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1577832043_604f8a8cb1_ac08472472_track_types,
                        R.array.Audioplayer_1577832043_604f8a8cb1_ac08472472_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audioplayer_1577832043_604f8a8cb1_ac08472472_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // On connect, the UI is refreshed and the elapsed time blinks if this playlist is paused.
        // A service with no playlist receives ours. A service holding the same playlist gives us
        // its instance, so both sides share one object. A pending autoplay, or else a pending
        // resume, then starts.
        playerConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                serviceBound = true;
                updateFromService();
                if (audioService != null && isPlayingThisPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                    } else {
                        // After this, setShuffleMode sees the local and service playlists as the
                        // same instance and shuffles only once.
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            final PlaylistAdapter adapter =
                                    (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    // autoPlayTrack takes priority over resumePending, and both are cleared so a
                    // reconnect does not start playback again.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        resumePending = false;
                    } else if (resumePending) {
                        playTrack(0);
                        resumePending = false;
                    }
                }
                updateShuffleIndicator(currentPlaylistMode());
                updateRepeatIndicator(currentRepeatMode());
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                serviceBound = false;
            }
        };
        // Once the cache service is up, it is pointed at the shared cache file and the
        // per-activity file name is merged into it. Then CacheSyncTask reconciles cache records
        // with the playlist in the background and redraws rows if anything changed.
        cacheConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                cacheBound = true;
                cacheService.setCurrent("audio_cache.dat");
                cacheService.mergeAndDelete(
                        "Audioplayer_1577832043_604f8a8cb1_ac08472472_cache.dat");
                cacheTask = new CacheSyncTask();
                cacheTask.activity = Audioplayer_1577832043_604f8a8cb1_ac08472472.this;
                cacheTask.execute();
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                // Clears the flag so the next onStart binds again.
                cacheBound = false;
                cacheHolder = null;
            }
        };
        // Volume keys adjust the music stream while this activity is in front, even when nothing
        // is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display =
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // Each tick flips the elapsed time between visible and invisible. The timer is started
        // when playback is paused, and resetBlink stops it and leaves the label visible.
        blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    if (blinkState) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkState = !blinkState;
                }
            }
        });
        applyToolbarColors(-1);
    }

    /**
     * -1 means derive the colour from the toolbar theme's primary text colour; any other value is
     * used as is. Because -1 is the marker, a requested colour whose int value is -1 is treated
     * like no colour. If the theme attribute is missing, the previous toolbarColor is kept.
     */
    private void applyToolbarColors(int customColor) {
        if (customColor == -1) {
            int toolbarTheme =
                    ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarColor = ThemeUtils.getPrimaryTextColor(
                        ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            toolbarColor = customColor;
        }
        // The accent starts equal to toolbarColor and becomes the theme's secondary text colour
        // when a toolbar theme exists, with toolbarColor passed as its fallback argument.
        accentColorValue = toolbarColor;
        int toolbarTheme =
                ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColorValue = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.getThemedContext(this, toolbarTheme), toolbarColor);
        }
        // Transport buttons and time labels use toolbarColor. The shuffle and repeat indicators
        // use the accent, which updateShuffleIndicator and updateRepeatIndicator swap for
        // toolbarColor when a mode is on.
        final ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(toolbarColor);
        }
        final TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(toolbarColor);
        }
        final ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(accentColorValue, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(accentColorValue, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(toolbarColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {
        // A swatch of -1 leaves the controls background unchanged, but the toolbar colour is still
        // applied.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.swatchColor);
            }
        }
        applyToolbarColors(toolbarColor);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private static String getEventName() {
        // Always "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        super.onStart();
        playbackType = PodcastPreferences.getPlaybackType(this);
        if (!serviceBound && !bindPending) {
            bindPending = true;
            final Intent intent = new Intent("com.ixlerel.dev5820.app63127.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.ixlerel.dev5820.app63127.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev5820.app63127.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev5820.app63127.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev5820.app63127.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev5820.app63127.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev5820.app63127.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            // The new receivers are registered with LocalBroadcastManager; onStop unregisters each
            // and nulls the field so the next onStart registers it again.
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev5820.app63127.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev5820.app63127.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ixlerel.dev5820.app63127.Audioplayer_1577832043_604f8a8cb1_ac08472472.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.ixlerel.dev5820.app63127.Audioplayer_1577832043_604f8a8cb1_ac08472472.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.ixlerel.dev5820.app63127.Audioplayer_1577832043_604f8a8cb1_ac08472472.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.ixlerel.dev5820.app63127.Audioplayer_1577832043_604f8a8cb1_ac08472472.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.ixlerel.dev5820.app63127.Audioplayer_1577832043_604f8a8cb1_ac08472472.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // While audioService is still null this disables the seek bar and shows the no-track
        // title; onServiceConnected calls it again once the service is there.
        updateFromService();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.restart();
            final PlaylistStatus status =
                    Audioplayer_1577832043_604f8a8cb1_ac08472472_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(
                        Audioplayer_1577832043_604f8a8cb1_ac08472472_PlaylistManager
                                .CACHE_MAX_AGE_MILLISECS);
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

    @Override
    public void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable &&
                !Audioplayer_1577832043_604f8a8cb1_ac08472472_PlaylistManager.isSavingOrExpanding(
                        this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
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
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // A details task still running is cancelled so its callbacks stop posting dialog changes.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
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
     * The manager receives a playlist with path, source, modes and id but no tracks, together with
     * the resource ids of the track arrays and the file name. SAVE_AFTER_EXPANDING asks it to save
     * the result. Completion arrives as PLAYLIST_EXPANDED, which stops the spinner started here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent(
                "com.ixlerel.dev5820.app63127.Audioplayer_1577832043_604f8a8cb1_ac08472472.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audioplayer_1577832043_604f8a8cb1_ac08472472_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audioplayer_1577832043_604f8a8cb1_ac08472472/playlist_10";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = currentPlaylistMode();
        playlistExpander.repeatMode = currentRepeatMode();
        playlistExpander.id = getClass().getName();
        // setLoadedPlaylist is a static hand-off, so it must happen before startService lets the
        // manager read it.
        Audioplayer_1577832043_604f8a8cb1_ac08472472_PlaylistManager.setLoadedPlaylist(playlistExpander.build());
        intent.putExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1577832043_604f8a8cb1_ac08472472_track_files);
        intent.putExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1577832043_604f8a8cb1_ac08472472_track_titles);
        intent.putExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1577832043_604f8a8cb1_ac08472472_track_descriptions);
        intent.putExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1577832043_604f8a8cb1_ac08472472_track_types);
        intent.putExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.FILENAME",
                "Audioplayer_1577832043_604f8a8cb1_ac08472472_playlist.json");
        intent.putExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and only swaps its playlist afterwards, then scrolls
     * back to the saved row. Playback starts only if the service is stopped, or paused on another
     * playlist. Example: service paused on this playlist with autoPlayTrack 3 gives no playTrack,
     * yet autoPlayTrack still drops to -1.
     */
    private void refreshPlaylist() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist,
                            R.layout.audio_list_row_audioplayer_1577832043_604f8a8cb1_ac08472472));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListIndex();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                resumePending = false;
            } else {
                // Without a pending autoplay or resume there is nothing to start.
                if (!resumePending) {
                    return;
                }
                final boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(0);
                }
                resumePending = false;
            }
        }
    }

    @Override
    public final void onItemClick(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The local selection moves first. The item is looked up through the adapter, so nothing is
     * sent before an adapter exists. The service receives this playlist, starts from offset 0 with
     * auto-resume off, and plays TRACK_INDEX. If it is not bound yet, the same intent is also used
     * to bind.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            final Intent intent =
                    new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
            intent.putExtra("com.ixlerel.dev5820.app63127.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached view makes updateFromService fetch it again and rewrite the
            // title for the new track.
            trackTitleView = null;
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateFromService();
            }
        }
    }

    /**
     * A named preferences file, separate from the per-activity getPreferences file that holds the
     * list index, so the repeat and shuffle modes are stored apart from list state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlerel.dev5820.app63127.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the local playlist and the indicator, stores it under
     * REPEAT_MODE with a synchronous commit, and shows the message if one is given.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Only SHUFFLE reorders anything; SEQUENTIAL just sets the mode field on both playlists. The
     * choice is stored under PLAYLIST_MODE and the indicator is updated.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Shuffle reorders the list and its rows at once. The service's list is only shuffled
            // again when it is a different instance, so a shared list is not shuffled twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        if (audioService != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            // The service's playlist may be a different object with the same tracks; it gets the
            // mode too, so its next advance follows it.
            if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = shuffleMode;
                if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                        (playlist != null ? !servicePlaylist.isSameInstance(
                                playlist) : true)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The saved preference wins. A missing key reads as OFF, so the playlist and service fallbacks
     * are reached only when no preferences object is returned.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode repeatMode = savedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode currentPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = savedPlaylistMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
     */
    private Playlist.RepeatMode savedRepeatMode() {
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    /**
     * Same as savedRepeatMode for PLAYLIST_MODE, with SEQUENTIAL when nothing is stored; an
     * unknown stored name throws.
     */
    private Playlist.ShuffleMode savedPlaylistMode() {
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
            return shuffleMode;
        }
        return null;
    }

    /**
     * Reads the row saved by savePlaylistState from the per-activity preferences; 0, the top, when
     * none is saved.
     */
    private void restoreListIndex() {
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when no row is fully visible, with the playlist's
     * state name and current index. Nothing is written if the layout manager does not exist yet.
     */
    private void savePlaylistState() {
        int listIndex;
        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem itemShuffle = menu.findItem(R.id.shuffle_mode);
        if (itemShuffle != null) {
            final SubMenu subShuffle = itemShuffle.getSubMenu();
            if (subShuffle != null) {
                final MenuItem subItem =
                        subShuffle.findItem(currentPlaylistMode() ==
                                Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        final MenuItem itemRepeat = menu.findItem(R.id.repeat_mode);
        if (itemRepeat != null) {
            final SubMenu subRepeat = itemRepeat.getSubMenu();
            if (subRepeat != null) {
                final MenuItem subItem;
                switch (currentRepeatMode()) {
                    case OFF:
                    default:
                        subItem = subRepeat.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        subItem = subRepeat.findItem(
                                R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        subItem =
                                subRepeat.findItem(
                                        R.id.repeat_mode_all);
                        break;
                }
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        final int id = item.getItemId();
        switch (id) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share: {
                // Text comes from the service's now-playing text, unless it equals the no-track
                // string, followed by a space and the URI for remote items. Without a service
                // track, the local current item is described instead. If nothing comes out, the
                // app name is shared inside the listening-to string.
                String listening_to = "";
                if (audioService != null && audioService.hasTrack()) {
                    final String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 && !text.equals(
                            getString(R.string.no_track))) {
                        listening_to = getString(R.string.listening_to, text);
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (listening_to.length() > 0) {
                            listening_to += " ";
                        }
                        listening_to += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        final AudioItem currentItem = playlist.getCurrentItem();
                        listening_to = describeItem(currentItem);
                    }
                }
                if (listening_to.length() == 0) {
                    listening_to = getString(R.string.listening_to,
                            AppIdentity.getAppName(this, appNameIndex));
                }
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listening_to);
                startActivity(intent);
                break;
            }
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                handled = false;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public final void onCreateContextMenu(final ContextMenu menu, final int index) {
        if (playlist == null) {
            return;
        }
        if (playlist.isValidIndex(index)) {
            final AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_ID, index, Menu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhoneCapable()) {
                menu.add(RINGTONE_ID, index, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(NOTIFICATION_SOUND_ID, index, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(ALARM_SOUND_ID, index, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(SHARE_ID, index, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int index = menuItem.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int category = menuItem.getGroupId();
        switch (category) {
            case NOTIFICATION_SOUND_ID:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(NOTIFICATION_SOUND_ID, index);
                    } else {
                        checkWriteSettingsPermission(NOTIFICATION_SOUND_ID, index);
                    }
                }
                break;
            case RINGTONE_ID:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(RINGTONE_ID, index);
                    } else {
                        checkWriteSettingsPermission(RINGTONE_ID, index);
                    }
                }
                break;
            case ALARM_SOUND_ID:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(ALARM_SOUND_ID, index);
                    } else {
                        checkWriteSettingsPermission(ALARM_SOUND_ID, index);
                    }
                }
                break;
            case TRACK_INFO_ID:
                // The selected item is stored before the dialog opens because onPrepareDialog
                // reads pendingItem to choose and start the loading task.
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        // store selection
                        pendingItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case SHARE_ID:
                if (shareEnabled) {
                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String listening_to = describeItem(item);
                            if (listening_to.length() == 0) {
                                listening_to =
                                        getString(R.string.listening_to,
                                                AppIdentity.getAppName(this, appNameIndex));
                            }
                            final Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listening_to);
                            startActivity(intent);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Only for downloadable, non-live items. A PLAY intent naming the track, playlist id
            // and manager prefix is wrapped in a PendingIntent, along with a nested PendingIntent
            // that loads the saved playlist. The cache service fires it once the download ends, or
            // the DOWNLOAD service intent carries it when the service is unbound.
            case 11: // download and play
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(index);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Fresh request codes keep this PendingIntent from matching an earlier
                        // one; with flags 0 a match would hand back the old one with its old
                        // extras.
                        final int requestId = RequestCodes.next();
                        final String name = item.title;
                        final Intent play =
                                new Intent("com.ixlerel.dev5820.app63127.audio.action.PLAY", null, this,
                                        AudioService.class);
                        play.putExtra("com.ixlerel.dev5820.app63127.extra.TRACK_INDEX", index);
                        play.putExtra("com.ixlerel.dev5820.app63127.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            play.putExtra("com.ixlerel.dev5820.app63127.extra.PLAYLIST_ID", playlist.id);
                        }
                        play.putExtra("com.ixlerel.dev5820.app63127.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1577832043_604f8a8cb1_ac08472472_PlaylistManager.getActionPrefix());
                        if (name != null && !name.isEmpty()) {
                            play.putExtra("com.ixlerel.dev5820.app63127.extra.TITLE", name);
                        }
                        final Intent load =
                                Audioplayer_1577832043_604f8a8cb1_ac08472472_PlaylistManager.createLoadIntent(
                                        this, "Audioplayer_1577832043_604f8a8cb1_ac08472472_playlist.json");
                        play.putExtra("com.ixlerel.dev5820.app63127.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), load, 0));
                        final PendingIntent pendingPlay = PendingIntent.getService(this, requestId, play, 0);
                        if (pendingPlay != null) {
                            if (cacheService != null) {
                                cacheService.enqueueDownload(item.uri, false, true, pendingPlay);
                            } else {
                                final Intent download =
                                        new Intent("com.ixlerel.dev5820.app63127.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                                download.putExtra("com.ixlerel.dev5820.app63127.extra.FROM_URI", item.uri);
                                download.putExtra("com.ixlerel.dev5820.app63127.extra.AUTOPLAY", true);
                                download.putExtra("com.ixlerel.dev5820.app63127.extra.AUTOPLAY_INTENT",
                                        pendingPlay);
                                startService(download);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Queues the download without autoplay, directly if the cache service is bound and by
            // service intent otherwise.
            case 12: // download
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(index);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(item.uri);
                        } else {
                            final Intent intent =
                                    new Intent("com.ixlerel.dev5820.app63127.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                            intent.putExtra("com.ixlerel.dev5820.app63127.extra.FROM_URI", item.uri);
                            intent.putExtra("com.ixlerel.dev5820.app63127.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; when it is unbound, the action does nothing.
            case 13:
                if (playlist != null && cacheService != null) {
                    final AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Acts only when the service is on this playlist and this row is its current track, so
            // pausing a row never affects another playlist's playback.
            case 16: // pause the current track
                if (audioService != null && playlist != null) {
                    final boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isPlayingThisPlaylist &&
                            playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        final Intent intent =
                                new Intent(audioService.getPauseAction(), null, this,
                                        audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17: // stop the current track
                if (audioService != null && playlist != null) {
                    final boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isPlayingThisPlaylist &&
                            playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        final Intent intent =
                                new Intent(audioService.getStopAction(), null, this,
                                        audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // For the current track of this playlist, the player seeks to 0 and the stored
            // progress is set to 0. For any other row, only the stored progress is reset, which
            // needs a bound cache service. Rows are redrawn only if something was reset.
            case 18: // reset the saved progress
                if (audioService != null && playlist != null) {
                    boolean removed = false;
                    final boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isPlayingThisPlaylist && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            final String filename = playlist.getItemUri(index);
                            cacheService.setProgress(filename, 0);
                        }
                        removed = true;
                    } else if (cacheService != null) {
                        final String filename = playlist.getItemUri(index);
                        cacheService.setProgress(filename, 0);
                        removed = true;
                    }

                    if (removed) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // The cached file is removed by the bound cache service, or by a DELETE service intent
            // when it is unbound.
            case 19: // delete the cached file
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(item.uri);
                        } else {
                            final Intent intent =
                                    new Intent("com.ixlerel.dev5820.app63127.AudioCache.action.DELETE",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                            intent.putExtra("com.ixlerel.dev5820.app63127.extra.FROM_URI",
                                    item.uri);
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

    /**
     * Records the pending action first, since it may resume from a dialog or a permission
     * callback. Example: RINGTONE_ID is used as request code 1, and onRequestPermissionsResult's
     * RINGTONE_ID case then uses pendingArg as the row. With permission already granted, the
     * action runs now and the pending state is cleared.
     */
    private void checkStoragePermission(int type, int arg) {
        pendingType = type;
        pendingArg = arg;
        if (ContextCompat
                .checkSelfPermission(Audioplayer_1577832043_604f8a8cb1_ac08472472.this,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    Audioplayer_1577832043_604f8a8cb1_ac08472472.this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The positive button requests the permission with pendingType as
                                // the request code; every other outcome drops the pending action.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audioplayer_1577832043_604f8a8cb1_ac08472472.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingType = -1;
                                        pendingArg = -1;
                                        break;
                                    default:
                                        pendingType = -1;
                                        pendingArg = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingArg = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(
                        Audioplayer_1577832043_604f8a8cb1_ac08472472.this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            switch (type) {
                case RINGTONE_ID:
                    setRingtone(arg, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_SOUND_ID:
                    setRingtone(arg, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_SOUND_ID:
                    setRingtone(arg, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingArg = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by which; back or an outside tap goes
     * to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int type, String aPermissions[], int grantResults[]) {
        switch (type) {
            case RINGTONE_ID:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_SOUND_ID:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_SOUND_ID:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(type, aPermissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingArg = -1;
    }

    /**
     * The positive button opens the system screen for this package, and the return lands in
     * onActivityResult under REQUEST_CODE_WRITE_SETTINGS; declining or cancelling clears the
     * pending action.
     */
    private void checkWriteSettingsPermission(int type, int arg) {
        pendingType = type;
        pendingArg = arg;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ixlerel.dev5820.app63127"));
                                Audioplayer_1577832043_604f8a8cb1_ac08472472.this.startActivityForResult(
                                        intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingArg = -1;
                                break;
                            default:
                                pendingType = -1;
                                pendingArg = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingArg = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists only from API 23, so older devices are treated as having
        // access.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
                Settings.System.canWrite(this) : true;
    }

    /**
     * May be called from a task callback, so the fields are cleared at once and all dialog work is
     * posted to the main-thread handler. With stream info, the title is the item title, a blank
     * line and the song title, and the status text lists state, listeners and bitrate on separate
     * lines. Artist, album and year are blanked for streams.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        loadTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // info is compared by reference with ShoutcastInfo.empty(), and only a
                    // different object is treated as real stream data.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String separator = System.getProperty("line.separator");
                        // Example: title "Radio" and song "Tune" give "Radio", two line
                        // separators, then "Tune"; an empty song title leaves only "Radio".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = getString((info.status != 0) ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + separator +
                                getString(
                                        R.string.metadata_current_listeners, info.currentListeners,
                                        info.uniqueListeners) + separator +
                                getString(
                                        R.string.metadata_peak_listeners, info.peakListeners) + separator +
                                getString(
                                        R.string.metadata_max_listeners, info.maxListeners) + separator +
                                getString(
                                        R.string.metadata_bitrate, info.bitrate);
                    } else {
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

    private boolean isNewBadHtml(final String theBad7Html) {
        // True when uri is non-null and differs from lastBadHtml; the loader uses it to choose
        // between fetching stream info and showing the item with empty info.
        return (theBad7Html != null && !theBad7Html.equals(lastBadHtml));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling does nothing while no task is running; the dialog is then
                        // removed by the task's own callbacks.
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView tv;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Equivalent to showingTrackInfo && trackInfoView != null; a dialog restored
                // without data stays unfilled.
                if (!(!showingTrackInfo || trackInfoView == null)) {
                    tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            tv.setText(trackInfoTitle);
                        } else {
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View label = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (label != null) {
                            label.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    label = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (label != null) {
                            label.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    label = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (label != null) {
                            label.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    label = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (label != null) {
                            label.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    label = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (label != null) {
                            label.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll happens after the new description has been
                                // laid out; scrolling earlier could be clamped to the old content
                                // height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem trackItem = pendingItem;
                if (trackItem != null) {
                    // Live streams ask for stream info only when isNewBadHtml accepts the URI;
                    // otherwise the details open at once with empty stream info.
                    if (trackItem.type.isLiveStream()) {
                        if (isNewBadHtml(trackItem.uri)) {
                            pendingItem = trackItem;
                            LoadTaskListener taskListener = new LoadTaskListener() {
                                @Override
                                public void onCancel() {
                                    loadTask = null;
                                    pendingItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onComplete(boolean success) {
                                }

                                @Override
                                public void onStreamInfo(final AudioItem item,
                                                         final ShoutcastInfo info) {
                                    // Uses the captured trackItem rather than the callback's item,
                                    // so the dialog shows the entry the user picked.
                                    showTrackInfo(trackItem, info);
                                }

                                @Override
                                public void onFileInfo(AudioItem item, String artist, String album,
                                                       String year, String description) {
                                }

                                @Override
                                public void onError(AudioItem item, String errorMessage) {
                                    loadTask = null;
                                    pendingItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            }
                                        });
                                    }
                                }

                            };
                            StreamInfoTask task = new StreamInfoTask(taskListener);
                            loadTask = task;
                            task.execute(new String[]{trackItem.uri});
                        } else {
                            showTrackInfo(trackItem, ShoutcastInfo.empty());
                        }
                    } else { // file asset or path
                        pendingItem = trackItem;
                        LoadTaskListener taskListener = new LoadTaskListener() {

                            @Override
                            public void onCancel() {
                                loadTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onComplete(boolean success) {
                            }

                            @Override
                            public void onStreamInfo(AudioItem item, ShoutcastInfo info) {
                            }

                            @Override
                            public void onFileInfo(final AudioItem item, final String artist,
                                                   final String album, final String year,
                                                   final String description) {
                                loadTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            trackInfoTitle = item.title;
                                            trackInfoAlbum = album;
                                            trackInfoArtist = artist;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onError(AudioItem item, String errorMessage) {
                                loadTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }

                        };
                        // Asset paths are relative to the playlist folder when one is set.
                        // AssetManager.openFd works only for uncompressed assets; any IOException
                        // closes the loading dialog without showing details.
                        if (trackItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(taskListener);
                            loadTask = task;
                            try {
                                String path = trackItem.uri;
                                if (playlist != null && playlist.folder != null &&
                                        !"".equals(playlist.folder)) {
                                    path = playlist.folder + "/" + path;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                loadTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            FileInfoTask task = new FileInfoTask(taskListener);
                            loadTask = task;
                            task.execute(new String[]{trackItem.uri});
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingArg != -1) {
                    checkStoragePermission(pendingType, pendingArg);
                }
            } else {
                pendingType = -1;
                pendingArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as capable; only a reported PHONE_TYPE_NONE disables
     * ringtone setting.
     */
    private boolean isPhoneCapable() {
        final TelephonyManager telephony =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null ||
                telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks run in order: storage mounted, playlist present, valid row, not a live stream, and a
     * phone-capable device for the ringtone type only. The item, playlist folder and ringtone type
     * then go to SetRingtoneService, whose results come back as local broadcasts. Each failed
     * check shows a toast.
     */
    private void setRingtone(final int position, final int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                final AudioItem item = playlist.isValidIndex(position) ?
                        playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                ringtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (isPhoneCapable() || type != RingtoneManager.TYPE_RINGTONE) {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ixlerel.dev5820.app63127.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ixlerel.dev5820.app63127.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.ixlerel.dev5820.app63127.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            ringtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used by this activity are accepted; any other value
     * throws IllegalArgumentException.
     */
    private String ringtoneTypeName(final int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private static boolean isExternalStorageMounted() {
        final String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Builds the text that goes inside the listening-to string. Example: title "Song", artist "A"
     * and album "B" give "Song (A, B)", and a remote item adds a space and its URI. Without a
     * title, the URI alone is used; without either, the format string receives an empty value.
     */
    private String describeItem(final AudioItem item) {
        String info = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                info = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    info += " (";
                    if (hasArtist) {
                        info += artist;
                        if (hasAlbum) {
                            info += ", " + album;
                        }
                        if (hasYear) {
                            info += ", " + year;
                        }
                    } else if (hasAlbum) {
                        info += album;
                        if (hasYear) {
                            info += ", " + year;
                        }
                    } else if (hasYear) {
                        info += year;
                    }
                    info += ")";
                }
                if (item.isRemote()) {
                    if (info.length() > 0) {
                        info += " ";
                    }
                    info += item.uri;
                }
            } else {
                final String filename = item.uri;
                if (filename != null && filename.length() > 0) {
                    info = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, info);
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        final int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The service takes this playlist before the play intent arrives, so TRACK_INDEX
                // refers to the right list.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                final Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.ixlerel.dev5820.app63127.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.ixlerel.dev5820.app63127.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                final Intent intent =
                        new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                final Intent intent =
                        new Intent(audioService.getPreviousAction(), null, this,
                                audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                final Intent intent =
                        new Intent(audioService.getNextAction(), null, this,
                                audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            if (currentPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            switch (currentRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * If the refresh item does not exist yet, only the request is recorded; onCreateOptionsMenu
     * starts the spinner once it does.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears any recorded request, so a menu created later shows no spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks up the seek bar again on every call because onStop drops it. Controls are live only
     * while the service plays this playlist. Max is the duration in milliseconds, and the title is
     * rewritten only when its view was dropped or the current title is missing or no-track. A
     * playing track restarts the once-a-second updater.
     */
    private void updateFromService() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // Leaves a title set by a broadcast, such as an error message, in place unless
                    // it is missing or the no-track text.
                    if (trackTitleView == null ||
                            (statusText == null || statusText.equals(
                                    getString(R.string.no_track)))) {
                        final String trackTitle = audioService.getNowPlayingText();
                        setTrackTitle(trackTitle);
                    }
                    final int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    final int totalTimeMillis = audioService.getDuration();
                    if (totalTimeMillis != -1) {
                        setTotalTime(TimeFormatter.format(totalTimeMillis));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // User drags update the label every time but seek the service only while it still
                // plays this playlist.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                setPlayPauseVisible(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers an expand.
     */
    private void startPlaylistLoad(final long maxAgeMillis) {
        final Intent intent = new Intent(
                "com.ixlerel.dev5820.app63127.Audioplayer_1577832043_604f8a8cb1_ac08472472.PlaylistManager.action.LOAD",
                null, this, Audioplayer_1577832043_604f8a8cb1_ac08472472_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.FILENAME",
                "Audioplayer_1577832043_604f8a8cb1_ac08472472_playlist.json");
        intent.putExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The manager reads the playlist through the static setLoadedPlaylist, so it is set before
     * startService.
     */
    private void savePlaylist() {
        final Intent intent = new Intent(
                "com.ixlerel.dev5820.app63127.Audioplayer_1577832043_604f8a8cb1_ac08472472.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1577832043_604f8a8cb1_ac08472472_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.FILENAME",
                "Audioplayer_1577832043_604f8a8cb1_ac08472472_playlist.json");
        Audioplayer_1577832043_604f8a8cb1_ac08472472_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    // Hands the given playlist to the service, keeping the service's current track selected.
    private void applyLoadedPlaylist(final Playlist loaded) {
        // Gives up when the service plays a playlist that differs from the current local one and
        // from loaded. When the service's list differs from the local one, its current index is
        // kept if its item still matches the playing item; otherwise loaded is searched by item,
        // then by URI. The playback state is then copied. Without a service playlist, loaded is
        // simply handed over.
        if (audioService != null && loaded != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loaded)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        final AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = loaded.indexOf(current);
                            if (index == -1) {
                                index = loaded.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                loaded.state = audioService.getState();
            }
            audioService.setPlaylist(loaded);
            audioService.startPosition = 0;
        }
    }

    private void setPlayPauseVisible(final boolean visible) {
        // Pause shows only when asked and the service is on this playlist; play shows otherwise.
        final boolean isPlaying = visible && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Off resets the plain icon with the accent tint; on keeps the current icon and uses
     * toolbarColor, so the colour carries the mode.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(accentColorValue, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicatorShuffle.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(accentColorValue, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK has its own icon. ALL_TRACKS shares the OFF icon and differs only by ending with
     * the toolbarColor tint instead of the accent.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            switch (repeatMode) {
                case OFF:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(accentColorValue, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    indicatorRepeat.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    indicatorRepeat.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(accentColorValue, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast is reused, so quick taps replace the text on screen instead of queuing separate
     * toasts.
     */
    private void showToast(final String message) {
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
     * Looks up each label lazily and caches it; a missing view makes the call do nothing.
     */
    private void setTotalTime(final String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(final String text) {
        // statusText is stored before the view check, so the text is kept even when no view exists
        // yet.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Stops the pause blink and leaves the elapsed time visible; it does nothing until the label
     * has been looked up.
     */
    private void resetBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Compares each playlist row's cache record with the files on disk and with what the player is
     * doing, and returns a Boolean telling whether rows need redrawing. It reads the activity's
     * fields from the background thread; onPostExecute redraws only when the task was not
     * cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audioplayer_1577832043_604f8a8cb1_ac08472472 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            final boolean notify = (Boolean) result;
            if (!isCancelled() && notify) {
                if (activity.recyclerView != null) {
                    final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean notify = false;

            // Both services are read once at the start; the loops stop early when onStop cancels
            // the task.
            final AudioCacheService cacheService = activity.cacheService;
            final AudioService audioService = activity.audioService;
            if (activity.playlist != null && cacheService != null) {
                final boolean cacheEnabled = CachePrefs.isCacheEnabled();
                final boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if (audioService != null) {
                    final boolean playingThisPlaylist =
                            activity.playlist.isSamePlaylist(audioService.getPlaylist());
                    // Rows match the playing item only when the service is on this playlist;
                    // otherwise each row is compared with AudioItem.empty().
                    AudioItem currentItem = playingThisPlaylist ?
                            audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String itemFilename = item.uri;
                            boolean currentThisItem = item.matches(currentItem);
                            if (cacheService.isTracked(itemFilename)) {
                                final CacheItem cacheItem =
                                        cacheService.getCacheItem(itemFilename);
                                // A pinned record stays pinned only if caching is enabled and its
                                // file exists at the service's path; otherwise it is unpinned.
                                if (cacheItem.pinned) {
                                    boolean processed = false;
                                    if (cacheEnabled) {
                                        processed = cacheService != null &&
                                                cacheItem.file != null &&
                                                cacheItem.file.length() > 0 &&
                                                (new File(cacheService.getFilePath(
                                                        cacheItem.file))).exists();
                                    }
                                    if (!processed) {
                                        cacheService.setPinned(itemFilename, false);
                                        notify = true;
                                    }
                                } else {
                                    // A downloaded, unpinned record is pinned if its file exists
                                    // and reset to NONE if it does not; either way rows redraw.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean processed = false;
                                        if (cacheEnabled) {
                                            processed = cacheService != null &&
                                                    cacheItem.file != null &&
                                                    cacheItem.file.length() > 0 &&
                                                    (new File(cacheService.getFilePath(
                                                            cacheItem.file)).exists());
                                        }
                                        if (processed) {
                                            cacheService.setPinned(itemFilename, true);
                                        } else {
                                            cacheService.setStatus(itemFilename,
                                                    CacheItem.CacheState.NONE);
                                        }
                                        notify = true;
                                    }
                                }
                                // Uses the record fetched before the updates above, so a status
                                // set earlier in this iteration is not seen here.
                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads start only with auto-download on and for
                                // downloadable, non-live items. Rows marked PLAYING or STREAMING
                                // that are not the current track become STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    if (!playingThisPlaylist || !currentThisItem) {
                                        cacheService.setStatus(itemFilename,
                                                CacheItem.CacheState.STOPPED);
                                        notify = true;
                                    }
                                }
                            }
                            // The current track's record follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged when stopped.
                            if (playingThisPlaylist && currentThisItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(itemFilename,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setStatus(itemFilename,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    notify = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(itemFilename,
                                            CacheItem.CacheState.PAUSED);
                                    notify = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only pin records are checked; continue skips the redraw
                    // flag when a record needs no change.
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String itemFilename = item.uri;
                            if (cacheService.isTracked(itemFilename)) {
                                final CacheItem cacheItem =
                                        cacheService.getCacheItem(itemFilename);
                                if (cacheItem.pinned) {
                                    boolean validatedPinned = false;
                                    if (cacheEnabled) {
                                        validatedPinned = cacheService != null &&
                                                cacheItem.file != null &&
                                                cacheItem.file.length() > 0 &&
                                                (new File(cacheService.getFilePath(
                                                        cacheItem.file)).exists());
                                    }
                                    if (validatedPinned) {
                                        continue;
                                    }
                                    cacheService.setPinned(itemFilename, false);
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean validatedPinned = false;
                                        if (cacheEnabled) {
                                            validatedPinned = cacheService != null &&
                                                    cacheItem.file != null &&
                                                    cacheItem.file.length() > 0 &&
                                                    (new File(cacheService.getFilePath(
                                                            cacheItem.file)).exists());
                                        }
                                        if (validatedPinned) {
                                            cacheService.setPinned(itemFilename, true);
                                        } else {
                                            cacheService.setStatus(itemFilename,
                                                    CacheItem.CacheState.NONE);
                                        }
                                    } else {
                                        continue;
                                    }
                                }
                                notify = true;
                            }
                        }
                    }
                }
            }
            return notify;
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.ixlerel.dev5820.app63127.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.ixlerel.dev5820.app63127.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev5820.app63127.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState name, since valueOf throws for anything
                // else. Preparing shows the new title with the pause button, Stopped clears the
                // title unless it shows no-track, Playing refreshes everything, and Paused starts
                // the blink.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            final String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        setPlayPauseVisible(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayPauseVisible(false);
                        resetBlink();
                        final String title = statusText;
                        if (!(title == null || title.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateFromService();
                        setPlayPauseVisible(true);
                        resetBlink();
                        break;
                    case Paused:
                        setPlayPauseVisible(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the adapter can mark the current
                // track.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev5820.app63127.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are ignored until updateFromService has found the seek bar.
                if (seekBar != null) {
                    final int progress = intent.getIntExtra(
                            "com.ixlerel.dev5820.app63127.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
            } else if ("com.ixlerel.dev5820.app63127.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra(
                        "com.ixlerel.dev5820.app63127.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no-track string. After a stop the text is blanked
                // instead, unless the title already shows no-track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            text = "";   // clear these out on stop
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.ixlerel.dev5820.app63127.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra(
                        "com.ixlerel.dev5820.app63127.extra.ERROR_MESSAGE");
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
            final String action = intent.getAction();
            if (!"com.ixlerel.dev5820.app63127.SetRingtoneService.RINGTONE_SET".equals(action)) {
                if ("com.ixlerel.dev5820.app63127.SetRingtoneService.ERROR".equals(action)) {
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // For LOADED and EXPANDED, whether the service is on this playlist is decided before
            // the swap, when it has none or holds the same list as the old local one. The saved
            // modes are reapplied to the new playlist and the UI is refreshed. A loaded playlist
            // is also saved.
            final String action = intent.getAction();
            if ("com.ixlerel.dev5820.app63127.Audioplayer_1577832043_604f8a8cb1_ac08472472.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                final boolean playingThisPlaylist =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSamePlaylist(
                                                playlist));
                final Playlist.RepeatMode repeatMode = currentRepeatMode();
                final Playlist.ShuffleMode shuffleMode = currentPlaylistMode();
                final Playlist loaded =
                        Audioplayer_1577832043_604f8a8cb1_ac08472472_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;  // the newly loaded playlist
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyLoadedPlaylist(playlist);
                    refreshPlaylist();
                    updateShuffleIndicator(
                            currentPlaylistMode());
                    updateRepeatIndicator(currentRepeatMode());
                    savePlaylist();
                    // When the service was on the old list, it now holds the new one and starts
                    // from offset 0.
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateFromService();
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.ixlerel.dev5820.app63127.Audioplayer_1577832043_604f8a8cb1_ac08472472.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Nothing saved could be loaded, so the tracks are built again by expanding.
                expandPlaylist();
            } else if ("com.ixlerel.dev5820.app63127.Audioplayer_1577832043_604f8a8cb1_ac08472472.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                final boolean playingThisPlaylist =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSamePlaylist(
                                                playlist));

                final Playlist.RepeatMode repeatMode = currentRepeatMode();
                final Playlist.ShuffleMode shuffleMode = currentPlaylistMode();
                final Playlist expanded =
                        Audioplayer_1577832043_604f8a8cb1_ac08472472_PlaylistManager.getLoadedPlaylist();
                if (expanded != null) {
                    playlist = expanded;  // the newly expanded playlist
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyLoadedPlaylist(playlist);
                    refreshPlaylist();
                    updateShuffleIndicator(
                            currentPlaylistMode());
                    updateRepeatIndicator(currentRepeatMode());
                    // No save here, since the expand request already asked the manager to save
                    // afterwards.
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if (!"com.ixlerel.dev5820.app63127.Audioplayer_1577832043_604f8a8cb1_ac08472472.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.ixlerel.dev5820.app63127.Audioplayer_1577832043_604f8a8cb1_ac08472472.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // Only ERROR broadcasts reach this branch. The STATUS extra names a
                // PlaylistStatus, and only an expand error stops the spinner.
                final String statusValue =
                        intent.getStringExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
