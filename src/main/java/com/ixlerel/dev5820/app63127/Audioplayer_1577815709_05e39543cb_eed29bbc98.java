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
 * Listens to the transport buttons through onClick, and to PlaylistAdapter rows through
 * onTrackClick and onCreateTrackContextMenu, so one instance handles every user action on the
 * screen.
 */
public class Audioplayer_1577815709_05e39543cb_eed29bbc98 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Keys for the instance-state Bundle, written in onSaveInstanceState and read back in onCreate
     * so the track info dialog, the status line and the refresh spinner survive recreation.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATUS_TEXT = "StatusText";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Keys in the activity's getPreferences file, written by saveListIndex, except PLAYLIST_MODE
     * and REPEAT_MODE, which live in the file opened by getPrefs and hold the name() of the mode
     * enum.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";

    /**
     * One file name is used for every PlaylistManager exchange (load, expand-then-save, save) and
     * for the reload intent attached to a download-and-play request, so all of them read and write
     * the same saved playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audioplayer_1577815709_05e39543cb_eed29bbc98_playlist.json";
    /**
     * 86,400,000 ms is 24 hours; this age limit is passed with each LOAD request, except that
     * onCreate passes 0 when a track info dialog was showing or being fetched before recreation.
     */
    private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to continue
     * the sound-setting flow.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private static boolean sDefaultEnabled = true;
    /**
     * Static, so one checker serves every instance of the activity; isParentReachable asks it
     * about the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private int swatchColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; it is saved in
     * the Bundle and compared with the no_track string to decide whether new text may overwrite
     * it.
     */
    String statusText;
    /**
     * Set when the player connection comes up and cleared only in onDestroy, so it can still hold
     * a reference after onStop unbinds; serviceBound tells whether a binding is currently live.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Written by cacheConnection; when cacheService is null the cache actions fall back to
     * start-service intents to AudioCacheService.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background reconciliation of cache states; cancelled and dropped in onStop.
     */
    protected CacheSyncTask cacheTask;
    /**
     * Root of the track info dialog, inflated once in onCreateDialog(2); onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll offset.
     */
    View trackInfoView;
    /**
     * Vertical scroll of the track info text, reset to 0 for a new item and restored after layout
     * in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the track info dialog, produced by fillTrackInfo and carried through the
     * Bundle so the dialog can be refilled after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose information is being fetched: set before showDialog(3), read by
     * onPrepareDialog(3), cleared when results arrive or the fetch fails or is cancelled, and
     * saved as a Parcelable in the Bundle.
     */
    AudioItem pendingItem;
    /**
     * The running info task, non-null only while a fetch is in flight; the progress dialog's
     * cancel listener uses it to stop the fetch.
     */
    TrackInfoTask loadTask;
    /**
     * A stream whose URI equals this value is not queried and gets empty info; the value is
     * carried through the Bundle across recreation.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from the PlaylistManager; it gates the save in onStop, the
     * reload in onRestart and the refresh menu action.
     */
    private boolean playlistExpandable;
    /**
     * When true, the service connection or setupAdapter starts track 0 once, then clears it;
     * onCreate resets it to false.
     */
    private boolean resumePending;
    /**
     * Set while the framework retains a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, non-null only after onCreateOptionsMenu kept it; startRefresh and
     * stopRefresh swap its action view for a progress layout.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before the menu existed, so onCreateOptionsMenu can replay
     * it; cleared once the spinner is shown or stopped.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; it is true for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is showing; its OK and cancel handlers clear it, and
     * onPrepareDialog(2) fills views only when it is set.
     */
    boolean trackInfoShowing;
    /**
     * The activity's list; onServiceConnected may swap in the service's instance when both are the
     * same playlist, and the PlaylistManager receiver swaps in the loaded or expanded list.
     */
    private Playlist playlist;
    private AudioHost cacheHolder;
    /**
     * Views looked up lazily and cached; onStop nulls seekBar and trackTitleView so they are
     * looked up again, and a null seekBar stops progressUpdater from rescheduling itself.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means not yet resolved; onCreate resolves it once through AppIdentity, and the share
     * fallbacks use it to fetch the app name.
     */
    int appNameIndex = -1;

    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and track position waiting on a permission;
     * both are -1 when nothing is pending and are reset together after every outcome.
     */
    private int pendingRequestCode = -1;
    private int pendingArg = -1;

    // User's PlaybackType
    private PlaybackType playbackType = PlaybackType.STREAM;

    /**
     * One Toast reused by showToast, so each shuffle or repeat message updates the same toast's
     * text.
     */
    private Toast toast = null;

    /**
     * Colors for the control bar; applyColors replaces them, but toolbarColor keeps this starting
     * value when no color is passed and no toolbar theme attribute resolves.
     */
    private int toolbarColor = -536870913;
    private int accentColor = -536870913;

    /**
     * serviceBound is true between onServiceConnected and an unbind or disconnect; bindPending
     * keeps onStart and playTrack from calling bindService again while a bind is requested; onStop
     * resets both when it unbinds.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;

    /**
     * These flags gate the context menu's ringtone, notification, alarm and share entries and the
     * toolbar share action.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Visibility the blink runnable applies on its next tick; it flips on every tick.
     */
    private boolean blinkState = false;

    /**
     * Created when the activity is constructed, so its looper is the main thread's; task callbacks
     * post dialog work through it.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read in onCreate; -1 if no display was found.
     */
    private int rotation = -1;
    /**
     * Track index taken from the "AutoPlayTrack" extra on first creation, -1 meaning none;
     * whichever of the connection callback or setupAdapter plays it first resets it to -1.
     */
    private int autoPlayTrack = -1;

    // Service connection objects
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs on each connection. It refreshes the controls, starts the pause blink if the
        // service is paused on this playlist, reconciles playlists, then performs a pending
        // auto-play or resume, and finally redraws the shuffle and repeat indicators.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is expected to be a ServiceBinder; the checks below allow for
            // serviceRef.get() returning null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Done before the playlist reconciliation so the seek bar, times and title reflect
            // what the service is already doing.
            refreshPlaybackUi();

            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused) {
                startPauseBlink();
            }

            // Reconciliation needs both objects; with no local playlist yet, the PlaylistManager
            // receiver hands the list over later through synchronizeList.
            if (playlist != null && audioService != null) {
                // Grab whatever this service is playing
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service holding a non-empty list keeps it; the activity adopts that same
                // instance only when isSame matches, so both then share one current index and
                // state. If the service plays a different playlist, nothing here changes it.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSame(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setResumeOnLoad(false);

                        // The adapter must point at the adopted instance, otherwise rows would
                        // show the old object's current index.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no list or an empty one, so it receives this activity's
                    // list, starting from position 0 without resuming on load.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumeOnLoad(false);
                }

                // Did the user click a track?
                if (autoPlayTrack >= 0) {
                    // An explicit auto-play track wins over a resume; both are consumed here so a
                    // later reconnection does not replay them.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    resumePending = false;
                } else if (resumePending) {
                    playTrack(0);
                    resumePending = false;
                }
            }

            // Runs even when playlist is null, falling back to saved or service modes through
            // getShuffleMode and getRepeatMode.
            updateIndicators();
        }

        // Only the bound flag changes; audioService and bindPending keep their values.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; on connect it selects "audio_cache.dat" as the current
     * cache and passes this activity's own cache file name to mergeAndDelete.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrent("audio_cache.dat");
            cacheService.mergeAndDelete("Audioplayer_1577815709_05e39543cb_eed29bbc98_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHolder = null;
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible; BlinkTimer sets the
     * pace, startPauseBlink starts it and stopBlink stops it and leaves the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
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

    /**
     * Updates the seek bar and elapsed time from the service, then re-posts itself 1000 ms later
     * while the service is playing; it stops once playback stops, or once onStop nulls seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // -1 means the service has no position; the bar is then given -1, which
                    // SeekBar clamps to its minimum, and the label shows 0:00.
                    int nowPlayingProgress = audioService.getCurrentPosition();
                    if (nowPlayingProgress != -1) {
                        seekBar.setProgress(nowPlayingProgress);
                        setCurrentTime(TimeFormatter.format(nowPlayingProgress));
                    } else {
                        seekBar.setProgress(nowPlayingProgress);
                        setCurrentTime("0:00");
                    }
                    // Re-posting happens only while playing, so a pause ends the loop and
                    // refreshPlaybackUi starts it again when needed.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    // AndromoActivity

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static checker whether the "material" parent can be reached from this
        // activity.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1577815709_05e39543cb_eed29bbc98_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls and list, restores dialog and status state from the Bundle, then picks
     * the playlist source: a live collection handled by the PlaylistManager, an expandable one
     * loaded from file, or a fixed list built straight from resource arrays.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Kept because every receiver registration in onStart and unregistration in onStop goes
        // through this one manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1577815709_05e39543cb_eed29bbc98_activity_title);

        // The control bar arrives as a ViewStub that is swapped for the music_controls layout; if
        // inflation yields nothing the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated root's own id instead of giving it the stub's inflated id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The buttons may already be cached; each found control gets this activity as its click
        // listener.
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

        ImageButton bt = (ImageButton) findViewById(R.id.prev);
        if (bt != null) {
            bt.setOnClickListener(this);
        }

        bt = (ImageButton) findViewById(R.id.next);
        if (bt != null) {
            bt.setOnClickListener(this);
        }

        bt = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (bt != null) {
            bt.setOnClickListener(this);
        }

        bt = (ImageButton) findViewById(R.id.indicator_repeat);
        if (bt != null) {
            bt.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler: it is used without a null check here and in
        // several later methods.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once per instance.
        if (appNameIndex == -1) {
            appNameIndex = AppIdentity.getAppNameIndex(this);
        }

        // Combines the saved showing flag with a pending fetch; it only chooses the playlist max
        // age below. Example: SHOWING false with a saved GETTING_TRACK_INFO item makes it true,
        // and loadPlaylist then gets 0.
        boolean showingTrackInfo;
        if (icicle != null) {
            showingTrackInfo = icicle.getBoolean(SHOWING_TRACK_INFO);
            trackInfoShowing = showingTrackInfo;
            lastBadHtml = icicle.getString(LAST_BAD_7_HTML);
            pendingItem = icicle.getParcelable(GETTING_TRACK_INFO);
            // A fetch that was interrupted by recreation counts as showing info.
            if (pendingItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = icicle.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = icicle.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = icicle.getString(TRACK_INFO_ARTIST);
            trackInfoYear = icicle.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = icicle.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = icicle.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = icicle.getInt(TRACK_INFO_SCROLL_Y, 0);

            // Restores the title line through setTrackTitle so statusText and the view agree
            // again.
            statusText = icicle.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // These three flags restore the spinner request, the refresh action and expandability;
            // the live branch below keeps this restored expandability value.
            startProgressWhenReady = icicle.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = icicle.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = icicle.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            showingTrackInfo = false;
        }

        final Intent intent = getIntent();

        // Read only on first creation, so recreation after rotation does not play the auto-play
        // track again.
        if (intent != null && icicle == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Nothing is set to resume at creation; resumePending only leads to playback if later code
        // sets it.
        resumePending = false;

        // Live collection?
        if (!Audioplayer_1577815709_05e39543cb_eed29bbc98_PlaylistManager.isLive(this)) {
            // No, expandable?
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1577815709_05e39543cb_eed29bbc98_track_types,
                    R.array.Audioplayer_1577815709_05e39543cb_eed29bbc98_track_files);
            // An expandable playlist stays null here until the PlaylistManager broadcasts
            // PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers an expansion.
            if (playlistExpandable) {
                needRefreshAction = true;
                // Not live, but expandable from file
                loadPlaylist(!trackInfoShowing && !showingTrackInfo ? PLAYLIST_MAX_AGE_MILLIS : 0L);
            } else {
                // No, not live, not expandable from file
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The fixed list gets the same id that expandPlaylist uses, so both ways of
                // building it describe the same playlist to isSame.
                expander.id = "Audioplayer_1577815709_05e39543cb_eed29bbc98/playlist_2";
                // The four resource arrays give each track's file, title, description and type,
                // paired by index.
                Playlist.PlaylistExpander withTracks = expander.addTracks(this,
                        R.array.Audioplayer_1577815709_05e39543cb_eed29bbc98_track_files,
                        R.array.Audioplayer_1577815709_05e39543cb_eed29bbc98_track_titles,
                        R.array.Audioplayer_1577815709_05e39543cb_eed29bbc98_track_descriptions,
                        R.array.Audioplayer_1577815709_05e39543cb_eed29bbc98_track_types);
                // Modes come from the saved preferences first, so a new list starts in the user's
                // last shuffle and repeat setting.
                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                withTracks.shuffleMode = getShuffleMode();
                withTracks.repeatMode = getRepeatMode();
                withTracks.ownerClassName = getClass().getName();
                // The fixed list is ready at once, so the adapter is set up now instead of waiting
                // for a broadcast.
                playlist = withTracks.build();
                setupAdapter();
            }
        } else {
            // Yes, live, hence always expandable
            if (icicle == null) {
                // Both flags get the same value, and only on first creation; after recreation the
                // Bundle's values stand.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1577815709_05e39543cb_eed29bbc98_track_types,
                        R.array.Audioplayer_1577815709_05e39543cb_eed29bbc98_track_files);
            }
            // An expansion already running, for example one started before rotation, shows the
            // spinner; startRefresh only records the request if the menu is not built yet.
            if (Audioplayer_1577815709_05e39543cb_eed29bbc98_PlaylistManager.isExpanding(this)) {
                startRefresh();
            }
        }

        // Hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the content ad into contentAdLayout; onDelayedAdLoad repeats the same call.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Display rotation at creation time is recorded in the rotation field.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyColors to take its colors from the toolbar theme.
        applyColors(-1);
    }

    /**
     * With color -1, toolbarColor becomes the toolbar theme's primary text color; otherwise the
     * given color is used. accentColor becomes the theme's secondary text color derived from
     * toolbarColor, or simply toolbarColor when no theme resolves.
     */
    private void applyColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                toolbarColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainTheme(this, themeId));
            }
        } else {
            toolbarColor = color;
        }
        // Preset so the accent equals the main color when no toolbar theme attribute resolves.
        accentColor = toolbarColor;
        {
            int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, themeId), toolbarColor);
            }
        }

        // Play, pause, previous, next, title and both time labels take toolbarColor; only the
        // shuffle and repeat indicators take accentColor.
        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(toolbarColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(toolbarColor);
        }
        img = (ImageView) findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        // The mode indicators use the accent color
        img = (ImageView) findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(toolbarColor);
        }
    }

    /**
     * swatchColor -1 means no swatch, so the control bar background is left as is; the controls
     * are recolored with the title color either way.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(this.swatchColor);
            }
        }
        applyColors(titleColor);
    }

    /**
     * Lowercases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Reads the playback type, binds the player service unless bound or a bind is pending,
     * registers the three local receivers, then refreshes the controls; onStop undoes the binding
     * and registrations.
     */
    @Override
    public void onStart() {
        super.onStart();

        playbackType = PodcastPreferences.getPlaybackType(this);

        // bindPending blocks a second bindService between this call and the connection callback.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            // The START action with player type 0 is the bind intent; BIND_AUTO_CREATE creates the
            // service if it is not running.
            Intent intent = new Intent("com.ixlerel.dev5820.app63127.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlerel.dev5820.app63127.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        // Player broadcasts: state, now-playing text, position, track change and error, all
        // handled by AudioServiceReceiver.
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

        // Outcome broadcasts from SetRingtoneService after setAsSound starts it.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev5820.app63127.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev5820.app63127.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // PlaylistManager outcomes: loaded, not loaded, saved, expanded and error.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev5820.app63127.Audioplayer_1577815709_05e39543cb_eed29bbc98.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev5820.app63127.Audioplayer_1577815709_05e39543cb_eed29bbc98.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev5820.app63127.Audioplayer_1577815709_05e39543cb_eed29bbc98.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev5820.app63127.Audioplayer_1577815709_05e39543cb_eed29bbc98.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev5820.app63127.Audioplayer_1577815709_05e39543cb_eed29bbc98.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes from whatever audioService is held, even before the new binding connects.
        refreshPlaybackUi();
    }

    /**
     * Receivers were unregistered in onStop, so a manager result could have been missed; the
     * manager's status is queried instead. EXPANDED runs the expansion again, SAVED reloads the
     * file with the 24-hour age limit, and other statuses leave things as they are.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onRestart();
            PlaylistStatus status = Audioplayer_1577815709_05e39543cb_eed29bbc98_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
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
     * Records the list's scroll position and playlist state before the activity leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListIndex();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves an expandable playlist, cancels the cache task, unbinds, unregisters all receivers and
     * clears cached views and the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Skipped while the manager is busy with this playlist, so its work is not raced by a save
        // of the activity's copy.
        if (playlistExpandable && !Audioplayer_1577815709_05e39543cb_eed29bbc98_PlaylistManager.isBusy(this)) {
            // Save this expanded playlist to a file
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // bindPending is reset only here, together with the unbind.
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

        // Forces fresh lookups on the next start; a null seekBar also ends the progressUpdater
        // loop.
        trackTitleView = null;
        seekBar = null;

        stopRefresh();
    }

    @Override
    public void onDestroy() {
        // A running info task is cancelled before the activity goes away, and its pending item and
        // the service reference are dropped.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Marks that the framework is retaining an instance; the superclass supplies the object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // Save our state
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the dialog, fetch and status state under the keys onCreate reads back.
        super.onSaveInstanceState(outState);
        // Present only while a fetch is in progress.
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, trackInfoShowing);
        // The scroll offset is read from the live view only while the dialog is up; otherwise the
        // key is absent and onCreate falls back to 0.
        if (trackInfoShowing && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Hands the manager a playlist built without tracks but carrying the id, source, modes and
     * owner class, then starts EXPAND with the resource array ids and file name. The result
     * arrives as PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING, both of which stop the
     * spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlerel.dev5820.app63127.Audioplayer_1577815709_05e39543cb_eed29bbc98.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audioplayer_1577815709_05e39543cb_eed29bbc98_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audioplayer_1577815709_05e39543cb_eed29bbc98/playlist_2";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        // Stored through the manager's static setter before the service is started, so it is in
        // place when EXPAND is handled.
        Audioplayer_1577815709_05e39543cb_eed29bbc98_PlaylistManager.setPlaylist(playlistExpander.build());

        intent.putExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1577815709_05e39543cb_eed29bbc98_track_files);
        intent.putExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1577815709_05e39543cb_eed29bbc98_track_titles);
        intent.putExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1577815709_05e39543cb_eed29bbc98_track_descriptions);
        intent.putExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1577815709_05e39543cb_eed29bbc98_track_types);
        intent.putExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Asks the manager to save the expanded list to PLAYLIST_FILENAME once it is built.
        intent.putExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefresh();
    }

    /**
     * Creates the adapter or gives the existing one the current playlist, restores the scroll
     * position, then performs a pending auto-play or resume if the service is known.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created only once; later calls swap its playlist instead.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1577815709_05e39543cb_eed29bbc98));
        } else {
            PlaylistAdapter theAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (theAdapter != null) {
                theAdapter.setPlaylist(playlist);
            }
        }
        restoreListIndex();
        // With no service yet, autoPlayTrack is kept for onServiceConnected to play.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
                // && binds tighter than ||, so this plays when the service is stopped, or when it
                // is paused on a different playlist. Example: paused on this same playlist means
                // no play call, yet autoPlayTrack is still cleared below.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Returns without clearing resumePending when there is nothing to resume.
                if (!resumePending) {
                    return;
                }
                // Same rule as the auto-play case, but always from track 0.
                boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            resumePending = false;
        }
    }

    // PlaylistAdapter.ItemClickListener
    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as a row without an adapter position, are ignored.
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves this playlist's current index, then, if the adapter has an item there and the service
     * is known, gives the service this playlist and sends it the play action for that index.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            // The index moves even when nothing can be played, so the rows still show the chosen
            // track.
            playlist.setCurrentIndex(position);
        }
        // The adapter is expected to exist; recyclerView.getAdapter() is cast without an
        // instanceof check.
        final PlaylistAdapter theAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem currentTrack = null;
        if (theAdapter != null) {
            currentTrack = (AudioItem) theAdapter.getItem(position);
        }
        // No service means no playback; the index change above still stands.
        if (currentTrack != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumeOnLoad(false);

            // startService keeps the service running on its own, not only while bound.
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.ixlerel.dev5820.app63127.extra.TRACK_INDEX", position);
            startService(intent);
            // A null title view makes refreshPlaybackUi replace the title with the service's
            // now-playing text.
            trackTitleView = null;
            // When not bound, the same intent is used to bind; the connection callback then
            // refreshes the controls.
            if (!serviceBound) {
                // Bind; once the service connects the UI is refreshed
                bindPending = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * A private file holding the shuffle and repeat modes, separate from getPreferences, which
     * holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlerel.dev5820.app63127.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the local playlist, redraws the indicator and stores the
     * mode name; the menu passes a null message so no toast appears, while the indicator button
     * passes one.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                // commit writes synchronously, so the stored mode is in place before any later
                // read.
                prefsEditor.putString(REPEAT_MODE, mode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the local playlist and shuffles it when switching to SHUFFLE, then sets the
     * same mode on the service's list, redraws the indicator, stores the mode and shows an
     * optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        } else {
            serviceList = null;
        }
        // The service's list gets the mode even when it belongs to another playlist.
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            // Re-shuffle the service's playlist unless it matches this one
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !serviceList.isEquivalent(playlist) : true)) {
                // When isEquivalent reports that the service list matches the local one, no second
                // shuffle is done; with no local playlist the service list is always reshuffled.
                serviceList.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PLAYLIST_MODE, mode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Saved preference first, then the local playlist, then the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        // getSavedRepeatMode returns null only when no preferences object exists; otherwise an
        // unset key yields OFF, so the saved value decides in practice.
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

    /**
     * Same order as getRepeatMode, ending at SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        // Enum.valueOf throws IllegalArgumentException if the stored text matches no constant
        // name.
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the first completely visible item recorded by saveListIndex, 0 if none was saved.
     */
    private void restoreListIndex() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int visible = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(visible);
            }
        }
    }

    /**
     * Stores the first completely visible row plus the playlist's state name and current index in
     * the activity's own preferences, with commit.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            int visible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, for example an empty list, is stored as 0 so restoreListIndex gets a
            // valid row.
            if (visible == RecyclerView.NO_POSITION) {
                visible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt(LIST_INDEX, visible);
                    if (playlist != null) {
                        // Skipped when there is no playlist; the list index is still written.
                        prefsEditor.putString(PLAYER_STATE, playlist.state.name());
                        prefsEditor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    // MENU

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the options menu, shows share as an action with its icon or removes it, and
        // keeps or removes the refresh item depending on needRefreshAction.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            final MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenu != null) {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is captured here so startRefresh can put a progress view into it later.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // Replays a spinner requested before the menu existed, for example by onCreate while
            // the manager was expanding.
            if (startProgressWhenReady) {
                startRefresh();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass variant receives the inflater and a false flag; its return value is used
        // as is.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the current shuffle mode
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        // Checks the radio entry matching the current modes every time the menu opens; any shuffle
        // mode other than SEQUENTIAL checks shuffle_mode_on.
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int selectedId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem selected = submenu.findItem(selectedId);
                if (selected != null) {
                    selected.setChecked(true);
                }
            }
        }
        // Check the current repeat mode
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // OFF and any unmatched mode check repeat_mode_off.
                int selectedId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem selected = submenu.findItem(selectedId);
                if (selected != null) {
                    selected.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Menu actions; anything left unhandled goes to the superclass, including both shuffle
     * entries, which do not set handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh: {
                handled = true;
                // The scroll position is stored before the list is rebuilt by the expansion.
                saveListIndex();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // The repeat entries only act when a playlist exists.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            // Builds share text from the service when it has a prepared track, otherwise from the
            // local playlist's current item, and falls back to the app name.
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String listeningTo = audioService.getNowPlayingText();
                    // Empty text or the no_track placeholder is not shared. Example: now-playing
                    // "Song A" with remote URI u gives the listening_to text for "Song A", a
                    // space, then u.
                    if (listeningTo != null && listeningTo.length() > 0 && !listeningTo.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, listeningTo);
                    }
                    final AudioItem interrupting = audioService.getCurrentItem();
                    if (interrupting != null && interrupting.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += interrupting.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used only when the service has no prepared track and the local playlist has
                    // a current index.
                    shareText = buildListeningText(playlist.getCurrentItem());
                }
                // Last fallback: the listening_to text with the app name.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppIdentity.getAppName(this, appNameIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Stopping needs a known service but is marked handled either way.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service is known and plays the playlist that isSame reports as this one.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
    }

    // Context Menu

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Positions outside the playlist get no menu entries. Each entry's item id is the track
        // position and its group id names the action, so onContextItemSelected can recover both.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The info entry needs an item; without one the header shows the generic title.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone needs both the flag and a telephony-capable device.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position; -1 marks an entry not built by
        // onCreateTrackContextMenu.
        int pos = item.getItemId();
        if (pos == -1) {
            return super.onContextItemSelected(item);
        }

        // Group ids 1 to 4 and 6 come from onCreateTrackContextMenu; the remaining cases cover
        // cache and playback actions for the same position scheme.
        int groupId = item.getGroupId();
        switch (groupId) {
            // Track info
            case 6: {
                // Stashes the item and shows the progress dialog; onPrepareDialog(3) starts the
                // actual fetch.
                if (playlist != null) {
                    final AudioItem trackItem = playlist.getItem(pos);
                    if (trackItem != null) {
                        pendingItem = trackItem;
                        showDialog(3);
                    }
                }
                break;
            }

            // Ringtone
            case 1:
                // Sound setting takes two steps: write-settings access first, then storage
                // permission. requestWriteSettings records type and position so onActivityResult
                // can continue with requestStoragePermission.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, pos);
                    } else {
                        requestWriteSettings(1, pos);
                    }
                }
                break;

            // Notification
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, pos);
                    } else {
                        requestWriteSettings(2, pos);
                    }
                }
                break;

            // Alarm
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, pos);
                    } else {
                        requestWriteSettings(3, pos);
                    }
                }
                break;

            // Share
            case 4: {
                // Builds a plain-text share for the chosen track or shows an error toast; the
                // chooser is started only when an intent was built.
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem currentTrack = playlist.getItem(pos);
                        if (currentTrack != null) {
                            String shareText = buildListeningText(currentTrack);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppIdentity.getAppName(this, appNameIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }

            // Start or resume a download, playing it once it is available
            case 11: {
                // Download and play: a PLAY intent for the service is wrapped in a PendingIntent
                // and handed to the cache download, to be fired once the file is available. Only
                // cacheable, non-live tracks qualify.
                if (playlist != null) {
                    AudioItem currentTrack = playlist.getItem(pos);
                    if (currentTrack != null && currentTrack.isCacheable() && !currentTrack.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from RequestCodes.next(),
                        // so a new request does not reuse an earlier PendingIntent.
                        int startRequest = RequestCodes.next();
                        final Playlist p = playlist;
                        final String title = currentTrack.title;
                        Intent playIntent = new Intent("com.ixlerel.dev5820.app63127.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.ixlerel.dev5820.app63127.extra.TRACK_INDEX", pos);
                        playIntent.putExtra("com.ixlerel.dev5820.app63127.extra.PLAYER_TYPE", 0);
                        if (p != null) {
                            playIntent.putExtra("com.ixlerel.dev5820.app63127.extra.PLAYLIST_ID", p.id);
                        }
                        // The prefix and the reload PendingIntent let the service get at this
                        // playlist even if the activity is gone when the download finishes.
                        playIntent.putExtra("com.ixlerel.dev5820.app63127.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1577815709_05e39543cb_eed29bbc98_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.ixlerel.dev5820.app63127.extra.TITLE", title);
                        }
                        // Reload request for the saved playlist file, wrapped as a PendingIntent
                        // and sent along with the play intent.
                        Intent loadIntent = Audioplayer_1577815709_05e39543cb_eed29bbc98_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.ixlerel.dev5820.app63127.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent startPending = PendingIntent.getService(this, startRequest, playIntent, 0);
                        if (startPending != null) {
                            // A bound cache service takes the request directly; otherwise the same
                            // request goes out as a DOWNLOAD intent with AUTOPLAY true.
                            if (cacheService != null) {
                                cacheService.enqueueDownload(currentTrack.uri, false, true, startPending);
                            } else {
                                Intent downloadIntent = new Intent("com.ixlerel.dev5820.app63127.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlerel.dev5820.app63127.extra.FROM_URI", currentTrack.uri);
                                downloadIntent.putExtra("com.ixlerel.dev5820.app63127.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ixlerel.dev5820.app63127.extra.AUTOPLAY_INTENT", startPending);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Download without playing
            case 12: {
                // Download only: same eligibility as above, with AUTOPLAY false in the fallback
                // intent.
                if (playlist != null) {
                    AudioItem currentTrack = playlist.getItem(pos);
                    if (currentTrack != null && currentTrack.isCacheable() && !currentTrack.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(currentTrack.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.ixlerel.dev5820.app63127.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ixlerel.dev5820.app63127.extra.FROM_URI", currentTrack.uri);
                            downloadIntent.putExtra("com.ixlerel.dev5820.app63127.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }

            case 13: {
                // Removing a cache entry has no intent fallback and needs the bound cache service.
                if (playlist != null && cacheService != null) {
                    AudioItem currentTrack = playlist.getItem(pos);
                    if (currentTrack != null) {
                        cacheService.removeItem(currentTrack.uri);
                    }
                }
                break;
            }

            // Both groups play the chosen position.
            case 14:
                playTrack(pos);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 15:
                playTrack(pos);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16: {
                // Pause and stop act only when the service is on this playlist and the position is
                // its current track.
                if (audioService != null && playlist != null
                        && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                    audioService.startPosition = 0;
                    audioService.setResumeOnLoad(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }

            case 17: {
                if (audioService != null && playlist != null
                        && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                    audioService.startPosition = 0;
                    audioService.setResumeOnLoad(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }

            // Rewind this track to the beginning
            case 18: {
                // Rewind: the current track is seeked to 0 in the service and its stored cache
                // position reset; any other track only has its cache position reset, which needs
                // the cache service.
                if (audioService != null && playlist != null) {
                    boolean refreshAdapter = false;
                    // Only the service's current track of this same playlist can be seeked.
                    if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                        audioService.startPosition = 0;
                        audioService.setResumeOnLoad(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPosition(playlist.getItemUri(pos), 0);
                        }
                        refreshAdapter = true;
                    } else if (cacheService != null) {
                        cacheService.setPosition(playlist.getItemUri(pos), 0);
                        refreshAdapter = true;
                    }
                    if (refreshAdapter) {
                        final RecyclerView.Adapter theAdapter = recyclerView.getAdapter();
                        if (theAdapter != null) {
                            theAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Delete the cached copy
            case 19: {
                // Deletes the cached file, directly or through a DELETE intent when the cache
                // service is not bound.
                if (playlist != null) {
                    final AudioItem trackItem = playlist.getItem(pos);
                    if (trackItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(trackItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.ixlerel.dev5820.app63127.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ixlerel.dev5820.app63127.extra.FROM_URI", trackItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }
        // Every known group reports handled, even when its guards skipped the action.
        return true;
    }

    /**
     * Records the pending type and position, then requests storage permission if it is missing,
     * with an explanation dialog first when the system advises one. When already granted, it sets
     * the sound right away and clears the pending state.
     */
    private void requestStoragePermission(int type, int pos) {
        this.pendingRequestCode = type;
        pendingArg = pos;
        // While a request is outstanding the pending fields stay set; onRequestPermissionsResult
        // reads pendingArg.
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // OK asks for the permission and Cancel or dismissal clears the pending state.
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode still equals type here, so the result arrives
                                // under codes 1, 2 or 3.
                                ActivityCompat.requestPermissions(Audioplayer_1577815709_05e39543cb_eed29bbc98.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingArg = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingArg = -1;
                    }
                });
                return;
            }
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            // Returns without clearing the pending fields, which the permission result needs.
            return;
        }
        // Permission has already been granted
        switch (type) {
            // Types map to the RingtoneManager constants setAsSound expects.
            case 1:  // Ringtone
                setAsSound(pos, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:  // Notification
                setAsSound(pos, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:  // Alarm
                setAsSound(pos, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared only after the sound has been set on this immediate path.
        pendingRequestCode = -1;
        pendingArg = -1;
    }

    /**
     * One click listener serves both buttons and tells them apart by which; the cancel listener
     * covers back and outside taps.
     */
    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        // Built with the support AlertDialog.Builder.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Request codes 1 to 3 are the sound types requested in requestStoragePermission, and the
     * stored pendingArg supplies the track position.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:  // Ringtone
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Applied only when the first result is a grant; a cancelled request delivers
                    // empty arrays.
                    setAsSound(pendingArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:  // Notification
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:  // Alarm
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // Other codes go to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Pending state is cleared after every result, whatever the code.
        pendingRequestCode = -1;
        pendingArg = -1;
    }

    /**
     * Records the pending type and position, then asks through a dialog whether to open the system
     * write-settings screen.
     */
    private void requestWriteSettings(int type, int pos) {
        pendingRequestCode = type;
        pendingArg = pos;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the write-settings page for this package; the result
                                // returns to onActivityResult under REQUEST_WRITE_SETTINGS.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ixlerel.dev5820.app63127"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingArg = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingArg = -1;
                    }
                });
    }

    /**
     * From API 23 on, system settings access is a separate user grant checked through
     * Settings.System.canWrite; below that it is treated as granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else
            return true;
    }

    /**
     * Called when an info task finishes. The fetch state is cleared at once so another fetch can
     * start, then the UI work is posted to the main thread: remove the progress dialog, fill the
     * texts, reset scroll, mark showing and show dialog 2.
     */
    private void showTrackInfo(final AudioItem trackItem, final ShoutcastInfo shoutcastInfo) {
        // Allow another task
        loadTask = null;
        // Cleared together with loadTask so a saved state does not restart a finished fetch.
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the managed progress dialog, so the next showDialog(3)
                    // builds it anew.
                    removeDialog(3);
                    fillTrackInfo(trackItem, shoutcastInfo);
                    // A new item opens at the top of its description.
                    trackInfoScrollY = 0;

                    trackInfoShowing = true;
                    showDialog(2);

                    isNewBadHtml(trackItem.uri);
                }
            });
        }
    }

    /**
     * Builds the dialog texts. Shoutcast info other than ShoutcastInfo.empty() adds the current
     * song to the title and a five-line block of status, listeners, peak, maximum and bitrate;
     * otherwise only the track title is used. Artist, album and year are always blank, so their
     * sections stay hidden.
     */
    private void fillTrackInfo(AudioItem trackItem, ShoutcastInfo shoutcastInfo) {
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            String songTitle = shoutcastInfo.getSongTitle();
            if (songTitle.length() > 0) {
                // Example: item title "Radio X" and song "Tune" give "Radio X", a blank line, then
                // "Tune", using the platform line separator.
                trackInfoTitle = trackItem.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle();
            } else {
                trackInfoTitle = trackItem.title;
            }
            // Status 0 reads as offline and any other value as online.
            trackInfoShoutcast = getString(shoutcastInfo.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) + lineSeparator
                    + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + lineSeparator
                    + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + lineSeparator
                    + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + lineSeparator
                    + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
        } else {
            trackInfoTitle = trackItem.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description comes from the item and may be null; onPrepareDialog hides that section
        // for null or empty text.
        trackInfoDescription = trackItem.description;
    }

    /**
     * True for a non-null URL that differs from lastBadHtml; with lastBadHtml null, every non-null
     * URL counts as new. Example: "u1" against "u1" gives false.
     */
    private boolean isNewBadHtml(String url) {
        boolean isNewUrl = url != null && !url.equals(lastBadHtml);
        return isNewUrl;
    }

    /**
     * Without a TelephonyManager the device counts as having telephony; otherwise any phone type
     * other than NONE does.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Id 2 is the track info dialog and id 3 the fetch progress dialog; other ids go to the
     * superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:  // Audio track information dialog
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog2, int which) {
                                // OK and cancel both mark the dialog as closed, so recreation does
                                // not reopen it.
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog2) {
                                trackInfoShowing = false;
                            }
                        })
                        .create();
                break;
            case 3: {  // Fetching track information
                // Indeterminate because the task reports no progress.
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling stops a running fetch and discards the dialog; with no task running,
                // the cancel does nothing more.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog2) {
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For id 2, fills the info views from the stored texts; for id 3, starts the fetch that
     * matches the pending item's kind.
     */
    @Override
    protected void onPrepareDialog(int id,
            Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:  // Audio track information dialog
                // Only filled while marked showing, so a closed dialog is not refreshed.
                if (trackInfoShowing && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // An empty or null title falls back to track_has_no_title.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            tv.setText(trackInfoTitle);
                        } else {
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    // Each of the artist, album, year, shoutcast and description sections shows
                    // its heading, divider and text only when its text is non-empty, and hides all
                    // three otherwise.
                    View text = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (text != null) {
                            text.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    text = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (text != null) {
                            text.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    text = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (text != null) {
                            text.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    text = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (text != null) {
                            text.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    text = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (text != null) {
                            text.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text has been laid
                            // out; the offset is 0 for a newly fetched item and the saved value
                            // after recreation.
                            final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollview != null) {
                                scrollview.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollview.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (text != null) {
                            text.setVisibility(View.GONE);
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
            case 3:  // Fetching track information
                // Copied to a final local so the task callbacks refer to this exact item.
                final AudioItem trackItem = pendingItem;
                if (trackItem != null) {
                    // Live streams are queried as Shoutcast streams; everything else is read as an
                    // asset or a file.
                    if (trackItem.type.isLiveStream()) {
                        // Only query a stream that has not failed before
                        if (isNewBadHtml(trackItem.uri)) {
                            // Kept set while the task runs, so onSaveInstanceState can store it.
                            pendingItem = trackItem;
                            OnPostExecute streamListener = new OnPostExecute() {
                                @Override
                                public void processResult(ShoutcastInfo result) {
                                    showTrackInfo(trackItem, result);
                                }
                            };
                            // The task is kept in loadTask so the progress dialog's cancel can
                            // stop it.
                            StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                            loadTask = streamTask;
                            streamTask.execute(new String[]{trackItem.uri});
                            break;
                        }
                        // A stream whose URI equals lastBadHtml gets empty info without a query.
                        showTrackInfo(trackItem, ShoutcastInfo.empty());
                        break;
                    }
                    // A file
                    pendingItem = trackItem;
                    // Files and assets share one callback that shows the result for this item.
                    OnPostExecute op = new OnPostExecute() {
                        @Override
                        public void processResult(ShoutcastInfo result) {
                            showTrackInfo(trackItem, result);
                        }
                    };
                    if (trackItem.isAsset()) {
                        // It's in the assets folder
                        AssetInfoTask assetTask = new AssetInfoTask(op);
                        // Assets are opened here on the calling thread, and the task receives the
                        // file descriptor.
                        loadTask = assetTask;
                        try {
                            String fileName = trackItem.uri;
                            String playlistFolder = playlist != null ? playlist.folder : null;
                            // Example: folder "tracks" and uri "a.mp3" give "tracks/a.mp3"; a null
                            // or empty folder gives "a.mp3".
                            String assetPath = playlistFolder != null && !"".equals(playlistFolder) ? playlistFolder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            // A missing asset clears the fetch state and removes the progress
                            // dialog, so no info dialog follows.
                            e.printStackTrace();
                            loadTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                        break;
                    }
                    // Anything that is not an asset is read by path or URI in a FileInfoTask.
                    FileInfoTask fileTask = new FileInfoTask(op);
                    loadTask = fileTask;
                    fileTask.execute(new String[]{trackItem.uri});
                    break;
                }
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed after this call returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    /**
     * Resumes the sound-setting flow when the user comes back from the write-settings screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Continues only when both pending values survived; a cleared pair means the
                // request was abandoned.
                if (pendingRequestCode != -1 && pendingArg != -1) {
                    requestStoragePermission(pendingRequestCode, pendingArg);
                }
            } else {
                // Access still denied: the pending request is dropped.
                pendingRequestCode = -1;
                pendingArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Setting a sound requires external storage in the mounted state.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Maps a RingtoneManager type to its label; other values throw IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * Checks in order: external storage, playlist, a valid index with an item, not a live stream,
     * and telephony when the type is ringtone. Then it starts SetRingtoneService with the item,
     * the playlist folder and the type; each failed check shows its own toast.
     */
    private void setAsSound(int i, int type) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(i)) {
                    item = playlist.getItem(i);
                }
                if (item != null) {
                    // Live streams cannot become sounds, and the toast names the requested type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Without telephony only the notification and alarm types proceed.
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            // The service needs the playlist folder along with the item to locate
                            // the file.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.ixlerel.dev5820.app63127.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.ixlerel.dev5820.app63127.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.ixlerel.dev5820.app63127.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds "title (album, artist, year)" from the parts present, adds a remote track's URI after
     * a space, and wraps the result in listening_to. Example: title T, no album, artist A, year Y,
     * remote URI u gives "T (A, Y) u".
     */
    private String buildListeningText(AudioItem item) {
        String shareText = "";
        if (item != null) {
            String trackName = item.title;
            if (trackName != null && trackName.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // The parentheses appear only when at least one of album, artist or year is
                // present.
                if (haveAlbum || haveArtist || haveYear) {
                    trackName = trackName + " (";
                    // Album, artist and year keep this order, each joined to the previous part by
                    // ", ".
                    if (haveAlbum) {
                        trackName = trackName + album;
                        if (haveArtist) {
                            trackName = trackName + ", " + artist;
                        }
                        if (haveYear) {
                            trackName = trackName + ", " + year;
                        }
                    } else if (haveArtist) {
                        trackName = trackName + artist;
                        if (haveYear) {
                            trackName = trackName + ", " + year;
                        }
                    } else if (haveYear) {
                        trackName = trackName + year;
                    }
                    trackName = trackName + ")";
                }
                // Only remote items have their URI appended; local ones share the title alone.
                if (item.isRemote()) {
                    shareText = trackName;
                    if (shareText.length() > 0) {
                        shareText = shareText + " ";
                    }
                    shareText = shareText + item.uri;
                } else {
                    shareText = trackName;
                }
            } else {
                // Without a title the URI alone is used, and without that the argument is empty.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    shareText = item.uri;
                }
            }
        }
        // The result is always passed through listening_to, even when no track text was built.
        return getString(R.string.listening_to, shareText);
    }

    // View.OnClickListener

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id; unknown ids are ignored.
        if (v == null) {
            return;
        }
        switch (v.getId()) {
            // Play hands the service this playlist and asks it to play the playlist's current
            // index, or 0 when there is no playlist.
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audioplayer_1577815709_05e39543cb_eed29bbc98.this,
                            audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.ixlerel.dev5820.app63127.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.ixlerel.dev5820.app63127.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audioplayer_1577815709_05e39543cb_eed29bbc98.this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audioplayer_1577815709_05e39543cb_eed29bbc98.this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            // When the service is on this playlist, the service moves to the previous track;
            // otherwise only the local current index moves and the rows are redrawn, without
            // starting playback.
            case R.id.prev:
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Audioplayer_1577815709_05e39543cb_eed29bbc98.this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter theAdapter = recyclerView.getAdapter();
                        if (theAdapter != null) {
                            theAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }

                break;

            // Same split as previous: the service advances, or the local index advances with a
            // MANUAL reason.
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Audioplayer_1577815709_05e39543cb_eed29bbc98.this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter theAdapter = recyclerView.getAdapter();
                        if (theAdapter != null) {
                            theAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }

                break;

            // Toggles between sequential and shuffle, with a toast naming the new state.
            case R.id.indicator_shuffle: {
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
            }
            break;

            // Cycles OFF, then one track, then all tracks, then OFF again, each with its own
            // toast.
            case R.id.indicator_repeat: {
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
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
            break;

            default:
                break;
        }
    }

    /**
     * Shows the spinner in the refresh item if the menu exists; otherwise records the request for
     * onCreateOptionsMenu.
     */
    private void startRefresh() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
            return;
        }
        startProgressWhenReady = true;
    }

    /**
     * Clears the spinner and any recorded request.
     */
    private void stopRefresh() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Re-reads the seek bar. When the service plays this playlist, it enables the bar, shows
     * duration, position, title and play state, and wires up user seeking; otherwise it resets the
     * controls to the no-track state and redraws the rows. Without a seek bar in the layout
     * nothing changes.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Playback controls apply only when the service is on this playlist.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when the view was not cached, no status is set,
                    // or the status is the no_track placeholder, so a message set earlier, such as
                    // an error, stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // -1 means no position is available, which shows as 0:00.
                    int nowPlayingProgress = audioService.getCurrentPosition();
                    if (nowPlayingProgress != -1) {
                        seekBar.setProgress(nowPlayingProgress);
                        setCurrentTime(TimeFormatter.format(nowPlayingProgress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Restarts the once-per-second updater when the track is playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the old one on each refresh; fromTouch filters out
                // changes made by code, so only user drags seek.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int nowPlayingProgress, boolean fromTouch) {
                        // Drags on another playlist's track move only the label, not the playback.
                        if (fromTouch && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(nowPlayingProgress);
                            }
                            setCurrentTime(TimeFormatter.format(nowPlayingProgress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Passing isPlaying lets updatePlayPauseButtons choose between the two buttons.
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Playback is not available
            seekBar.setEnabled(false);
            // The bar is disabled so drags cannot seek while nothing of this playlist plays.
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            // Also records the no_track text in statusText, which later updates compare against.
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            // Redrawn so rows drop any playing marks.
            final RecyclerView.Adapter theAdapter = recyclerView.getAdapter();
            if (theAdapter != null) {
                theAdapter.notifyDataSetChanged();
            }
        }
    }

    // -- Playlist Load/Save

    private void loadPlaylist(long maxAge) {
        // Asks the manager to load PLAYLIST_FILENAME no older than maxAge; the answer is
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to an expansion.
        Intent intent = new Intent("com.ixlerel.dev5820.app63127.Audioplayer_1577815709_05e39543cb_eed29bbc98.PlaylistManager.action.LOAD", null, this,
                Audioplayer_1577815709_05e39543cb_eed29bbc98_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Hands the current playlist to the manager and asks it to write PLAYLIST_FILENAME;
     * PLAYLIST_SAVED follows, which the receiver leaves alone.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlerel.dev5820.app63127.Audioplayer_1577815709_05e39543cb_eed29bbc98.PlaylistManager.action.SAVE", null, this,
                Audioplayer_1577815709_05e39543cb_eed29bbc98_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Set before the SAVE intent is sent so the manager has the list when it handles the
        // action.
        Audioplayer_1577815709_05e39543cb_eed29bbc98_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * The pause button shows only while playing this playlist; otherwise play shows, so just one
     * of the two is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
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
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Sequential shows the shuffle icon in the accent color; shuffle tints it with toolbarColor to
     * mark it as active.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                // Only the tint changes; the icon stays whatever the button already shows.
                case SHUFFLE:
                    button.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Off shows the repeat icon in the accent color; one-track switches to the repeat-one icon,
     * and all-tracks keeps the repeat icon, both tinted with toolbarColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            switch (mode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    return;
                // The last setColorFilter call decides the tint, which is toolbarColor.
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
                    button.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Empty or null text shows nothing; otherwise the shared toast is created once and given the
     * new text.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Lazy lookup of the total-time label; missing views are skipped silently.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Lazy lookup of the elapsed-time label, the same view the blink timer toggles.
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Records the text even when no title view is found, so it still reaches the Bundle and later
     * comparisons.
     */
    private void setTrackTitle(String s) {
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    // Stops the blinking of the current time and leaves it visible
    private void stopBlink() {
        // Stopping also forces the label visible, so a pause blink cannot leave it hidden.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Blinks the current time while playback is paused
    private void startPauseBlink() {
        // Starts only the timer; the runnable toggles the label as it ticks.
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Puts the bar back to 0 and the label to 0:00, looking up the bar if onStop cleared it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the path the
     * service maps it to.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    // Brings the given playlist in line with what the service is playing, then hands it to the service
    private void synchronizeList(Playlist newPlaylist) {
        // The service's playlist decides. If it matches the current playlist, only its state is
        // copied. If it is the same playlist as newPlaylist, the current index is carried over
        // first. If it is unrelated, the method returns and the service keeps its list. With no
        // service list at all, newPlaylist is handed over directly.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                // Called before the matches and isSame comparisons that follow.
                Playlist.prepareSync();
                // Callers pass the playlist field itself, so this compares the service's list with
                // the incoming one.
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSame(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only when its item is still the item the
                    // service is playing.
                    int index = serviceList.getCurrentIndex();
                    // Example: the service says index 3, but the item there is not its current
                    // item; the current item is then looked up in the new list, say at 5, and 5 is
                    // used.
                    if (index == -1 || !AudioItem.same(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                // Lookup by URI is the fallback when the item itself is not found;
                                // -1 leaves the new list's index unchanged.
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied so the rows and saved state agree with the service.
                newPlaylist.state = audioService.getState();
            }
            // Reached unless the early return fired; the service then plays from the new list,
            // starting at position 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Draws both indicators from the effective modes.
     */
    private void updateIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Empty override, so the superclass's handling of the leave hint does not run here.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Receives SetRingtoneService outcomes; neither the success nor the error action changes the
     * screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Neither outcome is acted upon
            if (!"com.ixlerel.dev5820.app63127.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlerel.dev5820.app63127.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Receives the broadcasts of the PlaylistManager
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Applies PlaylistManager results: a loaded or expanded list replaces the current one and
         * is synced with the service, a missing file starts an expansion, and an expansion error
         * stops the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Decided before the playlist is replaced: a missing service counts as not playing,
            // while a service with no playlist counts as playing this one.
            boolean playingThisPlaylist = true;
            if ("com.ixlerel.dev5820.app63127.Audioplayer_1577815709_05e39543cb_eed29bbc98.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSame(playlist)) {
                    playingThisPlaylist = false;
                }
                // Captured before the swap, since getRepeatMode and getShuffleMode can fall back
                // to the current playlist's modes; the loaded list then takes the user's modes.
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audioplayer_1577815709_05e39543cb_eed29bbc98_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    // Sync first so the new list carries the service's current index and state
                    // before the adapter shows it.
                    synchronizeList(playlist);
                    setupAdapter();
                    updateIndicators();
                    // The loaded list, now with the current modes, is written back to the file.
                    savePlaylist();
                    // When true, audioService is non-null, because a null service set the flag to
                    // false above.
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    // The pause blink is restarted after the full refresh if the service sits
                    // paused on this playlist.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        startPauseBlink();
                    }
                }
                return;
            }
            // No usable saved file, so the list is rebuilt from the resource arrays.
            if ("com.ixlerel.dev5820.app63127.Audioplayer_1577815709_05e39543cb_eed29bbc98.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.ixlerel.dev5820.app63127.Audioplayer_1577815709_05e39543cb_eed29bbc98.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Sync with the completed playlist
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSame(playlist)) {
                    playingThisPlaylist = false;
                }
                // Same steps as the loaded case without saving, since expandPlaylist already asked
                // the manager to save after expanding.
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audioplayer_1577815709_05e39543cb_eed29bbc98_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    synchronizeList(playlist);
                    setupAdapter();
                    updateIndicators();
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The expansion is over, so the spinner goes.
                stopRefresh();
                return;
            }
            // Only ERROR broadcasts carrying a STATUS name are examined; PLAYLIST_SAVED and
            // anything else pass through untouched.
            if (!"com.ixlerel.dev5820.app63127.Audioplayer_1577815709_05e39543cb_eed29bbc98.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ixlerel.dev5820.app63127.Audioplayer_1577815709_05e39543cb_eed29bbc98.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String message = intent.getStringExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.STATUS");
                if (message != null) {
                    // Enum.valueOf throws IllegalArgumentException for a status name it does not
                    // know.
                    final PlaylistStatus ps = PlaylistStatus.valueOf(message);
                    switch (ps) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            // Only an expansion error changes the screen, by stopping the spinner
                            // that expandPlaylist started.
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
     * Handles no action.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Nothing to do yet
        }
    }

    // Receives the broadcasts of the AudioService
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Mirrors player broadcasts into the controls, but only while the service plays this
         * playlist; broadcasts about other playlists are dropped.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            // State changes switch the controls, and every state redraws the rows.
            if ("com.ixlerel.dev5820.app63127.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString = intent.getStringExtra("com.ixlerel.dev5820.app63127.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev5820.app63127.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.State constant.
                switch (AudioService.State.valueOf(stateString)) {
                    // Preparing shows the new title and the pause button and resets the position
                    // display.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped clears the title unless it already shows the no_track placeholder.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing runs a full refresh, which also restarts the progress updater.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    // Paused shows play and blinks the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startPauseBlink();
                        break;
                    default:
                        break;
                }
                final RecyclerView.Adapter theAdapter = recyclerView.getAdapter();
                if (theAdapter != null) {
                    theAdapter.notifyDataSetChanged();
                }
                return;
            }
            // Seeks reported by the service move the bar and label without going back to the
            // service, since a position set by code is not treated as a drag.
            if ("com.ixlerel.dev5820.app63127.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.ixlerel.dev5820.app63127.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }
                return;
            }
            // Empty or null text shows no_track. Non-empty text is blanked when the service is
            // stopped and the title is not already no_track, so a stopped player shows an empty
            // line.
            if ("com.ixlerel.dev5820.app63127.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.ixlerel.dev5820.app63127.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            // Errors replace the title with the service's message; TRACK_CHANGED is not acted on.
            if (!"com.ixlerel.dev5820.app63127.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ixlerel.dev5820.app63127.broadcast.ERROR".equals(action)) {
                final String message = intent.getStringExtra("com.ixlerel.dev5820.app63127.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the files and the playback
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, since doInBackground dereferences it at once.
         */
        Audioplayer_1577815709_05e39543cb_eed29bbc98 activity;

        /**
         * Runs on the main thread after the background pass and redraws the rows only when that
         * pass changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean rb = (Boolean) result;
            if (!isCancelled() && rb && activity.recyclerView != null) {
                final RecyclerView.Adapter theAdapter = activity.recyclerView.getAdapter();
                if (theAdapter != null) {
                    theAdapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Walks every item of the activity's playlist on a background thread, reconciling each
         * tracked cache entry's pinned flag and status with the cache settings, the files on disk
         * and what the service is playing. It returns whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentList = activity.playlist;
            boolean didSomething = false;
            if (currentList != null && activity.cacheService != null) {
                // Settings are read once per pass, so every item is judged against the same
                // values.
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean autoCache = CachePrefs.isAutoCacheEnabled();
                // With a service known, playback states are reconciled as well; without one, only
                // pins are.
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSame(activity.audioService.getPlaylist());
                    // When another playlist is playing, the empty item is used, and isPlaying is
                    // only acted on together with playingThisPlaylist.
                    AudioItem nowPlayingItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int limit = activity.playlist.size();
                    didSomething = false;
                    // The loop checks isCancelled between items, so onStop's cancel ends it early.
                    for (int i = 0; i < limit && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlaying = item.matches(nowPlayingItem);
                            // Untracked items skip the cache checks but can still receive a
                            // playback status below.
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem ci = activity.cacheService.getCacheItem(uri);
                                // A pinned entry is unpinned when caching is off or its file is
                                // missing. A downloaded, unpinned entry is pinned if its file is
                                // usable and reset to NONE otherwise.
                                if (ci.pinned) {
                                    if (!(cacheEnabled && activity.cachedFileExists(ci.fileName))) {
                                        // Make it non-pinned; let the cache delete it maybe
                                        activity.cacheService.setPinned(uri, false);
                                        didSomething = true;
                                    }
                                } else if (ci.status == CacheItem.Status.DOWNLOADED) {
                                    // Example: cache enabled and file present gives pinned; cache
                                    // disabled gives status NONE even though the file exists.
                                    if (cacheEnabled && activity.cachedFileExists(ci.fileName)) {
                                        activity.cacheService.setPinned(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                    didSomething = true;
                                }
                                // Taken from the item fetched at the start of this iteration.
                                CacheItem.Status status = ci.status;
                                // With auto-cache on, a queued, cacheable, non-live item starts
                                // downloading.
                                if (autoCache && status == CacheItem.Status.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!playingThisPlaylist || !isPlaying)) {
                                    // A playing or streaming mark on a track that is not the one
                                    // playing becomes STOPPED.
                                    activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    didSomething = true;
                                }
                            }
                            // The track now playing from this playlist is marked STREAMING or
                            // PLAYING, or PAUSED when paused; in any other player state it is left
                            // unchanged.
                            if (playingThisPlaylist && isPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                    }
                                } else {
                                    // Neither playing nor paused, so the mark is left alone and
                                    // didSomething stays as it was for this item.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                }
                                didSomething = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the pin rules run, with the same outcomes as above.
                    int limit = activity.playlist.size();
                    didSomething = false;
                    for (int i = 0; i < limit && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem ci = activity.cacheService.getCacheItem(uri);
                                // A usable pinned file needs no change, and continue skips the
                                // didSomething update.
                                if (ci.pinned) {
                                    if (cacheEnabled && activity.cachedFileExists(ci.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setPinned(uri, false);
                                } else {
                                    // Unpinned entries that are not DOWNLOADED are skipped.
                                    if (ci.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cachedFileExists(ci.fileName)) {
                                        activity.cacheService.setPinned(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                }
                                didSomething = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // true tells onPostExecute to redraw the rows.
            return didSomething;
        }

        /**
         * AsyncTask calls this instead of onPostExecute after a cancel, so a cancelled pass never
         * redraws.
         */
        @Override
        protected final void onCancelled() {
        }
    }
}
