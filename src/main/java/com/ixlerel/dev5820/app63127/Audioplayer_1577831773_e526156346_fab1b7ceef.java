/*
 * Shows a list of audio tracks with play, pause, skip, shuffle and repeat controls, and drives
 * playback through a bound AudioService. The playlist is either built from resource arrays in
 * onCreate or requested from the playlist manager service. That service's replies arrive as local
 * broadcasts, which PlaylistManagerReceiver installs into currentPlaylist and passes to the player
 * through syncPlaylist. onStart binds the player and registers three receivers, and onStop unbinds
 * them, unregisters them and saves the playlist. Player broadcasts drive the seek bar, times,
 * title and buttons, while row context menus set ringtones after permission steps, share, show
 * track info fetched by background tasks, or manage cached downloads.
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
 * Acts as the click listener for the control buttons and as the row-click and context-menu
 * listener that PlaylistAdapter calls back. Every user action on this screen therefore funnels
 * into this class, and the shared fields below are read and written only from these main-thread
 * callbacks and the receivers, apart from CacheSyncTask's background pass.
 */
public class Audioplayer_1577831773_e526156346_fab1b7ceef extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean defaultEnabled = true;

    /**
     * Background color of the control bar. It is stored only when onToolbarSwatchReady receives a
     * swatch other than -1; otherwise the bar keeps its layout color.
     */
    private int swatchColor;
    /**
     * Tint for the play, pause, previous and next buttons and for the title and time texts.
     * applyToolbarColors replaces it from the theme or from the swatch callback, and the shuffle
     * and repeat icons use it to mark an active mode.
     */
    private int toolbarColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators in their inactive state. It is derived from the
     * toolbar theme's accent, with toolbarColor passed to ThemeUtils.getAccentColor as the
     * fallback.
     */
    private int accentColor = -536870913;

    /**
     * These views are found lazily by the setter methods below. onStop nulls trackTitleView so
     * that the next refreshPlayback treats the title as not yet shown and rewrites it from the
     * service.
     */
    private TextView currentTimeView, totalTimeView, trackTitleView;
    private ImageButton playButton, pauseButton;
    private SeekBar seekBar;
    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is absent, so that it
     * can be saved in the instance state and compared with the no_track placeholder before a title
     * is overwritten.
     */
    private String statusText;

    /**
     * Cached result of AppIdentity.getAppNameIndex, looked up in onCreate only while it is still
     * -1. Both share actions use it to name the app when a track yields no text of its own.
     */
    int appNameIndex = -1;
    /**
     * configChanging is raised by onRetainCustomNonConfigurationInstance and lowered in onPause.
     * When resumePending is true, the first track is played as soon as both a bound service and a
     * playlist exist. The flag is then cleared, so this happens once.
     */
    private boolean configChanging, resumePending;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, captured in onCreateOptionsMenu only when needRefreshAction is set.
     * While it is null, startRefreshing records the request in startProgressWhenReady instead of
     * showing the spinner.
     */
    private MenuItem refreshItem;
    /**
     * Next visibility that the blink runnable applies to the current-time text. True shows the
     * text and false hides it, and each tick flips the value, so the text alternates between
     * visible and hidden.
     */
    private boolean blinkState = false;
    /**
     * Created together with the activity on the main thread. Runnables posted to it from task
     * callbacks or error paths therefore run on the UI thread, where dialogs may be shown and
     * removed.
     */
    private final Handler handler = new Handler();
    /**
     * needRefreshAction decides whether the refresh item stays in the options menu.
     * startProgressWhenReady remembers a spinner request made before that item existed, and both
     * flags are saved across recreation.
     */
    private boolean shareMenuEnabled = true, needRefreshAction, startProgressWhenReady;
    /**
     * True when Playlist.isExpandable reports that the track arrays need the playlist manager
     * service to expand them. It switches onCreate, onRestart and onStop between the inline
     * playlist and the service-driven one.
     */
    private boolean playlistExpandable;
    /**
     * Display rotation read in onCreate; it stays -1 if no display is available.
     */
    private int rotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, read only on a fresh launch, with
     * -1 meaning none. Whichever of onServiceConnected or updateList first sees both a service and
     * a playlist plays it, then resets it to -1.
     */
    private int autoPlayTrack = -1;

    // used to get track info
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched. It is set from the context menu before the progress dialog
     * opens, and cleared when results arrive or the fetch is cancelled. It is saved as a
     * parcelable so that a recreated activity knows an info request was under way.
     */
    AudioItem pendingItem;
    /**
     * Text shown in the track info dialog. fillTrackInfo writes it, and the instance state carries
     * it across recreation so a reopened dialog shows the same content.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Running info task, kept so that the progress dialog's cancel listener and onDestroy can
     * cancel it with interruption.
     */
    LoadTask loadTask;
    /**
     * Layout inflated by onCreateDialog for the info dialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * True from the moment the info dialog is shown until its OK button or a cancel clears it.
     * While it is true, the scroll offset is saved, and a recreated activity loads the playlist
     * with a zero age limit instead of one day.
     */
    boolean showingTrackInfo;
    /**
     * Path of a stream whose online info is skipped. isNewBadHtml returns false for this path, so
     * onPrepareDialog shows empty stream info instead of starting a StreamInfoTask.
     */
    volatile String lastBadHtml;

    // dialog ids
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Dialog ids shared by showDialog, removeDialog, onCreateDialog and onPrepareDialog. The
     * progress dialog starts the fetch, and the track info dialog shows its result.
     */
    private static final int DIALOG_PROGRESS_GET_TRACK_INFO = 3;

    // save variables for later, when we get permission to use them
    private int pendingRequest = -1, pendingArg = -1;

    // current playlist
    private Playlist currentPlaylist;

    /**
     * Refreshed from PodcastPreferences in every onStart, so a preference change takes effect when
     * the screen becomes visible again.
     */
    private PlaybackType playbackType = PlaybackType.STREAM;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheHolder cacheHolder;
    /**
     * Single toast reused by showToast. Quick repeated taps on shuffle or repeat therefore replace
     * the text rather than queueing one toast per tap.
     */
    private Toast toast = null;
    /**
     * All three receivers register through this manager, so only broadcasts sent inside this
     * process reach them.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * True only when the service is bound, a playlist exists, and isSamePlaylist matches it with
     * the service's list. Player broadcasts, the pause button, prev and next routing and seeking
     * are all gated on this check, so playback started by another screen does not drive these
     * controls.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Switches for the context menu actions. Each one is checked both when the menu is built and
     * when the chosen item is handled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * Shared by every instance of this activity. isParentReachable asks it whether the parent
     * registered under the key material may be navigated to.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isAllowed(this, "material");
    }


    /**
     * Candidate parent activity class names come from a string-array resource rather than from
     * code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // audio service
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Reconciles the service's playlist with this activity's as soon as the bind completes, then
     * plays any track the launch or a resume requested.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder hands over the service through a reference whose get() is called here.
            // audioService is checked before each use below, and the checks on currentPlaylist and
            // audioService gate the reconciliation.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.service.get();
            serviceBound = true;

            // Updates the seek bar, times and title from the service before the playlist is
            // reconciled, so the screen reflects whatever is already playing.
            refreshPlayback();

            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    // Returning to a paused session of this same list restarts the blinking time,
                    // which marks the pause.
                    if (audioService.getState() == AudioService.PlaybackState.Paused)
                        startBlink();
                }
            }

            if (currentPlaylist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                // A player with no tracks receives this list with autoplay off, so binding alone
                // does not start any sound.
                if (playlist == null || playlist.size() == 0) {
                    // load the playlist onto the player
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else  if (currentPlaylist.isSamePlaylist(playlist)) {
                    // sync the current playlist with that of the player
                    currentPlaylist = playlist;
                    // Having taken the player's own instance, the screen now shares its current
                    // index and state. The adapter is pointed at the same instance so that the
                    // highlighted row matches the player.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    // tell the adapter about the new playlist
                    PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(playlist);
                }

                // A track requested by the launch intent wins over resumePending. Both are cleared
                // after one playTrack, so a later reconnect does not replay the track.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    resumePending = false;
                } else if (resumePending) {
                    playTrack(0);
                    resumePending = false;
                }
            }

            // The icons are refreshed last because the reconciliation above may have replaced
            // currentPlaylist, whose modes serve as fallbacks in the mode lookups.
            refreshPlayIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag drops here. onStart binds again only when both serviceBound and
            // bindPending are false.
            serviceBound = false;
        }
    };

    // cache service
    private AudioCacheService cacheService;
    private boolean cacheBound = false;

    /**
     * Binds the cache service used by the download, delete and rewind context actions and read by
     * CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.service.get();
            cacheBound = true;
            // The shared cache file is made current before this activity's own cache file name is
            // passed to mergeAndDelete.
            cacheService.setCurrent("audio_cache.dat");
            cacheService.mergeAndDelete("Audioplayer_1577831773_e526156346_fab1b7ceef_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheHolder = null;
        }
    };

    /**
     * Looks in the preference first, then the playlist, then the service, then falls back to OFF.
     * savedRepeatMode returns null only if getPrefs returns null; otherwise an unset key already
     * yields OFF, so the later fallbacks are not reached.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode mode = savedRepeatMode();
        if (mode == null) {
            if (currentPlaylist != null)
                mode = currentPlaylist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Uses the same lookup order as currentRepeatMode, with SEQUENTIAL as both the preference
     * default and the final fallback.
     */
    private Playlist.ShuffleMode currentPlaylistMode() {
        Playlist.ShuffleMode mode = savedPlaylistMode();
        if (mode == null) {
            if (currentPlaylist != null)
                mode = currentPlaylist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Below API 23 no grant is needed. From API 23 the user must allow this app to modify system
     * settings, which the ringtone, notification and alarm actions require.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    // blinks the current time while paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // currentTimeView stays null until setCurrentTime first looks it up, so early ticks do
            // nothing.
            if (currentTimeView == null)
                return;
            if (blinkState) {
                currentTimeView.setVisibility(View.VISIBLE);
            } else {
                currentTimeView.setVisibility(View.INVISIBLE);
            }

            blinkState = !blinkState;
        }
    });
    /**
     * Moves the seek bar and current time once a second while the service plays. It reschedules
     * itself only when isPlaying is true, so a pause or stop ends the chain at the next tick
     * without an explicit removal.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int position = audioService.getPosition();
            // A position of -1 means the player has none. The bar is given -1, which ProgressBar
            // clamps to its minimum, and the time reads 0:00.
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Called by the base activity to supply this screen's layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1577831773_e526156346_fab1b7ceef_activity_title);
        // The control bar is inflated from a stub. With NO_ID, the inflated view keeps the id from
        // its own layout instead of taking the stub's. If inflation yields no view, the stub is
        // hidden.
        ViewStub stub;
        stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View view = stub.inflate();
            if (view == null)
                stub.setVisibility(View.GONE);
        }

        // The buttons are cached in fields, so updatePlayPauseButtons can toggle their visibility
        // without repeated lookups. Each listener is attached only if the layout contains that
        // button.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton;
        prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton;
        nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton randomButton;
        randomButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (randomButton != null)
            randomButton.setOnClickListener(this);

        ImageButton repeatButton;
        repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        recycler = (RecyclerView) findViewById(R.id.recycler);
        // The adapter's content changes do not resize the list view itself, which lets
        // RecyclerView skip measuring its own bounds on each change.
        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (appNameIndex == -1)
            appNameIndex = AppIdentity.getAppNameIndex(this);

        boolean restoringTrackInfo;
        // A non-null bundle means the activity is being recreated. Track info state, the status
        // text, the spinner flag, the refresh flag and expandability are restored using the same
        // keys that onSaveInstanceState writes, including the LastBad7Html spelling.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending item also counts as restoring track info, which later lowers the
            // playlist age limit to zero.
            if (pendingItem != null)
                restoringTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Showing the saved title right away keeps it on screen through a rotation, before the
            // service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        final Intent intent = getIntent();
        // Only a fresh launch reads AutoPlayTrack, so a rotation does not start the same track
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        resumePending = false;
        // If the playlist manager is not already loading or expanding, this instance starts its
        // own playlist work. Otherwise it only waits for that work's broadcast, which
        // PlaylistManagerReceiver handles once onStart registers it.
        if (!Audioplayer_1577831773_e526156346_fab1b7ceef_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1577831773_e526156346_fab1b7ceef_track_types,
                    R.array.Audioplayer_1577831773_e526156346_fab1b7ceef_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // load the playlist, accepting a saved copy up to one day old
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // build the playlist from the arrays
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.playlistPath = "Audioplayer_1577831773_e526156346_fab1b7ceef/playlist_8";
                final Playlist.PlaylistExpander trackExpander = playlistExpander.addTracks(this,
                        R.array.Audioplayer_1577831773_e526156346_fab1b7ceef_track_files,
                        R.array.Audioplayer_1577831773_e526156346_fab1b7ceef_track_titles,
                        R.array.Audioplayer_1577831773_e526156346_fab1b7ceef_track_descriptions,
                        R.array.Audioplayer_1577831773_e526156346_fab1b7ceef_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = currentPlaylistMode();
                trackExpander.repeatMode = currentRepeatMode();
                trackExpander.ownerClassName = getClass().getName();
                currentPlaylist = trackExpander.build();
                // The service may not be bound yet. In that case updateList skips autoplay, and
                // onServiceConnected performs it instead.
                updateList();
            }
        } else {
            // A fresh launch that arrives during another load still learns whether the list is
            // expandable, so the refresh item appears. A recreated instance already restored these
            // flags from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1577831773_e526156346_fab1b7ceef_track_types,
                        R.array.Audioplayer_1577831773_e526156346_fab1b7ceef_track_files);
                needRefreshAction = playlistExpandable;
            }
            // While an expansion is running, shows the spinner, or defers it until the menu
            // exists.
            if (Audioplayer_1577831773_e526156346_fab1b7ceef_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // get the display rotation
        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
                .getDefaultDisplay();
        // Only read when a default display exists; otherwise rotation keeps -1.
        if (display != null) {
            rotation = display.getRotation();
        }

        // Passing -1 asks applyToolbarColors to take the toolbar color from the theme.
        applyToolbarColors(-1);
    }

    /**
     * A color of -1 means resolving the primary color of the toolbar_theme attribute; if that
     * attribute resolves to 0, the previous toolbarColor is kept. The accent is then derived from
     * the same theme. The main buttons and texts get toolbarColor, while shuffle and repeat get
     * accentColor as their inactive tint.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            final int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getTheme(this, themeRes));
            }
        } else {
            toolbarColor = color;
        }
        accentColor = toolbarColor;
        final int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getTheme(this, themeRes), toolbarColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(toolbarColor);

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(toolbarColor);

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

        ImageView randomButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (randomButton != null)
            randomButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(toolbarColor);
    }

    /**
     * Palette callback from the base activity. A swatch other than -1 colors the control bar
     * background. toolbarColor goes through applyToolbarColors, where -1 again falls back to the
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(this.swatchColor);
        }

        applyToolbarColors(toolbarColor);
    }

    /**
     * Builds the event key by lowercasing the type name: Audio becomes audio, which gives
     * audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the player and registers the receivers each time the activity becomes visible; onStop
     * undoes both.
     */
    @Override
    public void onStart() {
        super.onStart();
        playbackType = PodcastPreferences.getPlaybackType(this);

        // bindPending prevents a second bindService call while the first is still connecting. Both
        // flags are reset in onStop after unbinding, so the next onStart binds afresh.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.ixlerel.dev5820.app63127.audio.action.START", null, this, AudioService.class);
            // PLAYER_TYPE 0 is the same value that this activity's play intents carry.
            intent.putExtra("com.ixlerel.dev5820.app63127.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null. onStop nulls the field after
        // unregistering, so registrations do not stack across start and stop cycles.
        if (audioServiceReceiver == null) {
            // Player broadcasts cover the state, now-playing text, position, track change and
            // errors. AudioServiceReceiver further ignores them unless the player holds this
            // playlist.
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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev5820.app63127.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev5820.app63127.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            // Playlist manager actions carry this activity's prefix, so results meant for other
            // player screens are not received here.
            IntentFilter filter = new IntentFilter("com.ixlerel.dev5820.app63127.Audioplayer_1577831773_e526156346_fab1b7ceef.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev5820.app63127.Audioplayer_1577831773_e526156346_fab1b7ceef.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev5820.app63127.Audioplayer_1577831773_e526156346_fab1b7ceef.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev5820.app63127.Audioplayer_1577831773_e526156346_fab1b7ceef.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev5820.app63127.Audioplayer_1577831773_e526156346_fab1b7ceef.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // On a first start this runs before the bind completes. With no service the controls show
        // the idle state, until onServiceConnected refreshes them again.
        refreshPlayback();
    }

    /**
     * After a stop, an expandable list is refreshed according to the manager's status. EXPANDED
     * triggers a new expansion, and SAVED reloads the saved copy with the same one-day limit that
     * onCreate uses. Any other status does nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();
            final PlaylistStatus status = Audioplayer_1577831773_e526156346_fab1b7ceef_PlaylistManager.getStatus(this);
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
     * Every pause stores the list scroll position and the playlist state, so a later
     * restoreListIndex can scroll back.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, then
     * releases everything onStart acquired.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audioplayer_1577831773_e526156346_fab1b7ceef_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        // The sync task reads the services and the list, so it is cancelled before they are
        // released.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // After unbinding, both flags drop so that the next onStart binds again.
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
        // Nulling these forces fresh lookups after a restart. refreshPlayback treats a null
        // trackTitleView as its signal to rewrite the title.
        trackTitleView = null;
        seekBar = null;
        // Removes the spinner and also resets startProgressWhenReady, so a later menu rebuild does
        // not restart it.
        stopRefreshing();
    }

    /**
     * Cancels a running info fetch so that its callback does not post dialog work to a destroyed
     * activity. The pending item and service reference are dropped with it.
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
     * Marks that the activity is being torn down for a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back: the pending info item, the skipped stream path,
     * the info dialog text and scroll offset, the spinner and refresh flags, expandability and the
     * title.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the info dialog is open. Otherwise no offset key is
        // written, and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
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
     * Asks the playlist manager service to expand the track arrays. A skeleton playlist carrying
     * the path, source, modes and owner is handed over through setCurrentPlaylist before the
     * intent is sent. The intent then names the four resource arrays and the JSON file, and asks
     * for a save after expanding. PlaylistManagerReceiver picks up the result from
     * PLAYLIST_EXPANDED and stops the spinner started here.
     */
    private void expandPlaylist() {
        final Intent serviceIntent = new Intent("com.ixlerel.dev5820.app63127.Audioplayer_1577831773_e526156346_fab1b7ceef.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audioplayer_1577831773_e526156346_fab1b7ceef_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistPath = "Audioplayer_1577831773_e526156346_fab1b7ceef/playlist_8";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = currentPlaylistMode();
        expander.repeatMode = currentRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audioplayer_1577831773_e526156346_fab1b7ceef_PlaylistManager.setCurrentPlaylist(expander.build());
        serviceIntent.putExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1577831773_e526156346_fab1b7ceef_track_files);
        serviceIntent.putExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1577831773_e526156346_fab1b7ceef_track_titles);
        serviceIntent.putExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1577831773_e526156346_fab1b7ceef_track_descriptions);
        serviceIntent.putExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1577831773_e526156346_fab1b7ceef_track_types);
        serviceIntent.putExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.FILENAME",
                "Audioplayer_1577831773_e526156346_fab1b7ceef_playlist.json");
        serviceIntent.putExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        startRefreshing();
    }

    // updates data in the adapter
    private void updateList() {
        if (recycler == null) {
            return;
        }
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this,
                    this, currentPlaylist, R.layout.audio_list_row_audioplayer_1577831773_e526156346_fab1b7ceef));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(currentPlaylist);
        }
        restoreListIndex();


        // Autoplay waits for both a playlist and a bound service. Whichever of updateList or
        // onServiceConnected sees both first performs it.
        if (currentPlaylist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean samePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay or resume happens only if the service is idle, or paused on a
                // different playlist; a paused session of this same list is not restarted.
                if (!audioService.isActive() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (resumePending) {
                final boolean samePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (!audioService.isActive() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // Nothing was pending, so there is no flag to clear.
                return;
            }
            // Reached after either pending branch, even when nothing was played because this list
            // was already paused in the player. The request is therefore dropped, not retried.
            resumePending = false;
        }
    }


    // listener for PlaylistAdapter
    @Override
    public final void onItemClick(int position) {
        if (position < 0)
            return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Plays a row. The index is set on this playlist, and the item is looked up through the
     * adapter. If both the item and the service exist, the whole list is loaded onto the service
     * before a play intent names the index. While audioService is null, only the index changes and
     * nothing plays.
     */
    private void playTrack(int position) {
        if (currentPlaylist != null)
            currentPlaylist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                // load the playlist onto the player
                audioService.setPlaylist(currentPlaylist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.ixlerel.dev5820.app63127.extra.TRACK_INDEX", position);
                startService(intent);
                // Dropping the cached title view makes refreshPlayback rewrite the title with the
                // new track.
                trackTitleView = null;
                // If the binding has lapsed, the same play intent is used to bind again; otherwise
                // the controls refresh at once.
                if (!serviceBound) {
                    bindPending = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    refreshPlayback();
                }
            }
        }
    }

    /**
     * Null while unregistered. onStart creates and registers them, and onStop unregisters and
     * clears them.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // saved settings, per activity
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlerel.dev5820.app63127.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the repeat mode to the service, this playlist, the icon and preferences, in that
     * order; commit writes synchronously. A null or empty message shows no toast, which is how the
     * options menu calls it.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (currentPlaylist != null)
            currentPlaylist.repeatMode = mode;
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor;
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Choosing SHUFFLE reshuffles this list. It also reshuffles the player's list, except when
     * this list exists and hasSameTracks says the player holds the same tracks. Choosing
     * SEQUENTIAL only changes the mode on both lists. The mode is then stored in preferences, as
     * setRepeatMode does.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                currentPlaylist.shuffle();
        }
        final Playlist playerList = audioService != null ? audioService.getPlaylist() : null;
        if (playerList != null) {
            playerList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (currentPlaylist != null ?
                        !playerList.hasSameTracks(currentPlaylist) : true))
                playerList.shuffle();

        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor;
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * The stored string is turned back into a mode with valueOf, which throws
     * IllegalArgumentException if it does not name a constant. An absent key yields OFF.
     */
    private Playlist.RepeatMode savedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Same as savedRepeatMode, with SEQUENTIAL as the default for an absent key.
     */
    private Playlist.ShuffleMode savedPlaylistMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the first fully visible row stored by saveListState, or to row 0 when nothing was
     * stored.
     */
    private void restoreListIndex() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    // stores the index of the first fully visible item and the playlist state
    private void saveListState() {
        if (layoutManager != null) {
            // NO_POSITION (-1) is returned when no row is fully visible, for example with an empty
            // list. It is stored as 0, so restoring scrolls to the top.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * Builds the options menu. Share is pinned to the toolbar with its icon when enabled, and the
     * refresh item is kept only when needRefreshAction is set. A spinner requested earlier through
     * startProgressWhenReady starts here because the item now exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshing();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base activity's three-argument variant finishes the menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs each time the menu opens and checks the submenu entries that match the current modes.
     * Any shuffle mode other than SEQUENTIAL checks the on entry. Any repeat mode other than
     * ONE_TRACK or ALL_TRACKS checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu submenu;
        MenuItem submenuItem;
        int id;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                id = currentPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                submenuItem = submenu.findItem(id);
                if (submenuItem != null)
                    submenuItem.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode playlistRepeatMode = currentRepeatMode();
                switch (playlistRepeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                submenuItem = submenu.findItem(id);
                if (submenuItem != null)
                    submenuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles toolbar actions. Shuffle choices are applied but reported as unhandled, so the base
     * activity also receives them. Repeat choices are handled only when a playlist exists;
     * otherwise they pass to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = true;
        switch (id) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The list position is saved before expansion, so the rebuilt list can scroll back
                // to it.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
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
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            // The share text prefers the service: listening_to with its title, unless the title is
            // empty or the no_track placeholder, followed by the item's path when it is playable.
            // Without a track, it describes this playlist's current item, and an empty result
            // falls back to the app name. Example: title T and playable path P give
            // listening_to(T), a space, then P.
            case R.id.share:
                String message = "";
                AudioItem item_temp;
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    item_temp = audioService.getCurrentItem();
                    if (item_temp != null) {
                        if (item_temp.isPlayable()) {
                            if (message.length() > 0)
                                message += " ";
                            message += item_temp.path;
                        }
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    item_temp = currentPlaylist.getCurrentItem();
                    message = describeItem(item_temp);
                }

                if (message.length() == 0)
                    message = getString(R.string.listening_to, AppIdentity.getAppName(this, appNameIndex));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        if (handled)
            return true;
        return super.onOptionsItemSelected(item);
    }

    /**
     * Cancelled in onStop so that a background sync does not outlive the screen's services.
     */
    private CacheSyncTask cacheTask;

    // context menu
    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int position) {
        if (currentPlaylist == null || !currentPlaylist.isValidIndex(position))
            return;
        AudioItem item = currentPlaylist.getItem(position);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // add custom items
        if (ringtoneEnabled && isTelephonyAvailable())
            contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        if (notificationEnabled)
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        if (alarmEnabled)
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        if (shareEnabled)
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    /**
     * Dispatches on the group id, taking the row position from the item id. An id of -1 and
     * unknown groups go to the base activity, and every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);
        int groupId = item.getGroupId();
        Intent intent;

        switch (groupId) {
            // set ringtone
            case 1:
                // Ringtone, notification and alarm take two steps. Without the write-settings
                // grant, the user is first sent to the system screen; onActivityResult then
                // continues with the storage permission, using the saved request and position.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }
                break;
            // set notification sound
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                }
                break;
            // set alarm sound
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                }
                break;
            // share
            case 4:
                if (shareEnabled) {
                    intent = null;
                    // A share with no playlist or no item shows an error toast and starts no
                    // activity.
                    if (currentPlaylist != null) {
                        AudioItem selectedItem = currentPlaylist.getItem(position);
                        if (selectedItem != null) {
                            String message = describeItem(selectedItem);
                            if (message.length() == 0)
                                message = getString(R.string.listening_to, AppIdentity.getAppName(this, appNameIndex));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }

                }
                break;
            // track info
            case 6:
                if (currentPlaylist != null) {
                    AudioItem selectedItem = currentPlaylist.getItem(position);
                    if (selectedItem != null) {
                        // The item is stored before showDialog, because onPrepareDialog reads
                        // pendingItem to start the fetch.
                        pendingItem = selectedItem;
                        showDialog(DIALOG_PROGRESS_GET_TRACK_INFO);
                    }
                }
                break;
            // download to the cache and play
            case 11:
                if (currentPlaylist != null) {
                    AudioItem selectedItem = currentPlaylist.getItem(position);
                    // Only remote, non-streaming items can be downloaded to the cache.
                    if (selectedItem != null && selectedItem.isRemote() && !selectedItem.playbackType.isStreaming()) {
                        // The play intent is wrapped in a PendingIntent that the cache side
                        // receives as the intent to fire after downloading. Fresh request codes
                        // keep it, and the nested playlist load intent, from matching an earlier
                        // pending intent. With flags 0, such a match would be returned with its
                        // old extras.
                        int cacheRequestCode = RequestCodes.next();
                        Playlist playlist = currentPlaylist;
                        String trackTitle = selectedItem.title;
                        Intent playIntent = new Intent("com.ixlerel.dev5820.app63127.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.ixlerel.dev5820.app63127.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.ixlerel.dev5820.app63127.extra.PLAYER_TYPE", 0);
                        // The play intent carries the owner class name as the playlist id, the
                        // manager's action prefix, the title when it is non-empty, and a pending
                        // load of the JSON playlist file.
                        if (playlist != null)
                            playIntent.putExtra("com.ixlerel.dev5820.app63127.extra.PLAYLIST_ID", playlist.ownerClassName);
                        playIntent.putExtra("com.ixlerel.dev5820.app63127.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1577831773_e526156346_fab1b7ceef_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty())
                            playIntent.putExtra("com.ixlerel.dev5820.app63127.extra.TITLE", trackTitle);
                        final Intent loadIntent = Audioplayer_1577831773_e526156346_fab1b7ceef_PlaylistManager.createLoadIntent(this,
                                "Audioplayer_1577831773_e526156346_fab1b7ceef_playlist.json");
                        playIntent.putExtra("com.ixlerel.dev5820.app63127.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        // play intent sent once the download completes
                        PendingIntent cachePlayIntent = PendingIntent.getService(this, cacheRequestCode, playIntent, 0);
                        if (cachePlayIntent != null) {
                            // A bound cache service is called directly. Otherwise a DOWNLOAD
                            // intent with AUTOPLAY true carries the same pending play intent and
                            // starts the service.
                            if (cacheService != null) {
                                cacheService.enqueueDownload(selectedItem.path, false, true, cachePlayIntent);
                            } else {
                                intent = new Intent("com.ixlerel.dev5820.app63127.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlerel.dev5820.app63127.extra.FROM_URI", selectedItem.path);
                                intent.putExtra("com.ixlerel.dev5820.app63127.extra.AUTOPLAY", true);
                                intent.putExtra("com.ixlerel.dev5820.app63127.extra.AUTOPLAY_INTENT", cachePlayIntent);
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
            // download to the cache
            case 12:
                if (currentPlaylist != null) {
                    AudioItem selectedItem = currentPlaylist.getItem(position);
                    if (selectedItem != null && selectedItem.isRemote() && !selectedItem.playbackType.isStreaming()) {
                        // Same split as above, without autoplay.
                        if (cacheService != null) {
                            cacheService.download(selectedItem.path);
                        } else {
                            intent = new Intent("com.ixlerel.dev5820.app63127.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlerel.dev5820.app63127.extra.FROM_URI", selectedItem.path);
                            intent.putExtra("com.ixlerel.dev5820.app63127.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // cancel caching
            case 13:
                if (currentPlaylist != null && cacheService != null) {
                    AudioItem selectedItem = currentPlaylist.getItem(position);
                    if (selectedItem != null)
                        cacheService.cancelDownload(selectedItem.path);
                }
                break;
            // play
            case 14:
                // Both play groups behave like a tap on the row.
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // pause
            case 16:
                // Pause and stop act only when this row is the current track of this list in the
                // player; otherwise nothing is sent.
                if (audioService != null && currentPlaylist != null
                        && currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentTrack(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            // stop
            case 17:
                if (audioService != null && currentPlaylist != null
                        && currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentTrack(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // rewind to the start
            case 18:
                // Rewind. For the track now in the player, it seeks to 0 and zeroes the cached
                // position. For any other row, only the cached position is zeroed, and only when
                // the cache service is bound. The list is redrawn only when something changed.
                if (audioService != null && currentPlaylist != null) {
                    boolean changed = false;
                    if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentTrack(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPosition(currentPlaylist.getPath(position), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setPosition(currentPlaylist.getPath(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // delete cached track
            case 19:
                if (currentPlaylist != null) {
                    AudioItem selectedItem = currentPlaylist.getItem(position);
                    if (selectedItem != null) {
                        // A bound cache service deletes the file directly; otherwise a DELETE
                        // intent naming the item's path starts the service.
                        if (cacheService != null) {
                            cacheService.deleteCached(selectedItem.path);
                        } else {
                            intent = new Intent("com.ixlerel.dev5820.app63127.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlerel.dev5820.app63127.extra.FROM_URI", selectedItem.path);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Saves the request code and row position first, because the permission result arrives
     * asynchronously. If storage writing is already granted, it acts at once and clears them.
     * Otherwise it either explains the request in a dialog, whose OK button requests the
     * permission with pendingRequest as the request code, or it requests directly. Codes 1, 2 and
     * 3 map to ringtone, notification and alarm.
     */
    private void requestStoragePermission(int requestCode, int arg) {
        pendingRequest = requestCode;
        pendingArg = arg;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 1:
                    setRingtone(arg, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(arg, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(arg, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequest = -1;
            pendingArg = -1;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequest doubles as the request code, so
                                        // onRequestPermissionsResult's cases match it.
                                        ActivityCompat.requestPermissions(Audioplayer_1577831773_e526156346_fab1b7ceef.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // clear pending request
                                        pendingRequest = -1;
                                        pendingArg = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequest = -1;
                                pendingArg = -1;
                            }
                        });
            } else {
                // Without a rationale, the system prompt is requested directly with the request
                // code itself.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument. Dismissing the
     * dialog goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message,
                                              DialogInterface.OnClickListener clickListener,
                                              DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 map to the ringtone types. Each acts only if the grant array is
        // non-empty and its first entry is granted. The pending values are cleared after every
        // result, including codes passed to the base class.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtone(pendingArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtone(pendingArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtone(pendingArg, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // clear pending request
        pendingRequest = -1;
        pendingArg = -1;
    }

    /**
     * Stores the pending request and shows an explanation. OK opens this package's system
     * write-settings screen with request code 50, while cancel or dismissal clears the pending
     * values.
     */
    private void requestWriteSettings(int requestCode, int arg) {
        pendingRequest = requestCode;
        pendingArg = arg;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ixlerel.dev5820.app63127"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // clear pending request
                                pendingRequest = -1;
                                pendingArg = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequest = -1;
                        pendingArg = -1;
                    }
                });
    }

    /**
     * True only when the cache service is bound, the path is non-empty, and a file exists at the
     * cache service's location for that path. CacheSyncTask calls it from its background thread.
     */
    private boolean isCachedFile(String filePath) {
        return cacheService != null
                && filePath != null && filePath.length() > 0
                && new File(cacheService.getFilePath(filePath)).exists();
    }

    /**
     * Called from a task callback or an error path. loadTask and pendingItem are cleared at once,
     * so the progress dialog's cancel listener no longer finds a task to cancel. The dialog swap
     * is posted to the main-thread handler, and removeDialog rather than dismiss makes the
     * progress dialog be created anew next time.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        loadTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS_GET_TRACK_INFO);
                    fillTrackInfo(item, shoutcastInfo);
                    // A newly shown info dialog starts scrolled to the top; only a restored dialog
                    // reuses a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.path);
                }
            });
        }
    }

    /**
     * True when the path is non-null and differs from lastBadHtml. With lastBadHtml null, any
     * non-null path counts as new, and a null path never does.
     */
    private boolean isNewBadHtml(final String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Builds the two managed dialogs. Their content is filled later in onPrepareDialog, which runs
     * each time showDialog opens them.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_PROGRESS_GET_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel acts only while a fetch is running; a finished fetch has already
                        // cleared loadTask in showTrackInfo.
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS_GET_TRACK_INFO);
                        }
                    }
                });
                break;
            case DIALOG_TRACK_INFO:
                final LayoutInflater factory = LayoutInflater.from(this);
                // Inflated anew each time the dialog is created, and kept in a field so
                // onPrepareDialog and onSaveInstanceState can reach its views.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For the progress dialog, starts the fetch that matches the pending item. For the info
     * dialog, copies the stored text into the inflated layout.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_PROGRESS_GET_TRACK_INFO:
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Streams fetch online stream info unless their path matches lastBadHtml; in
                    // that case empty info is shown at once.
                    boolean online = item.playbackType.isStreaming();
                    if (online) {
                        if (isNewBadHtml(item.path)) {
                            pendingItem = item;
                            final ShoutcastTaskCallback callback = new ShoutcastTaskCallback() {
                                @Override
                                public void onCompleted(ShoutcastInfo shoutcastInfo) {
                                    showTrackInfo(item, shoutcastInfo);
                                }
                            };
                            StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                            loadTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.path});
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        final FileInfoTask.FileInfoTaskCallback callback = new FileInfoTask.FileInfoTaskCallback() {
                            @Override
                            public void onCompleted(ShoutcastInfo shoutcastInfo) {
                                showTrackInfo(item, shoutcastInfo);
                            }
                        };

                        // Bundled assets are opened as file descriptors under the playlist folder.
                        // For example, folder music and path a.mp3 open music/a.mp3, while a null
                        // or empty folder uses the path alone. Other local items go to
                        // FileInfoTask by path.
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            loadTask = assetInfoTask;
                            try {
                                String path = item.path;
                                String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                                String assetFile = folder != null && !("".equals(folder)) ? folder + "/" + path : path;
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFile)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                loadTask = null;
                                pendingItem = null;
                                if (handler != null)
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, ShoutcastInfo.empty());
                                        }
                                    });
                            }
                        } else {
                            FileInfoTask fileInfoTask = new FileInfoTask(callback);
                            loadTask = fileInfoTask;
                            fileInfoTask.execute(new String[]{item.path});
                        }
                    }
                } else {
                    // dismiss
                    if (handler != null)
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_PROGRESS_GET_TRACK_INFO);
                            }
                        });
                }
                break;
            case DIALOG_TRACK_INFO:
                // Each section consists of a heading, a divider and the text. A section is shown
                // only when its text is non-empty and hidden with GONE otherwise, so empty
                // sections take no space. A blank title falls back to track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleTextView.setText(trackInfoTitle);
                        } else {
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeader != null)
                            artistHeader.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeader != null)
                            artistHeader.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistTextView != null)
                            artistTextView.setVisibility(View.GONE);
                    }

                    View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeader != null)
                            albumHeader.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeader != null)
                            albumHeader.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumTextView != null)
                            albumTextView.setVisibility(View.GONE);
                    }

                    View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeader != null)
                            yearHeader.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeader != null)
                            yearHeader.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearTextView != null)
                            yearTextView.setVisibility(View.GONE);
                    }

                    View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeader != null)
                            shoutcastHeader.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeader != null)
                            shoutcastHeader.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastTextView != null)
                            shoutcastTextView.setVisibility(View.GONE);
                    }

                    View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeader != null)
                            descriptionHeader.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // restore the scroll position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so that it runs after the dialog lays out
                                // its text. Before layout the view has no height to scroll
                                // through, and scrollTo would be clamped to 0.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeader != null)
                            descriptionHeader.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionTextView != null)
                            descriptionTextView.setVisibility(View.GONE);
                    }
                }
                break;
        }
    }

    /**
     * Continues the ringtone flow after the write-settings screen. If the grant is still absent,
     * the pending values are dropped; otherwise the saved request moves on to the
     * storage-permission step.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (!canWriteSettings()) {
                    pendingRequest = -1;
                    pendingArg = -1;
                    break;
                }
                if (pendingRequest != -1 && pendingArg != -1) {
                    requestStoragePermission(pendingRequest, pendingArg);
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds the dialog text from fetched info; ShoutcastInfo.empty() is compared by identity.
     * With info, a non-empty stream title is appended after a blank line, so Radio and Now give
     * Radio, two line separators, Now. Five stats lines follow: online status (any non-zero status
     * counts as online), current and unique listeners, peak, max and bitrate. Without info, only
     * the item title is used and the stats text is empty.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (shoutcastInfo.getStreamTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + shoutcastInfo.getStreamTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(getString(shoutcastInfo.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(shoutcastInfo.currentListeners), Integer.valueOf(shoutcastInfo.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(shoutcastInfo.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(shoutcastInfo.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(shoutcastInfo.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Resets the progress and current time after a stop, looking up the seek bar again if onStop
     * cleared it.
     */
    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Redraws both mode icons from the current effective modes.
     */
    private void refreshPlayIcons() {
        updateShuffleIcon(currentPlaylistMode());
        updateRepeatIcon(currentRepeatMode());
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // service handler
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // ignore player broadcasts unless this playlist is the one being played
            final boolean sameList = isPlayingThisPlaylist();
            if (!sameList) {
                return;
            }

            if ("com.ixlerel.dev5820.app63127.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.ixlerel.dev5820.app63127.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev5820.app63127.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is absent or does not name a constant.
                switch (AudioService.PlaybackState.valueOf(stateString)) {

                    // Paused: the play button returns and the time starts blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;

                    // Preparing a track: the title is taken from the service, the pause button is
                    // shown, blinking stops, and progress resets before playback begins.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getTrackTitle());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        // Playing: refreshPlayback sets the bar maximum and restarts the
                        // once-a-second ticker.
                        refreshPlayback();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Stopped: progress resets, and a real title is cleared, while the no_track
                    // placeholder is left in place.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after any state change so that the playing marker follows the
                // player.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.ixlerel.dev5820.app63127.broadcast.POSITION_CHANGED".equals(action)) {
                // position change
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.ixlerel.dev5820.app63127.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.ixlerel.dev5820.app63127.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty now-playing text becomes the no_track placeholder. Non-empty text is
                // blanked when the player is already stopped and a real title is showing.
                String text = intent.getStringExtra("com.ixlerel.dev5820.app63127.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // playback has been stopped, so clear the title
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if (!"com.ixlerel.dev5820.app63127.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ixlerel.dev5820.app63127.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches this branch; TRACK_CHANGED falls through with no action. A
                // non-null message replaces the title.
                String errorMessage = intent.getStringExtra("com.ixlerel.dev5820.app63127.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.ixlerel.dev5820.app63127.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlerel.dev5820.app63127.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager service's results for this activity and installs loaded or
     * expanded playlists.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlerel.dev5820.app63127.Audioplayer_1577831773_e526156346_fab1b7ceef.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before currentPlaylist is replaced, by comparing the player's list with
                // the old one. A bound player with no list also counts as the same, so it adopts
                // the loaded list.
                final boolean samePlaylist =
                        audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist));
                // Modes come from preferences and override those stored in the loaded playlist.
                final Playlist.RepeatMode repeatMode = currentRepeatMode();
                final Playlist.ShuffleMode shuffleMode = currentPlaylistMode();
                final Playlist loadedPlaylist = Audioplayer_1577831773_e526156346_fab1b7ceef_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    currentPlaylist = loadedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    // syncPlaylist carries the playing position and state over before the adapter
                    // is updated. The loaded list is then saved back, and the player receives it
                    // when the same-list check passed.
                    syncPlaylist(currentPlaylist);
                    updateList();
                    refreshPlayIcons();
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayback();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused)
                                startBlink();
                        }
                    }
                }
            } else if ("com.ixlerel.dev5820.app63127.Audioplayer_1577831773_e526156346_fab1b7ceef.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy was found, so the arrays are expanded instead, which also
                // saves the result afterwards.
                expandPlaylist();
            } else if ("com.ixlerel.dev5820.app63127.Audioplayer_1577831773_e526156346_fab1b7ceef.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same install sequence as a load, without saving here, because the expansion was
                // requested with SAVE_AFTER_EXPANDING. The spinner stops whether or not a playlist
                // came back.
                final boolean sameList =
                        audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist));
                final Playlist.RepeatMode repeatMode = currentRepeatMode();
                final Playlist.ShuffleMode shuffleMode = currentPlaylistMode();
                final Playlist loadedPlaylist = Audioplayer_1577831773_e526156346_fab1b7ceef_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    currentPlaylist = loadedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncPlaylist(currentPlaylist);
                    updateList();
                    refreshPlayIcons();
                    if (sameList) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshing();
            } else if (!"com.ixlerel.dev5820.app63127.Audioplayer_1577831773_e526156346_fab1b7ceef.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ixlerel.dev5820.app63127.Audioplayer_1577831773_e526156346_fab1b7ceef.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has an effect, stopping the spinner. valueOf throws on an
                // unknown status string.
                String strStatus = intent.getStringExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.STATUS");
                if (strStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(strStatus);
                    switch (status) {
                        default:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Shows the refresh spinner as the item's action view. When the menu has not been built yet,
     * it records the request so that onCreateOptionsMenu starts the spinner.
     */
    private void startRefreshing() {
        final MenuItem item = refreshItem;
        if (item != null) {
            android.support.v4.view.MenuItemCompat.setActionView(item, R.layout.refresh_progress);
            startProgressWhenReady = false;
            return;
        }
        startProgressWhenReady = true;
    }

    /**
     * Removes the spinner if the item exists, and clears the deferred request in every case.
     */
    private void stopRefreshing() {
        final MenuItem item = refreshItem;
        if (item != null) {
            android.support.v4.view.MenuItemCompat.setActionView(item, (View) null);
        }
        startProgressWhenReady = false;
    }

    // updates the UI when we start or connect to service
    private void refreshPlayback() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        // For this list, the bar is enabled and sized to the track's duration. A position or
        // duration of -1 displays 0:00.
        if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is rewritten from the service only when its view was dropped, nothing
                // was shown, or only the placeholder is showing. Error or now-playing text set by
                // broadcasts therefore survives a refresh.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getTrackTitle());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int totalTime = audioService.getDuration();
                if (totalTime != -1) {
                    setTotalTime(TimeFormatter.format(totalTime));
                } else {
                    setTotalTime("0:00");
                }
                // restart ticker if we were already playing
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            // A new listener is set on each refresh. Only user drags seek, and only while the
            // player still holds this list; the time label follows the drag whenever a service
            // exists.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) { }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) { }
            });

            boolean playing = audioService.isPlaying();
            updatePlayPauseButtons(playing);

        } else {
            // Without this list in the player, everything returns to the idle look, and the rows
            // are redrawn to drop any playing marker.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Asks the playlist manager service to read the saved JSON playlist, passing the age limit; 0
     * is passed while track info is being restored. PlaylistManagerReceiver handles the
     * PLAYLIST_LOADED and PLAYLIST_NOT_LOADED replies.
     */
    private void loadPlaylist(long maxAgeMillis) {
        final Intent serviceIntent = new Intent(
                "com.ixlerel.dev5820.app63127.Audioplayer_1577831773_e526156346_fab1b7ceef.PlaylistManager.action.LOAD",
                null, this, Audioplayer_1577831773_e526156346_fab1b7ceef_PlaylistManager.class);
        serviceIntent.putExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.FILENAME",
                "Audioplayer_1577831773_e526156346_fab1b7ceef_playlist.json");
        serviceIntent.putExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(serviceIntent);
    }

    /**
     * The list is handed over through setCurrentPlaylist before the SAVE intent is sent, so the
     * static value is in place before the manager handles the intent.
     */
    private void savePlaylist() {
        final Intent serviceIntent = new Intent(
                "com.ixlerel.dev5820.app63127.Audioplayer_1577831773_e526156346_fab1b7ceef.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1577831773_e526156346_fab1b7ceef_PlaylistManager.class);
        serviceIntent.putExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.FILENAME",
                "Audioplayer_1577831773_e526156346_fab1b7ceef_playlist.json");
        Audioplayer_1577831773_e526156346_fab1b7ceef_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(serviceIntent);
    }

    /*
     * Updates play/pause button visibility.
     * 
     * @param playing Indicates if playback is "playing" and "pause" button
     * should be shown; "stopped" otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // A playing flag is ignored when the player holds another list, so this screen then shows
        // play.
        if (playing && isPlayingThisPlaylist()) {
            if (playButton == null)
                playButton = (ImageButton) findViewById(R.id.play);
            if (playButton != null)
                playButton.setVisibility(View.GONE);
            if (pauseButton == null)
                pauseButton = (ImageButton) findViewById(R.id.pause);
            if (pauseButton != null)
                pauseButton.setVisibility(View.VISIBLE);
        } else {
            if (playButton == null)
                playButton = (ImageButton) findViewById(R.id.play);
            if (playButton != null)
                playButton.setVisibility(View.VISIBLE);
            if (pauseButton == null)
                pauseButton = (ImageButton) findViewById(R.id.pause);
            if (pauseButton != null)
                pauseButton.setVisibility(View.GONE);
        }
    }

    // button click listener
    @Override
    public void onClick(View v) {

        if (v == null)
            return;

        Intent intent;

        switch (v.getId()) {
            // start playback
            case R.id.play:
                // Play loads this list onto the service and plays its current index, or index 0
                // when there is no list.
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startIndex = 0;

                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.ixlerel.dev5820.app63127.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                    intent.putExtra("com.ixlerel.dev5820.app63127.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            // pause playback
            case R.id.pause:
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // stop playback
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // skip back
            case R.id.prev:
                // Previous and next go to the service when it holds this list. Otherwise they only
                // move this list's current index and redraw the rows, without starting playback.
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (currentPlaylist != null) {
                    currentPlaylist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            // skip forward
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (currentPlaylist != null) {
                    currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            // toggle shuffle
            case R.id.indicator_shuffle:
                // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
                if (currentPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            // toggle repeat setting
            case R.id.indicator_repeat:
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // for each step.
                Playlist.RepeatMode repeatMode = currentRepeatMode();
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
                break;

            default:
                break;
        }
    }

    // updates the shuffle indicator icon
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton randomButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (randomButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    randomButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    randomButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    randomButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    randomButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    randomButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // updates the repeat indicator icon
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Empty text shows nothing. The single toast is created on first use with empty text and then
     * updated for each message.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Finds the total-time view lazily and skips the update when the layout has none.
     */
    private void setTotalTime(String timeValue) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
            totalTimeView.setText(timeValue);
    }

    private void setCurrentTime(String timeValue) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
            currentTimeView.setText(timeValue);
    }

    /**
     * statusText is updated even when the view is absent, because saving and the placeholder
     * checks rely on it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Acts only once the time view exists. The view is forced visible, so a stop in the middle of
     * a blink does not leave it hidden.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Reconciles the cache service's per-track records with the files on disk and the player's
     * state, off the main thread. It returns whether any record changed, so that onPostExecute can
     * redraw the list. The activity field must be assigned before execute, because every step
     * reads through it.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Owner activity whose playlist, services and list the task reads and updates.
         */
        Audioplayer_1577831773_e526156346_fab1b7ceef activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            Boolean changed = (Boolean) o;
            // Redraws only when the task was not cancelled, something changed, and the list still
            // exists.
            if (!isCancelled() && changed && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.currentPlaylist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                final boolean verifyFiles = CachePrefs.verifyFiles();
                final boolean autoDownload = CachePrefs.autoDownload();

                String path;
                int index;
                boolean currentTrack;

                AudioItem currentItem;
                AudioItem item;
                // With a bound player, rows of this list are also matched against the playing
                // track. When the player holds another list, a placeholder item from
                // AudioItem.empty() is compared instead.
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.currentPlaylist.size();
                    changed = false;
                    for (index = 0; index < count; index++) {
                        // Cancellation is checked for each row, so onStop's cancel ends the scan
                        // early.
                        if (isCancelled())
                            break;
                        item = activity.currentPlaylist.getItem(index);
                        if (item == null)
                            continue;
                        path = item.path;
                        currentTrack = item.isSameTrack(currentItem);

                        // check pinned or downloaded state
                        if (activity.cacheService.isTracked(path)) {
                            final CacheItem cacheItem = activity.cacheService.getCacheItem(path);
                            // A pinned record stays pinned only if verifyFiles is on and the file
                            // exists. A downloaded record with a verified file becomes pinned;
                            // otherwise it falls back to NONE.
                            if (cacheItem.pinned) {
                                boolean reallyPinned = verifyFiles
                                        && activity.isCachedFile(cacheItem.filePath);
                                if (!reallyPinned) {
                                    activity.cacheService.setPinned(path, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean reallyPinned = verifyFiles
                                        && activity.isCachedFile(cacheItem.filePath);
                                if (reallyPinned) {
                                    activity.cacheService.setPinned(path, true);
                                } else {
                                    activity.cacheService.setStatus(path, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // A queued download starts only with autoDownload on, and only for
                            // remote, non-streaming items. A PLAYING or STREAMING record for a row
                            // that is not the player's current track is set to STOPPED.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote() && !item.playbackType.isStreaming())
                                    activity.cacheService.download(item.path);
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                if (!samePlaylist || !currentTrack) {
                                    activity.cacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The current row of this list takes its status from the player: STREAMING
                        // or PLAYING while it plays, and PAUSED while it is paused.
                        if (samePlaylist && currentTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(path, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(path, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(path, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player, only the pinned and downloaded checks run.
                    int count = activity.currentPlaylist.size();
                    changed = false;
                    for (index = 0; index < count; index++) {
                        if (isCancelled())
                            break;
                        item = activity.currentPlaylist.getItem(index);
                        if (item == null)
                            continue;
                        path = item.path;

                        // check pinned or downloaded state
                        if (activity.cacheService.isTracked(path)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(path);
                            if (cacheItem.pinned) {
                                boolean reallyPinned = verifyFiles
                                        && activity.isCachedFile(cacheItem.filePath);
                                if (!reallyPinned) {
                                    activity.cacheService.setPinned(path, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean reallyPinned = verifyFiles
                                        && activity.isCachedFile(cacheItem.filePath);
                                if (reallyPinned) {
                                    activity.cacheService.setPinned(path, true);
                                } else {
                                    activity.cacheService.setStatus(path, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.currentPlaylist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }
    }

    /**
     * Hands the suggested playlist to the service while keeping the playing position. When the
     * service's list is a different object that represents the same playlist, the playing track's
     * index is found in the suggested list. A service list for a different playlist is left
     * untouched.
     */
    private void syncPlaylist(Playlist suggestedPlaylist) {
        if (audioService == null || suggestedPlaylist == null) {
            return;
        }
        final Playlist playerList = audioService.getPlaylist();
        if (playerList != null) {
            // sync the playlists
            Playlist.init();
            if (!playerList.isSameAs((Object) currentPlaylist)) {
                // a different list than the player's is left alone
                if (!playerList.isSamePlaylist(suggestedPlaylist)) {
                    return;
                }
                // Example: if the player's index 4 holds the track being played, 4 is reused. If
                // index 4 holds another track, the playing item is searched in the suggested list
                // by item, then by path. A result of -1 leaves that list's index unchanged.
                int suggestedIndex = playerList.getCurrentIndex();
                if (suggestedIndex == -1
                        || !AudioItem.areSameTrack(playerList.getItem(suggestedIndex), audioService.getCurrentItem())) {
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null) {
                        // look the playing track up in the suggested playlist
                        suggestedIndex = suggestedPlaylist.indexOf(currentTrack);
                        if (suggestedIndex == -1) {
                            suggestedIndex = suggestedPlaylist.indexOfPath(currentTrack.path);
                        }
                    } else {
                        suggestedIndex = -1;
                    }
                }
                if (suggestedPlaylist.isValidIndex(suggestedIndex)) {
                    suggestedPlaylist.setCurrentIndex(suggestedIndex);
                }
            }
            // keep the playback state
            suggestedPlaylist.playerState = audioService.getState();
        }
        // Also reached when the service had no list, in which case the suggested one is simply
        // installed.
        audioService.setPlaylist(suggestedPlaylist);
        audioService.startIndex = 0;
    }

    private boolean isTelephonyAvailable() {
        final TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // if tm is null, assume we have telephony
        return !(tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
    }

    // starts the service that sets the item as ringtone, notification or alarm sound
    private void setRingtone(int position, int type) {
        if (isExternalStorageMounted()) {
            if (currentPlaylist != null) {
                AudioItem item = currentPlaylist.isValidIndex(position) ? currentPlaylist.getItem(position) : null;
                if (item != null) {
                    if (item.playbackType.isStreaming()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!isTelephonyAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.ixlerel.dev5820.app63127.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.ixlerel.dev5820.app63127.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                            intent.putExtra("com.ixlerel.dev5820.app63127.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }

    }


    // utility functions to get strings
    private String getRingtoneTypeName(int type) {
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

    // returns formatted text including item info, used by Share action item click handler
    private String describeItem(AudioItem item) {
        // Puts the title first, with whichever of album, artist and year are available in
        // parentheses, then the path if the item is playable. Without a title, only the path is
        // used. Example: title T, album A, year Y and playable path P give T (A, Y) P. The result
        // is always wrapped in listening_to.
        String message = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                message = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String info = "";
                    info += "(";
                    if (hasAlbum) {
                        info += album;
                        if (hasArtist) {
                            info += ", ";
                            info += artist;
                        }
                        if (hasYear) {
                            info += ", ";
                            info += year;
                        }
                    } else if (hasArtist) {
                        info += artist;
                        if (hasYear) {
                            info += ", ";
                            info += year;
                        }
                    } else if (hasYear) {
                        info += year;
                    }
                    info += ")";
                    message += " ";
                    message += info;
                }

                if (item.isPlayable()) {
                    if (message.length() > 0)
                        message += " ";
                    message += item.path;
                }
            } else {
                boolean hasPath = item.path != null && item.path.length() > 0;
                if (hasPath) {
                    message = item.path;
                }
            }
        }

        return getString(R.string.listening_to, message);
    }

    /**
     * True only for MEDIA_MOUNTED; read-only or unmounted storage returns false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The analytics type, the analytics title, and the window and toolbar switches below are read
     * by the base activity.
     */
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1577831773_e526156346_fab1b7ceef_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Overrides the method without calling super, so no leave-hint handling from the base activity
     * runs.
     */
    @Override
    protected void onUserLeaveHint() {

    }
}
