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
import android.text.format.DateUtils;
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

public class Audioplayer_1577832286_9f01ebd745_3b47891a9b extends AndromoActivity
      implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Dialog ids for the managed-dialog API: showDialog builds a dialog once through
     * onCreateDialog and then reuses it, while onPrepareDialog runs on every show. The progress
     * dialog is removed with removeDialog after each load, so the next request builds a fresh one.
     */
    private static final int TrackInfoDialogId = 2;
    private static final int ProgressDialogId = 3;

    private static boolean enabled = true;

    /**
     * Static, so one checker serves every instance of this activity; isParentReachable passes it
     * this activity and the label "material".
     */
    private static AndromoActivity.ParentChecker parentChecker
            = new AndromoActivity.ParentChecker();

    /**
     * Last detail image colour from onToolbarSwatchReady, painted as the background of the music
     * controls layout.
     */
    private int swatchColor;
    /**
     * Text last passed to setTrackTitle, kept even when the title view can't be found. It is saved
     * under "StatusText" and compared against the no_track string to decide whether the title
     * needs a fresh value from the service.
     */
    private String statusText;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; it stays null until the
     * first bind completes, so every use checks it. It is not cleared on disconnect or unbind.
     */
    private AudioService audioService;
    /**
     * Registered with the local broadcast manager in onStart and unregistered and nulled in
     * onStop; null means not registered, which keeps onStart from registering it twice.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * cacheBound and cacheService are set by cacheConnection; cacheService is null whenever the
     * cache service is not connected, and the context menu download and delete actions then fall
     * back to intents sent to AudioCacheService.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;

    /**
     * Same registration rule as audioServiceReceiver: null means not registered.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Dropped when the cache service disconnects.
     */
    private CacheHolder cacheHolder;

    /**
     * Cancelled with interruption and dropped in onStop so a background sync doesn't outlive the
     * visible activity.
     */
    private Audioplayer_1577832286_9f01ebd745_3b47891a9b.CacheSyncTask cacheTask;

    // Track information view
    private View trackInfoView;
    /**
     * Track information dialog state. These strings and the scroll offset are written to the
     * instance state bundle and read back in onCreate, so the dialog can be rebuilt with the same
     * text after recreation; the scroll offset is refreshed from the dialog's scroll view only
     * when saving while the dialog is showing.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose information is being fetched for the progress dialog. It is saved as a
     * parcelable under "GettingTrackInfo"; when onCreate finds it again it loads the playlist with
     * a zero maximum age instead of one day.
     */
    AudioItem pendingItem;
    /**
     * Running info task for the progress dialog, cancelled from onDestroy and from the progress
     * dialog's cancel listener; showTrackInfo clears it once results arrive.
     */
    LoadTask loadTask;

    // Last stream address whose metadata request failed
    //
    volatile String lastBadHtml;

    // Is the playlist expandable from the track resources?
    //
    private boolean playlistExpandable;

    // Start a track once the service and the playlist are both ready.
    //
    private boolean resumePending;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause, that is, while a
     * configuration change is in progress.
     */
    private boolean configChanging;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    // Refresh item in the options menu
    //
    private MenuItem refreshItem;
    /**
     * startProgressWhenReady records a refresh spinner requested before the options menu existed;
     * onCreateOptionsMenu starts it once refreshItem is found. needRefreshAction decides whether
     * the refresh item stays in the menu. Both are kept in the saved instance state.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * True from showTrackInfo until the info dialog is confirmed or cancelled; it gates filling
     * the dialog in onPrepareDialog and saving its scroll offset.
     */
    boolean showingTrackInfo;

    /**
     * Playlist shown in the list. It is replaced by the service's own playlist object on connect
     * when isSameAs matches, and by the manager's playlist when a load or expand broadcast
     * arrives.
     */
    private Playlist playlist;

    private CacheHolderPlaceholder unusedPlaceholder;

    /**
     * View references cached on first lookup. onStop drops seekBar and trackTitleView, so
     * updateNowPlaying and setTrackTitle look them up again after the activity returns.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means not yet looked up; onCreate fills it once from AppIdentity, and share texts pass it
     * back to AppIdentity.getName.
     */
    int appNameIndex = -1;

    // Pending permission request and its track index
    //
    private int pendingRequestCode = -1;
    /**
     * With pendingRequestCode, holds the sound type code (1 ringtone, 2 notification, 3 alarm) and
     * the track index across the permission and settings prompts. Both return to -1 when a prompt
     * is declined or cancelled, or once the request has been acted on.
     */
    private int pendingArg = -1;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlaybackType playbackType = PlaybackType.STREAM;

    // Toast for shuffle and repeat mode changes.
    //
    private Toast toast = null;

    /**
     * Colours for the transport controls: toolbarColor tints play, pause, previous, next and the
     * time and title texts, while accentColor tints the inactive shuffle and repeat indicators.
     * These defaults hold until applyToolbarColors runs at the end of onCreate.
     */
    private int toolbarColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;

    // Service is bound.
    //
    private boolean serviceBound = false;

    // Request is pending for bind.
    //
    private boolean bindPending = false;

    /**
     * This flag and the three below add the ringtone, notification, alarm and share entries to the
     * track context menu; onContextItemSelected checks the same flags again before acting.
     */
    private boolean ringtoneEnabled = true;

    private boolean notificationEnabled = true;

    private boolean alarmEnabled = true;

    private boolean shareEnabled = true;

    // Toolbar share menu
    //
    private boolean shareMenuEnabled = true;

    // Toggles the current time view while blinking
    //
    private boolean blinkState = false;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted from task
     * callbacks touch dialogs and views on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate; -1 if no display was available.
     */
    private int rotation = -1;

    // -1, or index of track to auto-play.
    //
    private int autoPlayTrack = -1;

    /**
     * Binding callbacks for AudioService. On connect it decides which playlist object both sides
     * share, then starts any track waiting in autoPlayTrack or resumePending.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service)
        {
            // The binder exposes the service through serviceRef; the result can be null, which is
            // why the steps below check audioService again.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Controls are refreshed first so the seek bar, times and buttons reflect the service
            // before any track is started.
            updateNowPlaying();
            // A paused service holding this playlist starts the blinking current time, the same
            // cue the Paused state broadcast gives.
            if (audioService != null
                    && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTimer != null)
                {
                    blinkTimer.start();
                }
            }

            // Use the service's playlist if it is the same as ours
            if (playlist != null && audioService != null)
            {
                // If the service already holds a non-empty playlist that isSameAs ours, its object
                // is adopted so current index and shuffle order are shared; if it holds none or an
                // empty one, ours is handed over. A non-empty playlist that differs is left alone,
                // and ours stays local until a track is played.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter ad = (PlaylistAdapter)
                                recyclerView.getAdapter();

                        if (ad != null)
                        {
                            ad.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }

                // A track requested by the launching intent wins over resumePending, which starts
                // track 0; both are cleared so neither fires again from updateAdapter.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    resumePending = false;
                }
                else if (resumePending)
                {
                    playTrack(0);
                    resumePending = false;
                }
            }

            // Indicators are refreshed after the playlist choice because currentPlaylistMode and
            // currentRepeatMode fall back to the playlist or service when no preferences exist.
            updateShuffleIndicator(currentPlaylistMode());
            updateRepeatIndicator(currentRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // Only the bound flag is cleared here; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Binding callbacks for AudioCacheService; connecting selects the current cache data file and
     * folds this activity's own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName componentName,
                                             IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            cacheService.setCurrent("audio_cache.dat");

            // Cache data saved by this activity is merged into the service's
            //
            cacheService.mergeAndDelete("Audioplayer_1577832286_9f01ebd745_3b47891a9b_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // Losing the cache service also drops the cache holder.
            cacheBound = false;
            cacheHolder = null;
        }
    };

    // Blinks the current time while playback is paused
    //
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // Each tick flips the current time view between visible and invisible and toggles
            // blinkState, so starting from false the first tick hides the text and the second
            // shows it again. stopBlink stops the timer and forces the view visible.
            if (currentTimeView != null)
            {
                if (blinkState)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkState = !blinkState;
            }
        }
    });

    // Updates the seek bar every second while playing
    //
    private Runnable progressUpdater = new Runnable()
    {
        // Moves the seek bar and current time to the service's position, then reposts itself after
        // 1000 ms only while the service reports playing, so pausing or stopping ends the loop. A
        // position of -1 shows 0:00. Nothing happens once seekBar has been dropped in onStop.
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Asks the shared parent checker about this activity with the "material" label.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.check(this, "material");
    }

    /**
     * Candidate parent activity class names come from the activity_000_classes string array
     * resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources()
                .getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * Analytics type and title: the fixed label "Audio" and this activity's title string.
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audioplayer_1577832286_9f01ebd745_3b47891a9b_activity_title);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the screen and decides where the playlist comes from. Order matters: the controls
     * stub is inflated before any button lookups, the recycler and layout manager exist before
     * updateAdapter can run, and saved state is read before the playlist branch because
     * showingTrackInfo, createDialog and playlistExpandable steer it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1577832286_9f01ebd745_3b47891a9b_activity_title);

        // The controls live in a stub; NO_ID as the inflated id keeps whatever id the inflated
        // layout gives its root. If inflation returns nothing, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are stored in fields because updatePlayPauseButtons toggles their
        // visibility later; the other buttons are looked up once and only get the click listener.
        // Every button is optional.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // The recycler is not null-checked, so the layout must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameIndex == -1)
        {
            appNameIndex = AppIdentity.getNameIndex(this);
        }

        // Restore the instance state if we can
        //
        boolean createDialog = false;
        // Keys read here must match those written in onSaveInstanceState, including the spelling
        // "LastBad7Html".
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means the progress dialog was open; createDialog then only
            // affects the playlist load age below.
            if (pendingItem != null)
            {
                createDialog = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restoring the status text puts the last title back before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The launching intent is read only on a fresh start, so recreation after rotation doesn't
        // trigger the auto-play again; -1 means no track requested.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // No resume is pending at creation; onServiceConnected and updateAdapter read and clear
        // this flag.
        resumePending = false;

        // When the playlist manager hasn't started, the track resource arrays decide the path. An
        // expandable set goes through the manager: loadPlaylist with a maximum age of 0 while a
        // track info dialog is being restored, otherwise DateUtils.DAY_IN_MILLIS, 86,400,000 ms,
        // so a saved playlist up to a day old is reused. A non-expandable set is built here
        // synchronously.
        if (!Audioplayer_1577832286_9f01ebd745_3b47891a9b_PlaylistManager.hasStarted(this))
        {
            playlistExpandable = Playlist.isExpandable(
                this,                                   // context,
                R.array.Audioplayer_1577832286_9f01ebd745_3b47891a9b_track_types,            // trackTypesResource,
                R.array.Audioplayer_1577832286_9f01ebd745_3b47891a9b_track_files);           // filesResource

            if (playlistExpandable)
            {
                needRefreshAction = true;
                loadPlaylist((showingTrackInfo || createDialog)
                                ? 0
                                : DateUtils.DAY_IN_MILLIS);
            }
            else
            {
                // Build the playlist directly from the track resources
                //
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same key is used by expandPlaylist, so both paths produce playlists under
                // one key.
                expander.key = "Audioplayer_1577832286_9f01ebd745_3b47891a9b/playlist_12";
                Playlist.PlaylistExpander tracks = expander.addTracks(this,
                        R.array.Audioplayer_1577832286_9f01ebd745_3b47891a9b_track_files,
                        R.array.Audioplayer_1577832286_9f01ebd745_3b47891a9b_track_titles,
                        R.array.Audioplayer_1577832286_9f01ebd745_3b47891a9b_track_descriptions,
                        R.array.Audioplayer_1577832286_9f01ebd745_3b47891a9b_track_types);

                // Modes come from preferences first; ownerClass ties the playlist to this
                // activity's class name.
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = currentPlaylistMode();
                tracks.repeatMode = currentRepeatMode();
                tracks.ownerClass = getClass().getName();

                // With the playlist built here, updateAdapter fills the list before the service
                // connects.
                playlist = tracks.build();
                updateAdapter();
            }
        }
        else
        {
            // The manager is already running. A fresh start recomputes expandability and whether
            // to show refresh; a recreated activity keeps the values read from the bundle. The
            // playlist then arrives by broadcast.
            if (savedInstanceState == null)
            {
                // First time this was started
                //
                needRefreshAction = playlistExpandable = Playlist.isExpandable(
                    this,                                   // context,
                    R.array.Audioplayer_1577832286_9f01ebd745_3b47891a9b_track_types,            // trackTypesResource,
                    R.array.Audioplayer_1577832286_9f01ebd745_3b47891a9b_track_files);           // filesResource
            }

            // The options menu usually doesn't exist yet, so this only sets startProgressWhenReady
            // and the spinner starts when the menu is created.
            if (Audioplayer_1577832286_9f01ebd745_3b47891a9b_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(
                this,
                (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take the colour from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Resolves toolbarColor and accentColor and tints the controls. -1 selects the toolbar theme's
     * title colour, and an opaque white argument, 0xFFFFFFFF, equals -1 and takes that same path.
     * When the theme attribute can't be resolved, toolbarColor keeps its previous value,
     * 0xdfffffff on the first call. accentColor starts equal to toolbarColor and is replaced by
     * the theme's accent when the theme exists.
     */
    private void applyToolbarColors(int toolbarBackgroundColor)
    {
        if (toolbarBackgroundColor == -1)
        {
            // Use the toolbar theme's color
            //
            int resourceId = ThemeUtils.getAttributeResourceId(
                    this, R.attr.toolbar_theme);
            if (resourceId != 0)
            {
                toolbarColor = ThemeUtils.getTitleColor(
                        ThemeUtils.obtainTheme(
                                this, resourceId));
            }
        }
        else
        {
            toolbarColor = toolbarBackgroundColor;
        }

        accentColor = toolbarColor;

        int resourceId = ThemeUtils.getAttributeResourceId(
            this, R.attr.toolbar_theme);
        if (resourceId != 0)
        {
            accentColor = ThemeUtils.getAccentColor(
                ThemeUtils.obtainTheme(
                    this, resourceId),
                toolbarColor);
        }

        // Transport buttons and time and title texts use toolbarColor; the shuffle and repeat
        // indicators get accentColor here, and updateShuffleIndicator and updateRepeatIndicator
        // later retint them by mode.
        ImageView btn = (ImageView) findViewById(R.id.play);
        if (btn != null)
        {
            btn.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        btn = (ImageView) findViewById(R.id.pause);
        if (btn != null)
        {
            btn.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null)
        {
            title.setTextColor(toolbarColor);
        }

        title = (TextView) findViewById(R.id.time_current);
        if (title != null)
        {
            title.setTextColor(toolbarColor);
        }

        btn = (ImageView) findViewById(R.id.prev);
        if (btn != null)
        {
            btn.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        btn = (ImageView) findViewById(R.id.next);
        if (btn != null)
        {
            btn.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        btn = (ImageView) findViewById(R.id.indicator_shuffle);
        if (btn != null)
        {
            btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        btn = (ImageView) findViewById(R.id.indicator_repeat);
        if (btn != null)
        {
            btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        title = (TextView) findViewById(R.id.time_total);
        if (title != null)
        {
            title.setTextColor(toolbarColor);
        }
    }

    /**
     * Receives the detail image and toolbar colours; -1 for the image colour leaves the controls
     * background unchanged, and the toolbar colour is passed on with -1 meaning the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int detailImageColor, int toolbarBackgroundColor)
    {
        if (detailImageColor != -1)
        {
            swatchColor = detailImageColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(swatchColor);
            }
        }

        applyToolbarColors(toolbarBackgroundColor);
    }

    /**
     * Lower-cases the fixed label, giving "audio_event".
     */
    private static String getEventName()
    {
        return ("Audio").toLowerCase() + "_event";
    }

    /**
     * Binds to the audio service once, registers the three local receivers and refreshes the
     * controls. bindPending stops a second bindService while a bind is still in flight; it is
     * cleared again in onStop.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playbackType = PodcastPreferences.getPlaybackType(this);

        if (!serviceBound && !bindPending)
        {
            bindPending = true;
            // The START action and player type 0 are what the service receives with the binding
            // intent.
            Intent intent = new Intent("com.ixlerel.dev5820.app63127.audio.action.START", null, this,
                AudioService.class);
            intent.putExtra("com.ixlerel.dev5820.app63127.extra.PLAYER_TYPE", 0);

            // BIND_AUTO_CREATE creates the service if needed; onServiceConnected runs later on the
            // main thread, not inside this call.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Service broadcasts that AudioServiceReceiver turns into control updates; all carry the
        // default category.
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev5820.app63127.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixlerel.dev5820.app63127.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixlerel.dev5820.app63127.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixlerel.dev5820.app63127.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixlerel.dev5820.app63127.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(
                        audioServiceReceiver, intentFilter);
            }
        }

        // Success and error results from SetRingtoneService.
        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev5820.app63127.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixlerel.dev5820.app63127.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Results of the playlist manager's load, save and expand requests, handled by
        // PlaylistManagerReceiver.
        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev5820.app63127.Audioplayer_1577832286_9f01ebd745_3b47891a9b.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixlerel.dev5820.app63127.Audioplayer_1577832286_9f01ebd745_3b47891a9b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixlerel.dev5820.app63127.Audioplayer_1577832286_9f01ebd745_3b47891a9b.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixlerel.dev5820.app63127.Audioplayer_1577832286_9f01ebd745_3b47891a9b.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixlerel.dev5820.app63127.Audioplayer_1577832286_9f01ebd745_3b47891a9b.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Refreshes controls from the last known service; before the first bind completes
        // audioService is still null and the controls show the no-track state.
        updateNowPlaying();
    }

    /**
     * For a manager-backed playlist, returning from the background rechecks what the manager
     * holds: an EXPANDED status runs expandPlaylist again, a SAVED status reloads the saved file
     * if it is no older than a day, and any other status keeps the current playlist.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audioplayer_1577832286_9f01ebd745_3b47891a9b_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            if (playlistStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Scroll position and playlist state are written on every pause so restoreListIndex finds
        // them later.
        saveListState();

        // A configuration change has passed onPause by now, so the flag goes back to false.
        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(
                this,
                (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // The manager-backed playlist is saved unless the manager is busy with another request.
        if (playlistExpandable && !Audioplayer_1577832286_9f01ebd745_3b47891a9b_PlaylistManager.isBusy(this))
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // bindPending is reset as well so the next onStart binds again.
        if (serviceBound)
        {
            // The service keeps running after unbinding
            //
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

        // Dropping these forces a fresh lookup after restart; a null trackTitleView also lets
        // updateNowPlaying refresh the title.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public void onDestroy()
    {
        // A running info task is cancelled so its callback doesn't post dialog work to a destroyed
        // activity.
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
     * Marks that the activity is being recreated for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the track info state and flags under the keys onCreate reads. The pending item is
     * written only when present, so its absence restores as null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Scroll view is nested in the dialog view
        //
        if (showingTrackInfo && trackInfoView != null)
        {
            // The scroll offset is taken from the dialog's scroll view only while the info dialog
            // is showing; otherwise the key is omitted and onCreate reads 0.
            View trackInfoScroll = trackInfoView.findViewById(
                R.id.scrollview);

            if (trackInfoScroll != null)
            {
                trackInfoScrollY = trackInfoScroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // Asks the playlist manager to expand the playlist from the track resources
    //
    private void expandPlaylist()
    {
        // Builds a playlist from an expander carrying only the shared key, current modes and owner
        // class, and registers it as the manager's current playlist before sending the resource
        // array ids. SAVE_AFTER_EXPANDING makes the manager store the result in the same JSON file
        // that loadPlaylist reads; completion arrives as PLAYLIST_EXPANDED, which stops the
        // spinner started here.
        Intent localIntent = new Intent("com.ixlerel.dev5820.app63127.Audioplayer_1577832286_9f01ebd745_3b47891a9b.PlaylistManager.action.EXPAND", null,
                                            getApplicationContext(),
                                                Audioplayer_1577832286_9f01ebd745_3b47891a9b_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audioplayer_1577832286_9f01ebd745_3b47891a9b/playlist_12";

        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = currentPlaylistMode();
        expander.repeatMode = currentRepeatMode();
        expander.ownerClass = getClass().getName();
        Audioplayer_1577832286_9f01ebd745_3b47891a9b_PlaylistManager.setCurrentPlaylist(expander.build());

        localIntent.putExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audioplayer_1577832286_9f01ebd745_3b47891a9b_track_files);

        localIntent.putExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audioplayer_1577832286_9f01ebd745_3b47891a9b_track_titles);

        localIntent.putExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audioplayer_1577832286_9f01ebd745_3b47891a9b_track_descriptions);

        localIntent.putExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1577832286_9f01ebd745_3b47891a9b_track_types);

        localIntent.putExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.FILENAME",
                    "Audioplayer_1577832286_9f01ebd745_3b47891a9b_playlist.json");

        localIntent.putExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(localIntent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, passing this activity as click and context menu listener,
     * or hands the new playlist to the existing one, then restores the scroll position. A waiting
     * track starts only when the service is stopped, or paused on a different playlist, so a
     * service already playing isn't interrupted. For example, autoPlayTrack 3 with the service
     * playing another list plays nothing, yet autoPlayTrack still becomes -1.
     */
    private void updateAdapter()
    {
       if (recyclerView == null)
       {
           return;
       }

       if (recyclerView.getAdapter() == null)
       {
           recyclerView.setAdapter(
                   new PlaylistAdapter(this,
                           this, this,
                           playlist, R.layout.audio_list_row_audioplayer_1577832286_9f01ebd745_3b47891a9b));
       }
       else
       {
           PlaylistAdapter ad = (PlaylistAdapter)
                   recyclerView.getAdapter();

           if (ad != null)
           {
               ad.setPlaylist(playlist);
           }
       }

       restoreListIndex();

       // Start a pending track now that the adapter is up to date
       //
       if (playlist != null && audioService != null)
       {
           if (autoPlayTrack >= 0)
           {
               boolean sameList = playlist.isSameAs(audioService.getPlaylist());

               if (audioService.isStopped()
                       || (audioService.isPaused() && !sameList))
               {
                   playTrack(autoPlayTrack);
               }

               autoPlayTrack = -1;
           }
           else
           {
               // Without a pending resume there is nothing to start, and the return leaves
               // resumePending untouched.
               if (!resumePending)
               {
                   return;
               }

               boolean sameList = playlist.isSameAs(audioService.getPlaylist());

               if (audioService.isStopped()
                       || (audioService.isPaused() && !sameList))
               {
                   playTrack(0);
               }
           }

           // Reached only when both playlist and service exist; otherwise pending starts wait for
           // onServiceConnected.
           resumePending = false;
       }
    }

    /**
     * Row taps start the tapped track through playTrack.
     */
    @Override
    public final void onItemClick(int index)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (index < 0)
            return;

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Makes the index current locally, then, if the adapter has an item there and the service
     * exists, hands the playlist to the service and sends a play intent with the track index.
     * Nothing is sent when the service isn't connected. The recycler must exist, since the adapter
     * is read from it without a check.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter ad =
            (PlaylistAdapter)(recyclerView.getAdapter());

        AudioItem localAudio = ad != null
                ? (AudioItem) ad.getItem(index)
                : null;

        if (localAudio != null && audioService != null)
        {
            // Resume position 0 and auto-resume off make the service start the requested track
            // from its beginning.
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);

            Intent startIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            startIntent.putExtra("com.ixlerel.dev5820.app63127.extra.TRACK_INDEX", index);
            startService(startIntent);

            // Clearing the view reference makes updateNowPlaying take the new title from the
            // service.
            trackTitleView = null;

            // If the connection dropped, the same play intent is used to bind again and
            // onServiceConnected refreshes the controls.
            if (!serviceBound)
            {
                bindPending = true;
                bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updateNowPlaying();
        }
    }

    /**
     * Shuffle and repeat modes live in this named preferences file, separate from the
     * activity-private preferences used for the list position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences(
                "com.ixlerel.dev5820.app63127.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode everywhere it is kept: the service, the local playlist, the indicator
     * and the REPEAT_MODE preference, committed synchronously, then shows the message if one is
     * given. Menu callers pass null and so show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String successMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(newMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = newMode;
        }

        updateRepeatIndicator(newMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if (successMessage != null && successMessage.length() > 0)
        {
            showToast(successMessage);
        }
    }

    /**
     * Sets the shuffle mode on the local and service playlists, shuffling them when the new mode
     * is SHUFFLE, then updates the indicator, stores PLAYLIST_MODE and shows the optional message.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String successMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist serviceList = audioService != null
                ? audioService.getPlaylist()
                : null;

        if (serviceList != null)
        {
            // With no local playlist the service list is shuffled whenever the new mode is
            // SHUFFLE.
            serviceList.shuffleMode = newMode;

            // Only shuffle the service's list if its order differs from ours
            //
            if (newMode == Playlist.ShuffleMode.SHUFFLE
                    && ((playlist != null)
                        ? !serviceList.hasSameOrder(playlist)
                        : true))
            {
                serviceList.shuffle();
            }
        }

        updateShuffleIndicator(newMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        if (successMessage != null && successMessage.length() > 0)
        {
            showToast(successMessage);
        }
    }

    /**
     * Saved preference first, then the local playlist, then the service, then OFF. Because
     * savedRepeatMode supplies OFF when nothing is stored, the later fallbacks apply only when the
     * preferences object is null.
     */
    private Playlist.RepeatMode currentRepeatMode()
    {
        Playlist.RepeatMode result = savedRepeatMode();
        if (result == null)
        {
            if (playlist != null)
            {
                result = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                result = audioService.getRepeatMode();
            }
            else
            {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * Same order as currentRepeatMode, with SEQUENTIAL as the stored default and last resort.
     */
    private Playlist.ShuffleMode currentPlaylistMode()
    {
        Playlist.ShuffleMode result = savedPlaylistMode();
        if (result == null)
        {
            if (playlist != null)
            {
                result = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                result = audioService.getShuffleMode();
            }
            else
            {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF. valueOf throws IllegalArgumentException if the stored
     * text is not a RepeatMode constant name, so only names written by setRepeatMode belong there.
     */
    private Playlist.RepeatMode savedRepeatMode()
    {
        final Playlist.RepeatMode result;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            result = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        else
        {
            result = null;
        }

        return result;
    }

    /**
     * Same as savedRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode savedPlaylistMode()
    {
        final Playlist.ShuffleMode result;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            result = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        else
        {
            result = null;
        }

        return result;
    }

    /**
     * Scrolls to the first fully visible position saved by saveListState, or to 0 when none is
     * stored, using the activity-private preferences.
     */
    private void restoreListIndex()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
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
     * findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, as with an
     * empty list or a row taller than the view; that is stored as 0. The playlist's state name and
     * current index are stored beside it.
     */
    private void saveListState()
    {
        if (layoutManager != null)
        {
            // Save the current position in the list
            //
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1)
                pos = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", pos);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Keeps share as an always-shown action with its icon or removes it, and keeps refresh only
     * when the playlist can be refreshed. refreshItem is cached for the spinner, and a spinner
     * requested earlier starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem item;

        if (shareMenuEnabled) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
            {
                // The animation was requested before the menu existed
                //
                startRefreshAnimation();
            }
        } else {
            // With no refresh item, startRefreshAnimation will only set the pending flag.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entry matching the current shuffle and repeat modes each time the menu
     * opens; any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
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
                Playlist.ShuffleMode mode = currentPlaylistMode();
                int id;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                }
                else
                {
                    id = R.id.shuffle_mode_on;
                }

                menuItem = subMenu.findItem(id);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode mode = currentRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                menuItem = subMenu.findItem(id);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean resultValue = false;

        switch (item.getItemId()) {
            // Answers with a no-current-track toast in all cases.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                resultValue = true;
            }
            break;

            case R.id.refresh: {
                // The scroll position is saved before expanding so the new list can return to it.
                saveListState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                resultValue = true;
            }
            break;

            case R.id.repeat_mode_all: {
                // Repeat changes from the menu need a playlist; without one the item goes on to
                // the superclass.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    resultValue = true;
                }
            }
            break;

            case R.id.repeat_mode_off: {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    resultValue = true;
                }
            }
            break;

            case R.id.repeat_mode_single: {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    resultValue = true;
                }
            }
            break;

            // Share text, in order of preference: the service's now-playing text when it has a
            // track, plus the item's file when that item is a link; otherwise the described
            // current track of the local playlist; otherwise the app name. For example, a
            // now-playing text with a link item gives the listening_to text, a space, then the
            // file.
            case R.id.share: {
                String shareString = "";
                if (audioService != null && audioService.hasTrack())
                {
                    // Share the name of the track that's playing
                    //
                    String nowPlaying = audioService.getNowPlayingText();
                    // The no_track placeholder text isn't treated as a title.
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        shareString = getString(R.string.listening_to, nowPlaying);
                    }

                    // Links also share their address
                    //
                    AudioItem d = audioService.getCurrentItem();
                    if (d != null && d.isLink())
                    {
                        if (shareString.length() > 0)
                        {
                            shareString = shareString + " ";
                        }
                        shareString = shareString + d.file;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    shareString = describeTrack(playlist.getCurrentItem());
                }

                // An empty result falls back to listening_to with the app's name.
                String shareText = shareString.length() == 0
                        ? getString(R.string.listening_to, AppIdentity.getName(this, appNameIndex))
                        : shareString;

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                resultValue = true;
            }
            break;

            case R.id.shuffle_mode_off: {
                // resultValue stays false, so after the mode changes the selection also goes to
                // the superclass.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                resultValue = false;
            }
            break;

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                resultValue = false;
            }
            break;

            case R.id.stop: {
                // Stop is sent as a service intent; the item counts as handled even with no
                // service.
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));

                resultValue = true;
            }
            break;

            default:
                break;
        }

        // Items not handled here go to the superclass.
        return (resultValue || super.onOptionsItemSelected(item));
    }

    /**
     * True when the service is bound and its playlist isSameAs the local one; most control updates
     * and transport actions depend on this.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null
            && playlist != null
            && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Builds the per-track menu for the row at the given index. Every entry's item id is that
     * index and its group id names the action that onContextItemSelected switches on: 6 track
     * info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share. An invalid index adds
     * nothing.
     */
    @Override
    public final void onCreateContextMenu(
            ContextMenu menu, int order) {
        if (playlist != null && playlist.isValidIndex(order))
        {
            final AudioItem d = playlist.getItem(order);
            if (d != null)
            {
                // Context menu header is the track title
                //
                menu.setHeaderTitle(d.title);

                menu.add(6, order, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs a phone; hasPhoneService also allows it when no telephony
            // manager exists.
            if (ringtoneEnabled && hasPhoneService())
            {
                menu.add(1, order, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                menu.add(2, order, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(3, order, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(4, order, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem inputItem)
    {
        // The item id is the track index from onCreateContextMenu; -1 goes straight to the
        // superclass.
        final int id = inputItem.getItemId();

        if (id != -1)
        {
            int group = inputItem.getGroupId();
            switch (group)
            {
                case 6:     // Track Info
                    if (playlist != null)
                    {
                        AudioItem d = playlist.getItem(id);
                        if (d != null)
                        {
                            // The item is stored first because onPrepareDialog reads pendingItem
                            // to start the info task behind the progress dialog.
                            pendingItem = d;
                            showDialog(ProgressDialogId);
                        }
                    }
                    break;

                case 1: // Make Ringtone from Selected Item
                    if (ringtoneEnabled)
                    {
                        // Setting a sound needs both write-settings access and storage permission.
                        // Without write-settings the user is sent to the system screen first and
                        // onActivityResult continues with requestStoragePermission; with it the
                        // storage check runs now. Codes 1, 2 and 3 carry the sound type through
                        // both steps.
                        if (canWriteSettings())
                        {
                            requestStoragePermission(1, id);
                        }
                        else
                        {
                            requestWriteSettings(1, id);
                        }
                    }

                    break;

                case 2: // Make Notification Sound from Selected Item
                    // Same two-step flow as the ringtone entry, under code 2.
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(2, id);
                        }
                        else
                        {
                            requestWriteSettings(2, id);
                        }
                    }

                    break;

                case 3: // Make Alarm Sound from Selected Item
                    // Same two-step flow, under code 3.
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(3, id);
                        }
                        else
                        {
                            requestWriteSettings(3, id);
                        }
                    }

                    break;

                case 4: // Share Selected Item
                    if (shareEnabled)
                    {
                        Intent intent = null;

                        // Shares the described track, or the app name when the description is
                        // empty; a missing playlist or item shows a toast instead.
                        if (playlist != null) {
                            AudioItem d = playlist.getItem(id);
                            if (d != null) {
                                String description = describeTrack(d);
                                String title = description.length() == 0
                                        ? getString(R.string.listening_to,
                                                AppIdentity.getName(this, appNameIndex))
                                        : description;

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, title);
                            } else {
                                Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        } else {
                            Toast toast = Toast.makeText(this,
                                    R.string.error_no_playlist, Toast.LENGTH_LONG);
                            toast.show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }

                    break;

                case 11:    // Download the track and play it when it's cached
                    // Queues a download and starts the track once it is cached; live streams and
                    // items that aren't downloadable are skipped. The play intent names the track
                    // index, playlist id and manager prefix, and carries a PendingIntent for
                    // loading the saved playlist file.
                    if (playlist != null)
                    {
                        AudioItem d = playlist.getItem(id);
                        if (d != null && d.isDownloadable() && !d.type.isLiveStream())
                        {
                            // Each PendingIntent gets its own request code from
                            // RequestCodes.next(); PendingIntents whose intents differ only in
                            // extras and share a request code are treated as the same one.
                            int intentId = RequestCodes.next();

                            Playlist currentPlaylist = playlist;
                            String title = d.title;

                            Intent playTrackIntent = new Intent(
                                    "com.ixlerel.dev5820.app63127.audio.action.PLAY", null,
                                    this,
                                    AudioService.class);

                            playTrackIntent.putExtra(
                                    "com.ixlerel.dev5820.app63127.extra.TRACK_INDEX", id);

                            playTrackIntent.putExtra(
                                    "com.ixlerel.dev5820.app63127.extra.PLAYER_TYPE", 0);

                            if (currentPlaylist != null)
                            {
                                playTrackIntent.putExtra(
                                        "com.ixlerel.dev5820.app63127.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }

                            playTrackIntent.putExtra(
                                    "com.ixlerel.dev5820.app63127.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audioplayer_1577832286_9f01ebd745_3b47891a9b_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                playTrackIntent.putExtra("com.ixlerel.dev5820.app63127.extra.TITLE",
                                        title);
                            }

                            Intent playlistLoadIntent
                                    = Audioplayer_1577832286_9f01ebd745_3b47891a9b_PlaylistManager.createLoadIntent(
                                            this, "Audioplayer_1577832286_9f01ebd745_3b47891a9b_playlist.json");

                            playTrackIntent.putExtra(
                                    "com.ixlerel.dev5820.app63127.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this,
                                            RequestCodes.next(),
                                            playlistLoadIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(
                                    this, intentId,
                                    playTrackIntent, 0);

                            // With the cache service connected the download is queued directly;
                            // otherwise a DOWNLOAD intent with AUTOPLAY true asks
                            // AudioCacheService to fire the play intent after caching.
                            if (pendingIntent != null) {
                                if (cacheService != null)
                                {
                                    cacheService.queueDownload(d.file, false, true, pendingIntent);
                                }
                                else
                                {
                                    // Caching and error handling is done by the service.
                                    //
                                    Intent cacheIntent = new Intent(
                                            "com.ixlerel.dev5820.app63127.AudioCache.action.DOWNLOAD", null,
                                            this.getApplicationContext(),
                                            AudioCacheService.class);
                                    cacheIntent.putExtra(
                                            "com.ixlerel.dev5820.app63127.extra.FROM_URI", d.file);

                                    cacheIntent.putExtra(
                                            "com.ixlerel.dev5820.app63127.extra.AUTOPLAY",
                                            true);

                                    cacheIntent.putExtra(
                                            "com.ixlerel.dev5820.app63127.extra.AUTOPLAY_INTENT", pendingIntent);

                                    this.startService(cacheIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast toast = Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }
                    }

                    break;

                case 12:    // Download the track
                    if (playlist != null)
                    {
                        AudioItem d = playlist.getItem(id);
                        // Download without playing, for downloadable non-stream items; the
                        // fallback intent sets AUTOPLAY to false and carries no play intent.
                        if (d != null && d.isDownloadable() && !d.type.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(d.file);
                            }
                            else {
                                Intent cacheIntent = new Intent(
                                        "com.ixlerel.dev5820.app63127.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra(
                                        "com.ixlerel.dev5820.app63127.extra.FROM_URI", d.file);

                                cacheIntent.putExtra(
                                        "com.ixlerel.dev5820.app63127.extra.AUTOPLAY",
                                        false);

                                this.startService(cacheIntent);
                            }
                        }
                    }

                    break;

                case 13:
                    // This action needs the connected cache service; without it nothing happens,
                    // though the item still counts as handled.
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem d = playlist.getItem(id);
                        if (d != null)
                        {
                            cacheService.downloadFrom(d.file);
                        }
                    }

                    break;

                case 14:
                    // Groups 14 and 15 both start the track at the index.
                    playTrack(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrack(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:    // Pause the track
                    // Pause acts only when the service holds this playlist and the index is its
                    // current track; the resume position is cleared first.
                    if (audioService != null
                            && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(id))
                    {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);

                        startService(new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass()));
                    }

                    break;

                case 17:    // Stop the track
                    // Stop follows the same rule as pause.
                    if (audioService != null
                            && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(id))
                    {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);

                        startService(new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass()));
                    }

                    break;

                case 18:    // Clear track cache
                    if (audioService != null
                            && playlist != null)
                    {
                        // For the playing track, playback seeks to the start before its cache is
                        // cleared, and the list redraws even if the cache service is absent. For
                        // other tracks the cache is cleared only through a connected cache
                        // service.
                        boolean trackNowPlaying
                                = playlist.isSameAs(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(id);

                        boolean cacheCleared = false;
                        if (trackNowPlaying)
                        {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);

                            if (cacheService != null)
                            {
                                cacheService.clearCache(playlist.getFile(id), 0);
                            }
                            cacheCleared = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.clearCache(playlist.getFile(id), 0);
                            cacheCleared = true;
                        }

                        if (cacheCleared)
                        {
                            RecyclerView.Adapter ad = recyclerView.getAdapter();
                            if (ad != null)
                            {
                                ad.notifyDataSetChanged();
                            }
                        }
                    }

                    break;

                case 19:    // Delete cached track
                    // Deletes the cached file directly or, without the cache service, through a
                    // DELETE intent.
                    if (playlist != null)
                    {
                        AudioItem d = playlist.getItem(id);
                        if (d != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.delete(d.file);
                            }
                            else
                            {
                                Intent intent = new Intent(
                                        "com.ixlerel.dev5820.app63127.AudioCache.action.DELETE", null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.ixlerel.dev5820.app63127.extra.FROM_URI", d.file);
                                this.startService(intent);
                            }
                        }
                    }

                    break;

                default:
                    return super.onContextItemSelected(inputItem);
            }

            // Any recognised group reports the item as handled, even when its conditions left
            // nothing to do.
            return true;
        }

        return super.onContextItemSelected(inputItem);
    }

    /**
     * Stores code and index, then checks WRITE_EXTERNAL_STORAGE. When it is missing the request
     * goes through an explanation dialog if the platform asks for one, or straight to
     * requestPermissions, and onRequestPermissionsResult finishes the job. When it is granted, the
     * sound is set now and the pending values are cleared.
     */
    private void requestStoragePermission(int requestCode, int arg)
    {
        pendingRequestCode = requestCode;
        pendingArg = arg;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Explain why the permission is needed before asking again
                //
                final String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Only OK leads to the permission request, using the code stored before
                        // the dialog; Cancel and any other button drop the pending request.
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingArg = -1;
                                return;

                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audioplayer_1577832286_9f01ebd745_3b47891a9b.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                return;

                            default:
                                pendingRequestCode = -1;
                                pendingArg = -1;
                                return;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
                {

                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingArg = -1;
                    }
                };
                showConfirmDialog(message, onClickListener, onCancelListener);
                return;
            }

            // The same code comes back in onRequestPermissionsResult and picks the sound type
            // there.
            ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }

        // Codes map to sound types: 1 ringtone, 2 notification, 3 alarm; any other code sets
        // nothing.
        switch (requestCode)
        {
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

        pendingRequestCode = -1;
        pendingArg = -1;
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; dismissing with
     * back or an outside touch goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    /**
     * Maps request codes 1 to 3 back to sound types and sets the sound for pendingArg when the
     * first grant result is PERMISSION_GRANTED. An empty grant array, as when the request is
     * interrupted, does nothing. The pending values are cleared in every case, including codes
     * passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingArg, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingArg = -1;
    }

    /**
     * Stores code and index and explains why write-settings access is needed; OK opens the system
     * write-settings screen for this app with request code 50, which onActivityResult handles.
     */
    private void requestWriteSettings(int requestCode, int arg)
    {
        pendingRequestCode = requestCode;
        pendingArg = arg;

        final String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingArg = -1;
                        return;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI points the settings screen at this app's own entry.
                        intent.setData(Uri.parse("package:com.ixlerel.dev5820.app63127"));

                        startActivityForResult(intent, 50);
                        return;

                    default:
                        pendingRequestCode = -1;
                        pendingArg = -1;
                        return;
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
        {

            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingArg = -1;
            }
        };

        showConfirmDialog(message, onClickListener, onCancelListener);
    }

    /**
     * Write-settings is a special permission only from API 23 (M); older releases grant it with
     * the manifest.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this)
                : true;
    }

    // Called when the track information is ready.
    //
    private void showTrackInfo(
            final AudioItem audioItem,
            final ShoutcastInfo streamInfo)
    {
        // Clears the loading state at once, then posts the dialog work to the handler because the
        // result can arrive from a task callback. The posted code removes the progress dialog,
        // builds the dialog texts and shows the info dialog.
        loadTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(ProgressDialogId);

                    // Stream details are used only when info exists and isn't the shared empty
                    // instance, which is compared by identity.
                    if (streamInfo != null
                            && streamInfo != ShoutcastInfo.empty())
                    {
                        String separatorString =
                                System.getProperty("line.separator");
                        // A song title is appended after two line breaks; for example title
                        // "Radio" and song "News" give "Radio", a blank line, then "News".
                        if (streamInfo.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = audioItem.title + separatorString + separatorString
                                        + streamInfo.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = audioItem.title;
                        }

                        // Stream summary: online or offline from a non-zero status, then current
                        // and unique listeners, peak, maximum and bitrate, one per line.
                        trackInfoShoutcast =
                                getString(streamInfo.status != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)
                                        + separatorString
                                        + getString(R.string.metadata_current_listeners,
                                                streamInfo.currentListeners, streamInfo.uniqueListeners)
                                        + separatorString
                                        + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners)
                                        + separatorString
                                        + getString(R.string.metadata_max_listeners, streamInfo.maxListeners)
                                        + separatorString
                                        + getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are reset to empty, so onPrepareDialog hides those
                    // sections; the scroll offset starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(TrackInfoDialogId);
                    isNewBadHtml(audioItem.file);
                }
            });
        }
    }

    // Returns true if the address differs from the last one whose
    // metadata request failed.
    //
    private boolean isNewBadHtml(String file)
    {
        // A null file counts as already failed; while lastBadHtml is null any non-null file counts
        // as new.
        return file != null && !file.equals(lastBadHtml);
    }

    /**
     * Builds a dialog the first time an id is shown. The info dialog's inflated view is kept in
     * trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can read its scroll
     * offset; OK and cancel both clear showingTrackInfo. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        final Dialog newDialog;
        switch (id)
        {
            case TrackInfoDialogId:
            {
                LayoutInflater trackInfo = LayoutInflater.from(this);
                trackInfoView = trackInfo.inflate(R.layout.audio_track_info, null);

                newDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            }
            break;

            // Indeterminate progress shown while track info loads. Cancelling it stops the running
            // task and removes the dialog so the next request builds a new one; with no task
            // running, cancel only closes it.
            case ProgressDialogId:
                // onCancel invoked when user presses BACK key
                //
                ProgressDialog progDialog = new ProgressDialog(this);
                newDialog = progDialog;

                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (loadTask != null)
                        {
                            loadTask.cancel(true);
                            loadTask = null;
                            pendingItem = null;
                            removeDialog(ProgressDialogId);
                        }
                    }
                });
                break;

            default:
                newDialog = super.onCreateDialog(id);
                break;
        }

        return newDialog;
    }

    /**
     * Runs on every show. For the info dialog it fills the title, with a no-title text when empty,
     * and shows each heading, line and text trio only when its string is non-empty. For the
     * progress dialog it starts the info load for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialogView)
    {
        super.onPrepareDialog(id, dialogView);

        if (id == TrackInfoDialogId)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView tv = (TextView) trackInfoView
                                        .findViewById(R.id.title_text);
                if (tv != null)
                {
                    if (trackInfoTitle != null
                            && trackInfoTitle.length() > 0)
                    {
                        tv.setText(trackInfoTitle);
                    }
                    else
                    {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }

                View headingView = trackInfoView
                                        .findViewById(R.id.artist_heading);
                View lineView = trackInfoView
                                        .findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView
                                        .findViewById(R.id.artist_text);

                if (trackInfoArtist != null
                        && trackInfoArtist.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (tv != null)
                    {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }

                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView
                                        .findViewById(R.id.album_heading);
                lineView = trackInfoView
                                        .findViewById(R.id.album_line);
                tv = (TextView) trackInfoView
                                        .findViewById(R.id.album_text);

                if (trackInfoAlbum != null
                        && trackInfoAlbum.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (tv != null)
                    {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }

                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView
                                        .findViewById(R.id.year_heading);
                lineView = trackInfoView
                                        .findViewById(R.id.year_line);
                tv = (TextView) trackInfoView
                                        .findViewById(R.id.year_text);

                if (trackInfoYear != null
                        && trackInfoYear.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (tv != null)
                    {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }

                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView
                    .findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView
                        .findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null
                        && trackInfoShoutcast.length() > 0)
                {
                    if (headingView != null)
                    {
                       headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (tv != null)
                    {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                       headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }

                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView
                                        .findViewById(R.id.description_heading);
                lineView = trackInfoView
                                        .findViewById(R.id.description_line);
                tv = (TextView) trackInfoView
                                        .findViewById(R.id.description_text);

                if (trackInfoDescription != null
                        && trackInfoDescription.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (tv != null)
                    {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position
                        //
                        final ScrollView scrollView = (ScrollView)
                            trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after the new text has been laid
                            // out, when the scroll view knows its content height.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(
                                            0,
                                            trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }

                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == ProgressDialogId)
        {
            // Live streams fetch stream info unless the same address already failed, assets are
            // read through an asset file descriptor, and anything else goes through FileInfoTask.
            // Each path stores its task in loadTask so cancel can stop it, and asset and file
            // results are shown without stream info.
            final AudioItem d = pendingItem;

            if (d != null)
            {
                if (d.type.isLiveStream())
                {
                    // Skip streams whose metadata request already failed
                    //
                    if (isNewBadHtml(d.file))
                    {
                        pendingItem = d;

                        InputTaskComplete complete = new InputTaskComplete()
                        {
                           @Override
                           public final void update(Object input)
                           {
                               showTrackInfo(d, (ShoutcastInfo) input);
                           }
                        };

                        StreamInfoTask streamTask = new StreamInfoTask(complete);
                        loadTask = streamTask;

                        streamTask.execute(new String[] {d.file});
                        return;
                    }

                    // A stream whose address matches lastBadHtml, or that has no address, shows
                    // the dialog at once without a request.
                    showTrackInfo(d, ShoutcastInfo.empty());
                    return;
                }

                pendingItem = d;

                InputTaskComplete complete = new InputTaskComplete()
                {
                   @Override
                   public final void update(Object input)
                   {
                       showTrackInfo(
                               d,
                               ShoutcastInfo.empty());
                   }
                };

                if (d.isAsset())
                {
                    AssetTask assetTask = new AssetTask(complete);
                    loadTask = assetTask;

                    try {
                        String file = d.file;
                        // Assets live under the playlist folder when one is set; for example
                        // folder "tracks" and file "a.mp3" open "tracks/a.mp3".
                        String assetFolder = playlist != null ? playlist.folder : null;
                        String filename = assetFolder != null && !"".equals(assetFolder)
                                ? assetFolder + "/" + file
                                : file;

                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        return;
                    } catch (IOException e) {
                        // openFd throws IOException when the asset is missing or stored
                        // compressed; the info dialog still opens, without file details, after the
                        // progress dialog is removed.
                        e.printStackTrace();

                        loadTask = null;
                        pendingItem = null;

                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(ProgressDialogId);

                                    showTrackInfo(d, ShoutcastInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }

                FileInfoTask fileTask = new FileInfoTask(complete);
                loadTask = fileTask;

                fileTask.execute(new String[] {d.file});
                return;
            }

            // With no pending item there is nothing to load, so the progress dialog is dismissed
            // on the next pass of the message loop.
            if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(ProgressDialogId);
                    }
                });
            }
        }
    }

    /**
     * Request code 50 is the return from the write-settings screen. If access is now granted and a
     * request is pending, the storage permission step follows; otherwise the pending request is
     * dropped. Every result also goes to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Returned from the write settings screen
        //
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingArg != -1)
                    requestStoragePermission(pendingRequestCode, pendingArg);
            }
            else
            {
                pendingRequestCode = -1;
                pendingArg = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * A missing telephony manager counts as a phone; otherwise any phone type but NONE does.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        return tm == null
                || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks, in order: external storage mounted, a playlist, a valid index with an item, not a
     * live stream, and a phone when the type is RINGTONE; each failure shows its own toast. On
     * success SetRingtoneService receives the item, the playlist folder and the type, and answers
     * with a RINGTONE_SET or ERROR broadcast.
     */
    private void setRingtone(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem d = null;

                if (playlist.isValidIndex(index))
                {
                    d = playlist.getItem(index);
                }

                if (d != null) {
                    if (d.type.isLiveStream()) {
                        Toast toast = Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        ringtoneTypeName(type)),
                                        Toast.LENGTH_LONG);
                        toast.show();
                    }
                    else
                    {
                        boolean hasPhoneService = hasPhoneService();
                        if (hasPhoneService
                                || type != RingtoneManager.TYPE_RINGTONE)
                        {
                            Intent setRingtoneIntent = new Intent(this,
                                                                SetRingtoneService.class);
                            setRingtoneIntent.putExtra(
                                    "com.ixlerel.dev5820.app63127.SetRingtoneService.AUDIO_ITEM",
                                    d);

                            setRingtoneIntent.putExtra(
                                    "com.ixlerel.dev5820.app63127.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            setRingtoneIntent.putExtra(
                                    "com.ixlerel.dev5820.app63127.SetRingtoneService.RINGTONE_TYPE", type);

                            startService(setRingtoneIntent);
                        }
                        else
                        {
                            Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                } else {
                    Toast toast = Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            Toast toast = Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                                                    ringtoneTypeName(type)),
                                                    Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Localised name of a RingtoneManager type for the error toasts; callers pass only the three
     * handled types, and anything else throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * True only for the MEDIA_MOUNTED state; read-only media counts as unavailable.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // Builds the "listening to" text for a track: title, details and link.
    //
    private String describeTrack(AudioItem item)
    {
        // Joins the title with any artist, album and year in parentheses, comma-separated, then
        // adds the file for links; with no title the file alone is used. For example title "Song",
        // artist "Ann", no album and year "1999" give "Song (Ann, 1999)". The result is always
        // formatted through listening_to.
        String description = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";
                    if (hasArtist)
                    {
                        String withArtist = details + artist;
                        details = hasAlbum ? withArtist + ", " + album : withArtist;
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        details = details + album;
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        details = details + year;
                    }
                    title = details + ")";
                }

                description = item.isLink()
                        ? (title.length() > 0 ? title + " " : title) + item.file
                        : title;
            }
            else
            {
                String file = item.file;
                if (file != null && file.length() > 0)
                {
                    description = item.file;
                }
            }
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * Routes the control buttons. Previous and next go to the service only when it plays this
     * playlist; otherwise they move the local current index and redraw the list. Shuffle toggles
     * between two modes and repeat cycles through three, each with a toast.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            final int id = v.getId();
            if (id == R.id.play)
            {
                // Play hands the local playlist to the service and starts its current index, or 0
                // without a playlist.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;

                    Intent startIntent = new Intent(
                            audioService.getPlayAction(), null,
                            this, audioService.getClass());

                    int playPosition = playlist != null
                            ? playlist.getCurrentIndex()
                            : 0;

                    startIntent.putExtra(
                            "com.ixlerel.dev5820.app63127.extra.TRACK_INDEX",
                            playPosition);

                    startIntent.putExtra(
                            "com.ixlerel.dev5820.app63127.extra.PLAYER_TYPE",
                            0);

                    startService(startIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(),
                            null,
                            this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(),
                            null,
                            this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                // Moving locally doesn't start playback; it only changes which row is current.
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(),
                            null,
                            this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter ad =
                            recyclerView.getAdapter();

                    if (ad != null)
                    {
                        ad.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(),
                            null,
                            this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter ad =
                            recyclerView.getAdapter();

                    if (ad != null)
                    {
                        ad.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // The toggle works from the effective mode of currentPlaylistMode, so a stored
                // preference wins over the playlist's own field.
                if (currentPlaylistMode()
                        == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycles off -> single track -> all tracks -> off
                //
                Playlist.RepeatMode mode = currentRepeatMode();
                switch (mode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Shows the spinner as the refresh item's action view, or records the request in
     * startProgressWhenReady until onCreateOptionsMenu finds the item.
     */
    private void startRefreshAnimation()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else
        {
            // Start it once the menu item exists
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the refresh icon and drops any pending spinner request.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
            MenuItemCompat.setActionView(refreshItem, (View) null);

        startProgressWhenReady = false;
    }

    /**
     * Refreshes the controls from the service. While the service plays this playlist the seek bar
     * is enabled with the track duration as maximum, title, position and total time follow the
     * service, and progressUpdater is scheduled if playing. Otherwise everything resets to 0:00
     * and no track, blinking stops and the list redraws. The seek bar is looked up on each call,
     * and nothing happens without one.
     */
    private void updateNowPlaying()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService != null
                    && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service when the title view was dropped, no
                    // status exists, or the status is the no-track text, so a newer text from a
                    // broadcast isn't overwritten.
                    if (trackTitleView == null
                            || statusText == null
                            || statusText.equals(
                                    getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // -1 from the service means no position or duration yet, shown as 0:00.
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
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

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only while this playlist is playing; the current time
                // follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist())
                            {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // The service isn't playing this playlist.
            //
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();

            RecyclerView.Adapter ad = recyclerView.getAdapter();
            if (ad != null)
            {
                ad.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist if it is no older than the given
     * age; 0 accepts no saved copy. The answer comes back as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMilliseconds)
    {
        Intent getIntent =
                new Intent("com.ixlerel.dev5820.app63127.Audioplayer_1577832286_9f01ebd745_3b47891a9b.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Audioplayer_1577832286_9f01ebd745_3b47891a9b_PlaylistManager.class);

        getIntent.putExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.FILENAME",
                    "Audioplayer_1577832286_9f01ebd745_3b47891a9b_playlist.json");

        getIntent.putExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

        this.startService(getIntent);
    }

    /**
     * Hands the playlist to the manager through setCurrentPlaylist before the SAVE request, since
     * the intent carries only the file name.
     */
    private void savePlaylist()
    {
        Intent saveIntent =
                new Intent("com.ixlerel.dev5820.app63127.Audioplayer_1577832286_9f01ebd745_3b47891a9b.PlaylistManager.action.SAVE",
                        null,
                        this,
                        Audioplayer_1577832286_9f01ebd745_3b47891a9b_PlaylistManager.class);

        saveIntent.putExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.FILENAME",
                    "Audioplayer_1577832286_9f01ebd745_3b47891a9b_playlist.json");

        Audioplayer_1577832286_9f01ebd745_3b47891a9b_PlaylistManager.setCurrentPlaylist(playlist);

        this.startService(saveIntent);
    }

    /**
     * Exactly one of play and pause is made visible: pause when playing and the service holds this
     * playlist, play otherwise. The buttons are looked up again if the fields are empty.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        final boolean showPause = isPlaying && isPlayingThisPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shuffle on keeps the current icon tinted with toolbarColor; sequential and any other mode
     * reset the icon and use accentColor, so the active state stands out.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;

                case SHUFFLE:
                    btn.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    return;

                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the plain icon in accentColor; ONE_TRACK shows the single-repeat icon and
     * ALL_TRACKS the plain icon, both finishing in toolbarColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null)
        {
            switch (mode)
            {
                case OFF:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;

                case ONE_TRACK:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    img.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    return;

                case ALL_TRACKS:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    img.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    return;

                default:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One toast is reused so quick mode changes replace the text instead of queuing several
     * toasts; empty messages are ignored.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Looks the total time view up on first use; a missing view is skipped.
     */
    private void setTotalTime(String timeString)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Same lazy lookup as setTotalTime; blinking and stopBlink work on the view found here.
     */
    private void setCurrentTime(String timeString)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * statusText is updated even when the title view can't be found, so the text is still saved
     * and restored later.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    private void stopBlink()
    {
        // Only acts once the current time view has been found, and leaves it visible.
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // True if the cache service has the file on storage
    //
    private boolean isCachedFileAvailable(String file)
    {
        // File.exists touches storage; CacheSyncTask calls this from its background thread.
        return cacheService != null
                && file != null
                && file.length() > 0
                && new File(cacheService.getFilePath(file)).exists();
    }

    // Lets the service use the given playlist, keeping its current track.
    //
    private void mergePlaylistWithService(Playlist list)
    {
        // If the service has a playlist, Playlist.sync runs and, unless the service list matches
        // the local field, the new list must be isSameAs the service's or nothing is handed over.
        // The service's current item is then found in the new list: its index if it still points
        // at that item, else by item, else by file, and a valid result becomes the new current
        // index. Playback state is copied before the service receives the list with resume
        // position 0.
        if (audioService != null && list != null)
        {
            Playlist backupList = audioService.getPlaylist();

            if (backupList != null)
            {
                Playlist.sync();
                // The check uses the playlist field, which both callers set to the same object as
                // list beforehand.
                if (!backupList.matches(playlist))
                {
                    if (!backupList.isSameAs(list))
                    {
                        return;
                    }

                    // Find the service's current track in the new list
                    //
                    int newIndex = backupList.getCurrentIndex();
                    if (newIndex == -1
                            || !AudioItem.areSame(
                                backupList.getItem(newIndex),
                                    audioService.getCurrentItem()))
                    {
                        AudioItem currentItem
                                = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            newIndex = list.indexOf(currentItem);

                            // Couldn't match the item, then try by file...
                            //
                            if (newIndex == -1)
                            {
                                newIndex = list.indexOfFile(
                                        currentItem.file);
                            }
                        }
                        else
                        {
                            newIndex = -1;
                        }
                    }

                    if (list.isValidIndex(newIndex))
                    {
                        list.setCurrentIndex(newIndex);
                    }
                }

                list.state = audioService.getPlaybackState();
            }

            audioService.setPlaylist(list);
            audioService.resumePosition = 0;
        }
    }

    @Override
    protected void onUserLeaveHint() {}

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.ixlerel.dev5820.app63127.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.ixlerel.dev5820.app63127.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies manager results. Loaded and expanded playlists replace the local one, take the saved
     * modes, are merged into the service and shown; a failed load falls back to expanding; an
     * expand error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();
            if ("com.ixlerel.dev5820.app63127.Audioplayer_1577832286_9f01ebd745_3b47891a9b.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction))
            {
                // Computed before the playlist field changes, so it tells whether the service held
                // the old local playlist, or none at all.
                boolean sameList = audioService != null
                        && (
                            audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentPlaylistMode();
                Playlist newPlaylist = Audioplayer_1577832286_9f01ebd745_3b47891a9b_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylistWithService(playlist);
                    updateAdapter();
                    updateShuffleIndicator(currentPlaylistMode());
                    updateRepeatIndicator(currentRepeatMode());
                    // A loaded playlist is saved again straight away; the expanded branch below
                    // relies on the manager saving after expanding instead.
                    savePlaylist();

                    // audioService is non-null whenever sameList is true.
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    updateNowPlaying();

                    // A paused service on this playlist restarts the blinking current time.
                    if (audioService != null
                            && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
                return;
            }

            if ("com.ixlerel.dev5820.app63127.Audioplayer_1577832286_9f01ebd745_3b47891a9b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction))
            {
                // Fall back to expanding the playlist
                //
                expandPlaylist();
                return;
            }

            if ("com.ixlerel.dev5820.app63127.Audioplayer_1577832286_9f01ebd745_3b47891a9b.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction))
            {
                boolean sameList = audioService != null
                        && (
                            audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentPlaylistMode();
                Playlist newPlaylist = Audioplayer_1577832286_9f01ebd745_3b47891a9b_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylistWithService(playlist);

                    updateAdapter();
                    updateShuffleIndicator(currentPlaylistMode());
                    updateRepeatIndicator(currentRepeatMode());

                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                // The spinner stops even when the manager returned no playlist.
                stopRefreshAnimation();
                return;
            }

            // Only ERROR carries a status to act on; PLAYLIST_SAVED needs nothing here.
            if (!"com.ixlerel.dev5820.app63127.Audioplayer_1577832286_9f01ebd745_3b47891a9b.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)
                    && "com.ixlerel.dev5820.app63127.Audioplayer_1577832286_9f01ebd745_3b47891a9b.PlaylistManager.broadcast.ERROR".equals(intentAction))
            {
                String statusCodeString =
                        intent.getStringExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.STATUS");

                if (statusCodeString != null)
                {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus statusCode =
                            PlaylistStatus.valueOf(statusCodeString);

                    switch (statusCode)
                    {
                        case ERROR_SAVING:
                            return;

                        case ERROR_LOADING:
                            return;

                        // Only an expand error has a visible effect: the spinner stops.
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Turns service broadcasts into control updates, but only while the service plays the same
     * playlist as this activity.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();
            if (!isPlayingThisPlaylist())
            {
                // Ignore broadcasts for other playlists
                //
                return;
            }

            if ("com.ixlerel.dev5820.app63127.broadcast.STATE_CHANGED".equals(intentAction))
            {
                String stateString =
                        intent.getStringExtra("com.ixlerel.dev5820.app63127.extra.STATE");

                intent.getIntExtra("com.ixlerel.dev5820.app63127.extra.PLAYER_TYPE", 0);

                // A missing STATE extra passes null to valueOf, which throws NullPointerException,
                // and an unknown name throws IllegalArgumentException.
                switch (AudioService.PlaybackState.valueOf(stateString))
                {
                    // Preparing shows the new title and the pause button and resets the position
                    // to 0:00 before audio starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;

                    // Stopped looks the seek bar up again since onStop may have dropped it, resets
                    // position and buttons, and blanks a real title while leaving the no_track
                    // text as it is.
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        stopBlink();

                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }

                        break;

                    // Playing refreshes all controls, which also reschedules progressUpdater.
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    // Paused shows play and starts the blinking time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }

                        break;

                    default:
                        break;
                }

                // The list redraws after every state change so row indicators follow the player.
                RecyclerView.Adapter ad =
                        recyclerView.getAdapter();

                if (ad != null)
                {
                    ad.notifyDataSetChanged();
                }
                return;
            }

            if ("com.ixlerel.dev5820.app63127.broadcast.POSITION_CHANGED".equals(intentAction))
            {
                // Position updates are ignored while the seek bar is not set.
                if (seekBar != null)
                {
                    int curPosition
                            = intent.getIntExtra("com.ixlerel.dev5820.app63127.extra.SEEK_POSITION",
                                                    0);

                    seekBar.setProgress(curPosition);

                    setCurrentTime(TimeFormatter.format(curPosition));
                }
                return;
            }

            if ("com.ixlerel.dev5820.app63127.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction))
            {
                String nowPlayingText =
                        intent.getStringExtra("com.ixlerel.dev5820.app63127.extra.NOW_PLAYING_TEXT");

                // An empty or missing text becomes no_track; a non-empty text is blanked while the
                // service is stopped and a real title is showing.
                if (nowPlayingText != null &&
                            nowPlayingText.length() != 0)
                {
                    if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }
                else
                {
                    nowPlayingText = getString(R.string.no_track);
                }

                setTrackTitle(nowPlayingText);
                return;
            }

            // TRACK_CHANGED needs nothing here; ERROR shows its message in the title when one is
            // given.
            if (!"com.ixlerel.dev5820.app63127.broadcast.TRACK_CHANGED".equals(intentAction)
                    && "com.ixlerel.dev5820.app63127.broadcast.ERROR".equals(intentAction))
            {
                String errorMessage =
                        intent.getStringExtra("com.ixlerel.dev5820.app63127.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with
    // the files on storage and the player's state.
    //
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Activity whose playlist, cache service and audio service the task reads; doInBackground
         * and onPostExecute dereference it.
         */
        Audioplayer_1577832286_9f01ebd745_3b47891a9b activity;

        /**
         * Redraws the list only when the task wasn't cancelled and reported a change.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            boolean playlistChanged = (Boolean)result;

            if (!isCancelled()
                    && playlistChanged
                    && activity.recyclerView != null)
            {
                RecyclerView.Adapter ad = activity.recyclerView.getAdapter();
                if (ad != null)
                {
                    ad.notifyDataSetChanged();
                }
            }
        }

        /**
         * Runs on a background thread and brings each track's cache entry in line with storage and
         * the player, returning whether anything changed. Pinned entries are unpinned when caching
         * is off or their file is unavailable; unpinned DOWNLOADED entries are pinned when the
         * file exists, otherwise reset to NONE. With the audio service present it also queues
         * downloads and sets player states.
         */
        @Override
        protected final Object doInBackground(Object[] objects)
        {
            Playlist list = activity.playlist;
            boolean changes = false;
            if (list != null
                    && activity.cacheService != null)
            {
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    // playing means the service holds this playlist; otherwise AudioItem.empty()
                    // is used as the current item for the comparisons below.
                    boolean playing = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    AudioItem currentItem = playing
                                                ? activity.audioService.getCurrentItem()
                                                    : AudioItem.empty();

                    int len = activity.playlist.size();
                    for (int i = 0; i < len && !isCancelled(); i++)
                    {
                        final AudioItem d =
                                activity.playlist.getItem(i);

                        if (d != null)
                        {
                            String fileName = d.file;
                            boolean currentTrack = d.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(fileName))
                            {
                                CacheItem info = activity.cacheService.getItem(fileName);
                                if (info.pinned)
                                {
                                    // Pinned items whose file is gone get unpinned
                                    //
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(info.fileName)))
                                    {
                                        activity.cacheService.setPinned(fileName, false);
                                        changes = true;
                                    }
                                }
                                else if (info.state
                                        == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // Downloaded items whose file is there get pinned
                                    //
                                    if (cacheEnabled && activity.isCachedFileAvailable(info.fileName))
                                    {
                                        activity.cacheService.setPinned(fileName, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(fileName, CacheItem.CacheState.NONE);
                                    }

                                    changes = true;
                                }

                                // The state read before the pin updates drives the next step:
                                // QUEUED entries download when auto-download is on and the track
                                // is downloadable and not a stream, and PLAYING or STREAMING
                                // entries that aren't the current track of this playlist become
                                // STOPPED.
                                CacheItem.CacheState state = info.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (d.isDownloadable() && !d.type.isLiveStream())
                                    {
                                        activity.cacheService.download(d.file);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING
                                            || state == CacheItem.CacheState.STREAMING)
                                        && (!playing || !currentTrack))
                                {
                                    activity.cacheService.setStatus(fileName, CacheItem.CacheState.STOPPED);
                                    changes = true;
                                }
                            }

                            // The player's state overrides the cache state
                            //
                            if (playing && currentTrack)
                            {
                                // The current track's status mirrors the player: STREAMING or
                                // PLAYING while playing, PAUSED when paused; any other player
                                // state skips the track without counting a change.
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService
                                                .setStatus(fileName,
                                                    CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.cacheService
                                                .setStatus(fileName,
                                                    CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }

                                    activity.cacheService.setStatus(fileName, CacheItem.CacheState.PAUSED);
                                }

                                changes = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only the pin and DOWNLOADED checks run; entries
                    // that need no change continue without counting one.
                    int len = activity.playlist.size();
                    for (int i = 0; i < len && !isCancelled(); i++)
                    {
                        final AudioItem d =
                                activity.playlist.getItem(i);

                        if (d != null)
                        {
                            String fileName = d.file;
                            if (activity.cacheService.hasItem(fileName))
                            {
                                CacheItem info = activity.cacheService.getItem(fileName);
                                if (info.pinned)
                                {
                                    if (cacheEnabled && activity.isCachedFileAvailable(info.fileName))
                                    {
                                        continue;
                                    }

                                    activity.cacheService.setPinned(fileName, false);
                                }
                                else
                                {
                                    if (info.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }

                                    if (cacheEnabled && activity.isCachedFileAvailable(info.fileName))
                                    {
                                        activity.cacheService.setPinned(fileName, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                }

                                changes = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }

            // true tells onPostExecute to redraw the list.
            return changes;
        }

        @Override
        protected final void onCancelled() {}
    }
}
