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
 * The activity is its own row-click, row-context-menu and view-click listener, so the adapter and
 * every transport button call back into this one instance and share its fields.
 */
public class Audioplayer_1577832456_828c7b9ab3_ff19741434 extends AndromoActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener {

    /**
     * Shared by every instance of this activity; isParentReachable asks it whether a parent screen
     * can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean enabled = true;

    @Override
    protected boolean isParentReachable() {
        // The "material" key is passed as is to the shared checker; its answer is returned
        // unchanged.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string-array resource, so the set of parents is
        // changed by editing that array rather than this method.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1577832456_828c7b9ab3_ff19741434_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The audio_main layout must hold the R.id.recycler view, because onCreate uses recyclerView
     * without a null check right after this layout is set.
     */
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Holds -1 until onCreate resolves it from AppIdentity; the share actions pass it to
     * AppIdentity.getAppName for their fallback text.
     */
    int appNameIndex = -1;

    // for playlist handling
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Each receiver is created and registered in onStart and unregistered and set back to null in
     * onStop, so a null field means it is not registered at the moment.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * retaining is set true in onRetainCustomNonConfigurationInstance and false in onPause;
     * startProgressWhenReady records a refresh spinner request made before the menu item existed;
     * needRefreshAction decides whether the refresh menu item is kept at all.
     */
    private boolean retaining, startProgressWhenReady, needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * The playlist shown by the adapter; it may be replaced by the manager's copy or by the player
     * service's own object, so always read it through this field rather than caching it.
     */
    private Playlist currentPlaylist;

    /**
     * Built with the no-argument constructor on the thread that creates the activity, so runnables
     * posted here from task callbacks run on the UI thread, where dialogs may be touched.
     */
    private final Handler hdb = new Handler();

    /**
     * Starts as STREAM and is read again from PodcastPreferences in every onStart.
     */
    private PlaybackType playbackType = PlaybackType.STREAM;

    /**
     * True while the track-info dialog (id 2) should be on screen; it is saved and restored so the
     * dialog content survives recreation.
     */
    boolean showingTrackInfo;

    /**
     * The item whose info is being fetched while progress dialog 3 is up; saved as a parcelable so
     * the fetch can restart after recreation.
     */
    AudioItem pendingItem;
    /**
     * The running info task, kept so it can be cancelled from the progress dialog's cancel
     * listener or from onDestroy.
     */
    LoadTask loadTask;

    /**
     * These flags gate which context-menu entries are added and acted on, and whether the share
     * action is shown in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Stays -1 until onCreate reads the default display's rotation.
     */
    private int rotation = -1;

    /**
     * Order matters here: the controls stub is inflated before any button lookup, the state bundle
     * is read before the playlist decision, and the playlist is either built at once or requested
     * from the manager service depending on whether it is expandable.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1577832456_828c7b9ab3_ff19741434_activity_title);

        // With View.NO_ID the inflated root keeps whatever ID the music_controls layout gives it
        // instead of taking one from the stub; if inflation yields nothing, the stub is hidden.
        final ViewStub vs = findViewById(R.id.music_controls);
        if(vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            vs.setInflatedId(View.NO_ID);
            final View inflated = vs.inflate();
            if (inflated == null) {
                if (vs != null) vs.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only after the stub is inflated so views from that layout can
        // be found; each one is null-checked, so a layout without a given button just leaves its
        // click listener unset.
        if(playButton == null)
            playButton = findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);

        if(pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);
        final ImageButton prevButton = findViewById(R.id.prev);
        if(prevButton != null)
            prevButton.setOnClickListener(this);
        final ImageButton nextButton = findViewById(R.id.next);
        if(nextButton != null)
            nextButton.setOnClickListener(this);
        final ImageButton indSh = findViewById(R.id.indicator_shuffle);
        if(indSh != null)
            indSh.setOnClickListener(this);
        final ImageButton indRep = findViewById(R.id.indicator_repeat);
        if(indRep != null)
            indRep.setOnClickListener(this);

        // No null check: the layout must contain R.id.recycler, or setHasFixedSize throws.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only resolved once per instance; -1 is the unresolved marker.
        if (appNameIndex == -1) {
            appNameIndex = AppIdentity.getAppNameIndex(this);
        }

        // These record whether the track-info dialog was open or still loading before recreation;
        // either one drops the playlist load age limit to zero further down.
        boolean wasGettingTrackInfo = false;
        boolean wasShowingTrackInfo = false;

        // Every key read here must match the one written in onSaveInstanceState exactly, or the
        // value silently comes back null, false or 0.
        if (savedInstanceState != null) {
            wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wasShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            wasGettingTrackInfo = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored status text is pushed into the title view at once so the screen does not
            // flash an empty title before the service reports.
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // AutoPlayTrack is read only on a fresh start, so rotating the screen does not replay the
        // track; -1 means no track was requested.
        final Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on every create; setupAdapter and onServiceConnected act on it only while it is
        // true.
        resumePending = false;
        // When the manager service is already loading or expanding, no second request is started;
        // the answer arrives as a broadcast. After recreation playlistExpandable already came from
        // the bundle, so it is only computed on a fresh start.
        if (Audioplayer_1577832456_828c7b9ab3_ff19741434_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1577832456_828c7b9ab3_ff19741434_track_types, R.array.Audioplayer_1577832456_828c7b9ab3_ff19741434_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only an expansion shows the refresh spinner; a plain load runs without it.
            if (Audioplayer_1577832456_828c7b9ab3_ff19741434_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1577832456_828c7b9ab3_ff19741434_track_types, R.array.Audioplayer_1577832456_828c7b9ab3_ff19741434_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Normally the limit is 1000*60*60*24 = 86,400,000 ms, one day; if a track-info
                // dialog was open or loading before recreation it is 0 instead, and that value
                // goes to the manager as MAX_AGE_MILLISECS.
                final long maxAge = !wasShowingTrackInfo && !wasGettingTrackInfo ? 1000 * 60 * 60 * 24: 0;
                loadPlaylist(maxAge);
            } else {
                // create the playlist in foreground
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.fileName = "Audioplayer_1577832456_828c7b9ab3_ff19741434/playlist_14";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audioplayer_1577832456_828c7b9ab3_ff19741434_track_files, R.array.Audioplayer_1577832456_828c7b9ab3_ff19741434_track_titles, R.array.Audioplayer_1577832456_828c7b9ab3_ff19741434_track_descriptions, R.array.Audioplayer_1577832456_828c7b9ab3_ff19741434_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                // Shuffle and repeat come from the stored preferences, so a newly built list
                // starts in the modes the user last chose.
                resourceExpander.shuffleMode = currentPlaylistMode();
                resourceExpander.repeatMode = currentRepeatMode();
                resourceExpander.playlistId = getClass().getName();
                currentPlaylist = resourceExpander.build();
                setupAdapter();
            }
        }

        // While this activity is in front, the volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        applyToolbarColors(-1);
    }

    /**
     * The starting values of toolbarColor and accentColor are overwritten once applyToolbarColors
     * finds a toolbar theme; swatchColor is set only from onToolbarSwatchReady.
     */
    private int toolbarColor = -536870913, accentColor = -536870913, swatchColor;

    /**
     * A primaryColor of -1 means read the color from the toolbar theme attribute; any other value
     * is used as the toolbar color as given.
     */
    private void applyToolbarColors(int primaryColor) {
        if (primaryColor == -1) {
            int lids = DisplayUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (lids != 0) {
                toolbarColor = DisplayUtils.getPrimaryColor(DisplayUtils.getTheme(this, lids));
            }
        } else {
            toolbarColor = primaryColor;
        }

        // The accent starts equal to the toolbar color and is replaced by the theme's accent when
        // a toolbar theme exists, with the toolbar color passed as that lookup's fallback.
        accentColor = toolbarColor;
        final int themeResId = DisplayUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            accentColor = DisplayUtils.getAccentColor(DisplayUtils.getTheme(this, themeResId), toolbarColor);
        }

        // Play, pause, previous, next and the time and title texts take toolbarColor, while the
        // shuffle and repeat indicators take accentColor, the same color the indicator updaters
        // use for their off state.
        final ImageView play = findViewById(R.id.play);
        if (play != null) play.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

        final ImageView pause = findViewById(R.id.pause);
        if (pause != null) pause.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

        final TextView title = findViewById(R.id.track_title);
        if (title != null) title.setTextColor(toolbarColor);
        final TextView current = findViewById(R.id.time_current);
        if (current != null) current.setTextColor(toolbarColor);

        final ImageView prev = findViewById(R.id.prev);
        if (prev != null) prev.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        final ImageView next = findViewById(R.id.next);
        if (next != null) next.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        final ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        final ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        final TextView total = findViewById(R.id.time_total);
        if (total != null) total.setTextColor(toolbarColor);

    }

    /**
     * A lightVibrantColor of -1 means no swatch, so the controls background is left as it is; the
     * colors are reapplied in every case, and a primaryColor of -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int lightVibrantColor, int primaryColor) {
        if (lightVibrantColor != -1) {
            swatchColor = lightVibrantColor;
            final LinearLayout ll = findViewById(R.id.music_controls);
            if (ll != null) ll.setBackgroundColor(swatchColor);
        }
        applyToolbarColors(primaryColor);
    }

    private static String getEventName() { return "Audio".toLowerCase() + "_event";}

    /**
     * Binding is asked for only when neither bound nor already waiting, so a second onStart before
     * the connection callback arrives does not bind twice.
     */
    public void onStart() {
        super.onStart();
        playbackType = PodcastPreferences.getPlaybackType(this);

        // Bind to the service when the Activity brings up
        if (!serviceBound && !bindPending) {
            bindPending = true;
            // The player type extra 0 is the same value the play intents in this class send.
            Intent startIntent = new Intent("com.ixlerel.dev5820.app63127.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.ixlerel.dev5820.app63127.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop unregisters it and sets
        // the field back to null, so every start-stop pair registers it exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev5820.app63127.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev5820.app63127.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev5820.app63127.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev5820.app63127.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev5820.app63127.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev5820.app63127.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev5820.app63127.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter plFilter = new IntentFilter("com.ixlerel.dev5820.app63127.Audioplayer_1577832456_828c7b9ab3_ff19741434.PlaylistManager.broadcast.PLAYLIST_LOADED");
            plFilter.addAction("com.ixlerel.dev5820.app63127.Audioplayer_1577832456_828c7b9ab3_ff19741434.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            plFilter.addAction("com.ixlerel.dev5820.app63127.Audioplayer_1577832456_828c7b9ab3_ff19741434.PlaylistManager.broadcast.PLAYLIST_SAVED");
            plFilter.addAction("com.ixlerel.dev5820.app63127.Audioplayer_1577832456_828c7b9ab3_ff19741434.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            plFilter.addAction("com.ixlerel.dev5820.app63127.Audioplayer_1577832456_828c7b9ab3_ff19741434.PlaylistManager.broadcast.ERROR");
            plFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) localBroadcastManager.registerReceiver(playlistReceiver, plFilter);
        }

        // If the service is not bound yet this shows the disabled no-track state;
        // onServiceConnected calls it again once the service is available.
        refreshPlayerState();
    }

    /**
     * Only expandable playlists are touched on restart: status EXPANDED re-runs the expansion,
     * SAVED reloads the saved file with the one-day age limit, and any other status leaves the
     * list as it is.
     */
    protected void onRestart() {
        super.onRestart();
        if (!playlistExpandable) return;

        AdManager.refresh();
        PlaylistStatus status = Audioplayer_1577832456_828c7b9ab3_ff19741434_PlaylistManager.getStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
        } else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(1000 * 60 * 60 * 24);
        }
    }

    public void onResume() {
        super.onResume();
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The scroll position is written on every pause, so restoreListIndex can return to it after a
     * reload or recreation.
     */
    public void onPause() {
        super.onPause();

        saveListIndex();
        retaining = false;
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The playlist is saved on stop unless the manager is already saving or expanding, which
     * avoids starting a second job on the same file.
     */
    public void onStop() {
        super.onStop();

        if(playlistExpandable) {
            if (!Audioplayer_1577832456_828c7b9ab3_ff19741434_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // After unbinding, bindPending is cleared so the next onStart binds again; audioService
        // itself is kept until onDestroy.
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

        // These cached views are dropped so the next use looks them up again.
        trackTitleView = null;
        seekBar = null;
        // Any refresh spinner is removed and the remembered request cleared, so a restarted
        // activity does not show a stale spinner.
        stopRefreshing();
    }

    public void onDestroy() {
        // cancel(true) also interrupts the task thread; pendingItem is cleared so nothing restarts
        // the fetch.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The pending item is written only when non-null, so onCreate reads null and treats no fetch
     * as running.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the info dialog is showing; onCreate restores it
        // with a default of 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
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

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The manager is given an empty playlist shell with the file name, modes and id, and the
     * resource array IDs travel as intent extras, so the heavy expansion happens in the service;
     * SAVE_AFTER_EXPANDING asks it to write the result to the JSON file too.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlerel.dev5820.app63127.Audioplayer_1577832456_828c7b9ab3_ff19741434.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1577832456_828c7b9ab3_ff19741434_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.fileName = "Audioplayer_1577832456_828c7b9ab3_ff19741434/playlist_14";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = currentPlaylistMode();
        expander.repeatMode = currentRepeatMode();
        expander.playlistId = getClass().getName();

        Audioplayer_1577832456_828c7b9ab3_ff19741434_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1577832456_828c7b9ab3_ff19741434_track_files);
        intent.putExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1577832456_828c7b9ab3_ff19741434_track_titles);
        intent.putExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1577832456_828c7b9ab3_ff19741434_track_descriptions);
        intent.putExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1577832456_828c7b9ab3_ff19741434_track_types);
        intent.putExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.FILENAME", "Audioplayer_1577832456_828c7b9ab3_ff19741434_playlist.json");
        intent.putExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches
        // PlaylistManagerReceiver.
        startRefreshing();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, which keeps the same
     * RecyclerView adapter across reloads.
     */
    private void setupAdapter() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter listAdapter = new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audioplayer_1577832456_828c7b9ab3_ff19741434);
            recyclerView.setAdapter(listAdapter);
        } else {
            PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (listAdapter != null) listAdapter.setPlaylist(currentPlaylist);
        }
        // The saved scroll position is applied after every adapter change, so a reload does not
        // jump back to the top.
        restoreListIndex();
        // A requested track is played only when the service is preparing, or paused on a different
        // playlist; example: AutoPlayTrack 3 while the service is paused on another list plays row
        // 3, then the request is set to -1 either way. Without a service or playlist both requests
        // stay pending for onServiceConnected.
        if (currentPlaylist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePl = currentPlaylist.isSameAs(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !samePl)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (resumePending) {
                boolean samePl = currentPlaylist.isSameAs(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !samePl)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            resumePending = false;
        }
    }

    /**
     * A negative index, such as RecyclerView.NO_POSITION, is ignored so no play intent is sent.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) return;
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The local cursor moves first so the list shows the new row even if the service is missing;
     * nothing is sent when the adapter has no item at that index or the service is not bound.
     */
    private void playTrack(int index) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(index);
        }
        PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = listAdapter != null ? (AudioItem) listAdapter.getItem(index) : null;
        if (item != null && audioService != null) {
            // The service is handed this playlist object and reset before the play intent goes
            // out, so the track index in the intent refers to this list.
            audioService.setPlaylist(currentPlaylist);
            audioService.startIndex = 0;
            audioService.resetPlayback(false);
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.ixlerel.dev5820.app63127.extra.TRACK_INDEX", index);
            startService(startIntent);
            // Cleared so the next title update looks the view up again.
            trackTitleView = null;
            // If the binding was lost the play intent is followed by a new bind; otherwise the
            // controls are redrawn at once.
            if (!serviceBound) {
                bindPending = true;
                bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlayerState();
            }
        }
    }

    /**
     * A named preferences file holding REPEAT_MODE and PLAYLIST_MODE, separate from the
     * activity-private preferences that hold the list scroll index.
     */
    private SharedPreferences getPrefs() { return getSharedPreferences("com.ixlerel.dev5820.app63127.AudioActivity", Context.MODE_PRIVATE); }

    /**
     * Updates the service, the local playlist, the indicator and the stored preference in that
     * order; commit writes synchronously, and a null or empty toast text shows nothing.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) showToast(toastText);
    }

    /**
     * SHUFFLE reorders the local list; the service list is reordered too unless hasSameTracks
     * reports it matches the local one, and when there is no local list it is always shuffled.
     */
    private void applyShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) currentPlaylist.shuffle();
        }
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needShuffle = currentPlaylist != null ? !serviceList.hasSameTracks(currentPlaylist) : true;
                if (needShuffle) serviceList.shuffle();
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) showToast(toastText);
    }

    /**
     * While getPrefs returns a file, the stored name or the default OFF is returned, so the
     * playlist and service fallbacks apply only when the preferences object is null.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode mode = savedRepeatMode();
        if (mode == null) {
            mode = currentPlaylist != null ? currentPlaylist.repeatMode
                    : (audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF);
        }
        return mode;
    }

    /**
     * Works like currentRepeatMode: the stored name or SEQUENTIAL wins, and the playlist or
     * service mode is used only when no preferences object exists.
     */
    private Playlist.ShuffleMode currentPlaylistMode() {
        Playlist.ShuffleMode mode = savedPlaylistMode();
        if (mode == null) {
            mode = currentPlaylist != null ? currentPlaylist.shuffleMode
                    : (audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
        }
        return mode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not the name of a RepeatMode
     * constant.
     */
    private Playlist.RepeatMode savedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(
                prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())
        ) : null;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not the name of a
     * ShuffleMode constant.
     */
    private Playlist.ShuffleMode savedPlaylistMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.ShuffleMode.valueOf(
                prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())
        ) : null;
    }

    /**
     * Reads the index saved by saveListIndex from the activity-private preferences; with nothing
     * stored the list scrolls to row 0.
     */
    private void restoreListIndex() {
        SharedPreferences settings = this.getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int pos = settings.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(pos);
        }
    }

    private void saveListIndex() {
        if (layoutManager != null) {
            // The first fully visible row is stored; when none is fully visible the result is
            // NO_POSITION and 0 is stored instead.
            final int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            int pos = index == RecyclerView.NO_POSITION ? 0 : index;
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    // The player state name and current track index are written only when a
                    // playlist exists.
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
     * Share is pinned to the toolbar with an icon when enabled and removed otherwise; the refresh
     * item is kept only while needRefreshAction is set.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is applied now that the refresh item is
            // known.
            if (startProgressWhenReady) {
                startRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs each time the menu opens, so the checked shuffle and repeat entries always follow the
     * current stored modes.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mitem = menu.findItem(R.id.shuffle_mode);
        if (mitem != null) {
            SubMenu submenu = mitem.getSubMenu();
            if (submenu != null) {
                mitem = submenu.findItem(currentPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (mitem != null) {
                    mitem.setChecked(true);
                }
            }
        }
        mitem = menu.findItem(R.id.repeat_mode);
        if (mitem != null) {
            SubMenu submenu = mitem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = currentRepeatMode();
                // Starts on the off entry, so a mode outside the three cases checks repeat off.
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                mitem = submenu.findItem(id);
                if (mitem != null) {
                    mitem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Event Handling for Individual menu item selected
     * Identify single menu item by it's id
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share:
                // Share text prefers the service's current track: its title wrapped in
                // listening_to, plus a space and the item URL when the item says to show it; with
                // no service track it describes the playlist's current item, and if still empty it
                // names the app.
                String replacement = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    // A title equal to the no_track string is treated as no title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        replacement = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null) {
                        if (item2.shouldShowUrl()) {
                            if (replacement.length() > 0) replacement = replacement + " ";
                            replacement = replacement + item2.url;
                        }
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    replacement = describeItem(currentPlaylist.getCurrentItem());
                }

                if (replacement.length() == 0) {
                    replacement = getString(R.string.listening_to, AppIdentity.getAppName(this, appNameIndex));
                }

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, replacement);
                startActivity(share);

                handled = true;
                break;
            // The shuffle entries leave handled false, so after the mode changes the selection
            // still goes to the base class.
            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat entries act only when a playlist exists; otherwise they fall through to
                // the base class.
                if (currentPlaylist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first so the list returns to the same row once the
                // expanded playlist arrives.
                saveListIndex();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Stop is sent as a service intent and marked handled even when the service is
                    // not bound.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }

        if (handled) return true;

        return super.onOptionsItemSelected(item);
    }

    /**
     * The gate used before sending transport actions or showing live progress: true only when a
     * service is bound and its playlist is the same as the one on screen.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && currentPlaylist != null && currentPlaylist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Each entry's group ID encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share) and its item ID encodes the row, which onContextItemSelected decodes; an invalid
     * index adds nothing.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (currentPlaylist != null && currentPlaylist.isValidIndex(index)) {
            AudioItem item = currentPlaylist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else menu.setHeaderTitle(R.string.audio_context_menu_title);
            // The ringtone entry is offered only on devices that report a phone radio.
            if (ringtoneEnabled && isCellular())
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled) menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Remember which action and row are waiting on a permission dialog or the settings screen; -1
     * in either means nothing is pending.
     */
    private int pendingRequest = -1;
    private int pendingArg = -1;

    /**
     * The item ID carries the row index and the group ID the action; an ID of -1 goes straight to
     * the base class.
     */
    public boolean onContextItemSelected(MenuItem aItem) {
        int index = aItem.getItemId();
        if (index == -1) return super.onContextItemSelected(aItem);

        switch (aItem.getGroupId()) {
            case 1: // Ringtone
                // Write-settings permission is needed first; once it is granted, requestFileAccess
                // handles the storage permission and then sets the sound.
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        requestFileAccess(1, index);
                    else requestWriteSettings(1, index);
                }
                break;
            case 2: // Notification
                if (notificationEnabled) {
                    if (canWriteSettings())
                        requestFileAccess(2, index);
                    else requestWriteSettings(2, index);
                }
                break;
            case 3: // Alarm
                if (alarmEnabled) {
                    if (canWriteSettings())
                        requestFileAccess(3, index);
                    else requestWriteSettings(3, index);
                }
                break;
            // Shares the tapped row rather than the playing track, with the app name as fallback
            // text and a toast when there is no playlist or no item.
            case 4: { // Share
                    if (shareEnabled) {
                    Intent intent = null;
                    if (currentPlaylist != null) {
                        AudioItem item = currentPlaylist.getItem(index);
                        if (item != null) {
                            String replacement = describeItem(item);
                            if (replacement.length() == 0) {
                                replacement = getString(R.string.listening_to, AppIdentity.getAppName(this, appNameIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, replacement);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) startActivity(intent);
                }
            } break;
            // Download and play: the play intent is wrapped in a PendingIntent that runs when
            // caching finishes, and a second PendingIntent lets the player reload this playlist's
            // JSON file. Each gets its own request code from RequestCodes.next(), so the two
            // PendingIntents stay distinct.
            case 11: // Download & Play
                if (currentPlaylist != null) {
                    AudioItem item = currentPlaylist.getItem(index);
                    if (item != null && item.isCacheable() && !item.type.isLive()) {
                        int requestCode = RequestCodes.next();
                        Playlist playlist = currentPlaylist;
                        String title = item.title;

                        Intent play = new Intent("com.ixlerel.dev5820.app63127.audio.action.PLAY", null, this, AudioService.class);
                        play.putExtra("com.ixlerel.dev5820.app63127.extra.TRACK_INDEX", index);
                        play.putExtra("com.ixlerel.dev5820.app63127.extra.PLAYER_TYPE", 0);
                        if (playlist != null) play.putExtra("com.ixlerel.dev5820.app63127.extra.PLAYLIST_ID", playlist.playlistId);
                        play.putExtra("com.ixlerel.dev5820.app63127.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1577832456_828c7b9ab3_ff19741434_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) play.putExtra("com.ixlerel.dev5820.app63127.extra.TITLE", title);

                        Intent loadIntent = Audioplayer_1577832456_828c7b9ab3_ff19741434_PlaylistManager.createLoadIntent(this, "Audioplayer_1577832456_828c7b9ab3_ff19741434_playlist.json");
                        PendingIntent loadOp = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                        play.putExtra("com.ixlerel.dev5820.app63127.extra.PLAYLIST_LOAD_INTENT", loadOp);

                        PendingIntent cachingCompleteIntent = PendingIntent.getService(this, requestCode, play, 0);
                        if (cachingCompleteIntent != null) {
                            // With a bound cache service the download is queued directly;
                            // otherwise a DOWNLOAD intent carries the URL, the autoplay flag and
                            // the completion intent.
                            if (cacheService != null) {
                                cacheService.enqueueDownload(item.url, false, true, cachingCompleteIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.ixlerel.dev5820.app63127.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlerel.dev5820.app63127.extra.FROM_URI", item.url);
                                downloadIntent.putExtra("com.ixlerel.dev5820.app63127.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ixlerel.dev5820.app63127.extra.AUTOPLAY_INTENT", cachingCompleteIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Plain download with autoplay false; live items and items that are not cacheable are
            // skipped.
            case 12: // Download
                if (currentPlaylist != null) {
                    AudioItem item = currentPlaylist.getItem(index);
                    if (item != null && item.isCacheable() && !item.type.isLive()) {
                        if (cacheService != null) {
                            cacheService.download(item.url);
                        } else {
                            Intent intent = new Intent("com.ixlerel.dev5820.app63127.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlerel.dev5820.app63127.extra.FROM_URI", item.url);
                            intent.putExtra("com.ixlerel.dev5820.app63127.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancel acts only through a bound cache service; without one nothing happens.
            case 13: // Cancel Download
                if (currentPlaylist != null && cacheService != null) {
                    AudioItem item = currentPlaylist.getItem(index);
                    if (item != null) cacheService.cancelDownload(item.url);
                }
                break;
            case 14:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the service plays this same playlist and the row is
            // playable.
            case 16: // Pause
                if (audioService != null && currentPlaylist != null && currentPlaylist.isSameAs(audioService.getPlaylist())) {
                    if (currentPlaylist.isItemPlayable(index)) {
                        audioService.startIndex = 0;
                        audioService.resetPlayback(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            case 17: // Stop
                if (audioService != null && currentPlaylist != null && currentPlaylist.isSameAs(audioService.getPlaylist())) {
                    if (currentPlaylist.isItemPlayable(index)) {
                        audioService.startIndex = 0;
                        audioService.resetPlayback(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            // Reset returns the playing track to 0 and clears its stored progress; for another
            // playlist only the stored progress is cleared, and only with a bound cache service.
            // The list is redrawn only when something changed.
            case 18: // Reset Playback
                if (audioService != null && currentPlaylist != null) {
                    boolean playable = false;
                    if (currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isItemPlayable(index)) {
                        audioService.startIndex = 0;
                        audioService.resetPlayback(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setProgress2(currentPlaylist.urlAt(index), 0);
                        playable = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(currentPlaylist.urlAt(index), 0);
                        playable = true;
                    }
                    if (playable) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            // The cached copy is deleted through the bound service, or through a DELETE intent
            // when the service is not bound.
            case 19: // Delete Cache
                if (currentPlaylist != null) {
                    AudioItem item = currentPlaylist.getItem(index);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(item.url);
                        } else {
                            Intent intent = new Intent("com.ixlerel.dev5820.app63127.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlerel.dev5820.app63127.extra.FROM_URI", item.url);
                            startService(intent);
                        }
                    }
                }
                break;
            // Stores the item and shows progress dialog 3; onPrepareDialog for that ID starts the
            // actual fetch.
            case 6: {
                AudioItem item = currentPlaylist != null ? currentPlaylist.getItem(index) : null;
                if (item != null) {
                    pendingItem = item;
                    showDialog(3);
                }
            } break;
            default:
                return super.onContextItemSelected(aItem);
        }
        return true;
    }

    /**
     * Records the pending action first so the dialog and permission callbacks can finish it later;
     * when storage permission is already granted, the sound is set at once and the pending values
     * are cleared.
     */
    private void requestFileAccess(final int which, final int arg) {
        pendingRequest = which;
        pendingArg = arg;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, an explanation dialog appears first; its OK button requests
            // the permission using pendingRequest, which still holds which.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface aDialog, int aAction) {
                        switch (aAction) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Audioplayer_1577832456_828c7b9ab3_ff19741434.this,
                                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequest = -1;
                                pendingArg = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequest = -1;
                        pendingArg = -1;
                    }
                };
                showPermissionDialog(message, listener, cancelListener);
            } else {
                // The action number 1 to 3 doubles as the request code, so
                // onRequestPermissionsResult can tell which sound type was wanted.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, which);
            }
        } else {
            switch (which) {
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
        }
    }

    /**
     * OK and Cancel share one listener that tells them apart by the button code; the cancel
     * listener covers closing the dialog without a button.
     */
    private void showPermissionDialog(final String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * An empty grantResults array is treated as a denial; the pending values are cleared
     * afterwards for every request code, including ones passed on to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        }
        pendingRequest = -1;
        pendingArg = -1;
    }

    /**
     * The dialog's OK opens the system write-settings screen for this package with request code
     * 50, and onActivityResult picks the flow up again when the user returns.
     */
    private void requestWriteSettings(int what, int arg) {
        pendingRequest = what;
        pendingArg = arg;

        final String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface aDialog, int aAction) {
                switch (aAction) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixlerel.dev5820.app63127"));
                        startActivityForResult(intent, 50);
                    } break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequest = -1;
                        pendingArg = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequest = -1;
                pendingArg = -1;
            }
        };
        showPermissionDialog(message, listener, cancelListener);
    }

    /**
     * Below API 23 (M) there is no runtime check for writing system settings, so it counts as
     * allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * May be called from a task callback, so all dialog and field updates are posted to the UI
     * handler; loadTask and pendingItem are cleared first so the progress dialog's cancel listener
     * has nothing left to cancel.
     */
    private void showTrackInfo(final AudioItem item, final Response info) {
        loadTask = null;
        pendingItem = null;
        if (hdb != null) hdb.post(new Runnable() {
            public void run() {
                removeDialog(3);
                // Response.empty() is compared by reference, so only that exact object counts as
                // no info.
                if (info != null && info != Response.empty()) {
                    String nl = System.getProperty("line.separator");
                    if (info.getTitle().length() > 0) {
                        // With stream info the title gets two line breaks and the stream title,
                        // for example "Morning" and "Live Set" become "Morning", a blank line,
                        // then "Live Set".
                        trackInfoTitle = item.title + nl + nl + info.getTitle();
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // One block lists online status, current and unique listeners, peak, maximum
                    // and bitrate, each on its own line.
                    trackInfoShoutcast =
                            getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl +
                                    getString(R.string.metadata_peak_listeners, info.peakListeners) + nl +
                                    getString(R.string.metadata_max_listeners, info.maxListeners) + nl +
                                    getString(R.string.metadata_bitrate, info.bitrate);
                } else {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }
                // Artist, album and year are always blank here, so onPrepareDialog hides those
                // sections; the scroll offset starts at the top for a new dialog.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);

                isNewTrackInfo(item.url);
            }
        });
    }

    /**
     * True when the URL is non-null and differs from lastBadHtml; a null URL gives false.
     */
    private boolean isNewTrackInfo(final String url) {
        return url != null ? !url.equals(lastBadHtml) : false;
    }

    /**
     * Managed dialogs: ID 2 inflates trackInfoView once and keeps it, and onPrepareDialog fills it
     * on every show; ID 3 is the indeterminate progress shown while info loads.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Both closing paths clear showingTrackInfo so the dialog is not
                                // restored after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            } break;
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the task with interrupt and clears
                        // the pending item; when no task is running it does nothing.
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                            pendingItem = null;
                            removeDialog(3);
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
     * The text fields feed dialog 2 and are saved and restored across recreation; lastBadHtml is
     * volatile because task threads and the UI thread may both touch it.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    volatile String lastBadHtml;

    /**
     * Runs on every show of a managed dialog, including the automatic re-show after recreation,
     * which is how a saved pending fetch starts again.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Each section's heading, divider line and text are shown together only when its
                // text is non-empty and hidden together otherwise; a missing title shows the
                // track_has_no_title string.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll restore is posted so it runs after the dialog is laid
                                // out, when the saved offset can be reached.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                // Picks a loader by item type: live streams use StreamInfoTask unless
                // isNewTrackInfo is false, which shows empty info at once; assets use
                // AssetInfoTask on an opened file descriptor; anything else uses FileInfoTask with
                // the URL.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLive()) {
                        if (isNewTrackInfo(item.url)) {
                            pendingItem = item;
                            final AudioItem it2 = item;
                            OnTrackInfoLoadedListener uc = new OnTrackInfoLoadedListener() {
                                @Override
                                public void onTrackInfoLoaded(Response streamInfo) {
                                    showTrackInfo(it2, streamInfo);
                                }
                            };
                            StreamInfoTask streamTask = new StreamInfoTask(uc);
                            loadTask = streamTask;
                            streamTask.execute(item.url);
                        } else {
                            showTrackInfo(item, Response.empty());
                        }
                    } else { // File or Asset
                        pendingItem = item;
                        final AudioItem it2 = item;
                        OnTrackInfoLoadedListener uc = new OnTrackInfoLoadedListener() {
                            @Override
                            public void onTrackInfoLoaded(Response trackInfo) {
                                showTrackInfo(it2, trackInfo);
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(uc);
                            loadTask = assetTask;
                            try {
                                String url = item.url;
                                final String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                                // Asset paths are prefixed with the playlist folder when one is
                                // set, for example folder "sounds" and URL "a.mp3" open
                                // "sounds/a.mp3".
                                if (folder != null && !"".equals(folder)) url = folder + "/" + url;
                                AssetFileDescriptor afd = getAssets().openFd(url);
                                assetTask.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                loadTask = null;
                                pendingItem = null;
                                if (hdb != null) hdb.post(new Runnable() {
                                    public void run() {
                                        removeDialog(3);
                                        showTrackInfo(item, Response.empty());
                                    }
                                });
                            }
                        } else {
                            FileInfoTask fileTask = new FileInfoTask(uc);
                            loadTask = fileTask;
                            fileTask.execute(item.url);
                        }
                    }
                } else if (hdb != null) {
                    hdb.post(new Runnable() {
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Request code 50 is the write-settings screen; if permission is now granted and an
            // action is pending, the flow continues to the storage-permission step, otherwise the
            // pending values are cleared.
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequest != -1 && pendingArg != -1) {
                        requestFileAccess(pendingRequest, pendingArg);
                    }
                } else {
                    pendingRequest = -1;
                    pendingArg = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * PHONE_TYPE_NONE means no voice radio; if the TelephonyManager is unavailable the device is
     * treated as cellular.
     */
    private boolean isCellular() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm != null ? tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE : true;
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream, and a phone radio for ringtones; only then is SetRingtoneService started with the
     * item, folder and type.
     */
    private void setRingtone(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (currentPlaylist != null) {
                AudioItem item = currentPlaylist.isValidIndex(index) ? currentPlaylist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!isCellular() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent ringIntent = new Intent(this, SetRingtoneService.class);
                        ringIntent.putExtra("com.ixlerel.dev5820.app63127.SetRingtoneService.AUDIO_ITEM", item);
                        ringIntent.putExtra("com.ixlerel.dev5820.app63127.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                        ringIntent.putExtra("com.ixlerel.dev5820.app63127.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(ringIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types map to labels; every caller in this class passes one of
     * them, and any other value throws.
     */
    private String getTypeLabel(int type) {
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

    /**
     * True only when the storage state equals MEDIA_MOUNTED, so a read-only mount counts as not
     * mounted.
     */
    private static boolean isExternalStorageMounted() {
        return !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ? false : true;
    }

    /**
     * Builds "title (artist, album, year)" from the parts present: title "Song" with album "Best"
     * and year "1999" gives "Song (Best, 1999)"; with no title the URL is used; the text is always
     * passed through listening_to, even when empty.
     */
    private String describeItem(final AudioItem item) {
        String replacement = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                replacement = title;
                String artist = item.artist, album = item.album, year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    replacement += " (";
                    if (haveArtist) {
                        replacement += artist;
                        if (haveAlbum) replacement += ", " + album;
                        if (haveYear) replacement += ", " + year;
                    } else {
                        if (haveAlbum) {
                            replacement += album;
                            if (haveYear) replacement += ", " + year;
                        } else if (haveYear) {
                            replacement += year;
                        }
                    }
                    replacement += ")";
                }
                if (item.shouldShowUrl()) {
                    if (replacement.length() > 0) replacement += " ";
                    replacement += item.url;
                }
            } else if (item.url != null && item.url.length() > 0) {
                replacement = item.url;
            }
        }
        return getString(R.string.listening_to, replacement);
    }

    /**
     * Play sends the playlist's current index, or 0 when there is no playlist; previous and next
     * go to the service only when it plays this list, and otherwise just move the local cursor and
     * redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;
        final int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.startIndex = 0;
                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                startIntent.putExtra("com.ixlerel.dev5820.app63127.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                startIntent.putExtra("com.ixlerel.dev5820.app63127.extra.PLAYER_TYPE", 0);
                startService(startIntent);
                getEventName();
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
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (currentPlaylist != null) {
                currentPlaylist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (currentPlaylist != null) {
                currentPlaylist.next(Playlist.AdvanceTrigger.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button flips between the two modes and shows a short toast naming the
            // new one.
            if (currentPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
            // toast for each step.
            switch (currentRepeatMode()) {
                case OFF:
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * audioService is set by playerConnection and kept after unbinding until onDestroy;
     * bindPending covers the gap between bindService and the connection callback.
     */
    AudioService audioService;
    boolean serviceBound, bindPending;
    int autoPlayTrack = -1;
    boolean resumePending;

    /**
     * On connect, the service's own playlist object is adopted when it is the same list and
     * non-empty, so both sides share one object; an empty or missing service list is replaced by
     * the local one.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            refreshPlayerState();
            // A paused service on this playlist starts the time display blinking at once.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) blinkTimer.start();
                }
            }

            if (currentPlaylist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (currentPlaylist.isSameAs(serviceList)) {
                        currentPlaylist = serviceList;
                        audioService.startIndex = 0;
                        audioService.resetPlayback(false);
                        PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (listAdapter != null) listAdapter.setPlaylist(serviceList);
                    }
                } else {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startIndex = 0;
                    audioService.resetPlayback(false);
                }

                // Pending auto-play or resume requests made before the binding existed run here
                // and are cleared.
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

        // Only the bound flag is cleared; the service reference stays until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    AudioCacheService cacheService;
    boolean cacheBound = false;


    /**
     * On connect the cache service is pointed at the shared audio_cache.dat file, and this
     * screen's own cache file is merged into it and removed.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrent("audio_cache.dat");
            cacheService.mergeAndDelete("Audioplayer_1577832456_828c7b9ab3_ff19741434_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The cache holder reference is dropped together with the bound flag.
            cacheHolder = null;
        }
    };

    private ImageButton playButton;
    private ImageButton pauseButton;

    private AudioHost cacheHolder;

    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;

    private boolean playlistExpandable;

    private String statusText;

    private CacheSyncTask cacheTask;

    private Toast toast = null;

    /**
     * Every broadcast is ignored unless the service plays the playlist on screen, so updates for
     * another list never touch these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) return;

            if ("com.ixlerel.dev5820.app63127.broadcast.STATE_CHANGED".equals(action)) {
                String sstate = intent.getStringExtra("com.ixlerel.dev5820.app63127.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev5820.app63127.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(sstate);
                switch (state) {
                    // Preparing resets the seek bar and time to 0:00 and shows the new title;
                    // Playing re-reads the full state; Paused shows the play button and starts
                    // blinking; Stopped resets the time and blanks the title unless it already
                    // says no_track.
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getTrackTitle());
                        setPlayButtonsVisible(true);
                        resetBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        refreshPlayerState();
                        setPlayButtonsVisible(true);
                        resetBlink();
                        break;
                    case Paused:
                        setPlayButtonsVisible(false);
                        if (blinkTimer != null) blinkTimer.start();
                        break;
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        setPlayButtonsVisible(false);
                        resetBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                }
                // The rows are redrawn after any state change so per-row play markers follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.ixlerel.dev5820.app63127.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates need the seek bar found by refreshPlayerState; until then they
                // are dropped.
                if (seekBar != null) {
                    int time = intent.getIntExtra("com.ixlerel.dev5820.app63127.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(time);
                    setCurrentTime(TimeFormatter.format(time));
                }
            } else if ("com.ixlerel.dev5820.app63127.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.ixlerel.dev5820.app63127.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track, and while the player is stopped a real title is
                // blanked, matching the Stopped branch above.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) title = "";
                }
                setTrackTitle(title);
            } else if ("com.ixlerel.dev5820.app63127.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.ixlerel.dev5820.app63127.broadcast.ERROR".equals(action)) {
                String title = intent.getStringExtra("com.ixlerel.dev5820.app63127.extra.ERROR_MESSAGE");
                if (title != null) setTrackTitle(title);
            }
        }
    }

    // CACHE

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {}
    }

    // RINGTONE

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlerel.dev5820.app63127.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.ixlerel.dev5820.app63127.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * visible means playing: the pause button shows and play hides; it is forced false unless this
     * playlist is the service's, so play stays visible for another list.
     */
    private void setPlayButtonsVisible(boolean visible) {
        if (visible && isPlayingThisPlaylist()) visible = true;
        else visible = false;
        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null) {
            if (visible) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            if (visible) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Shuffle on is drawn in toolbarColor; off restores the plain shuffle icon in accentColor.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
        final ImageButton indSh = findViewById(R.id.indicator_shuffle);
        if (indSh != null) {
            switch (mode) {
                case SHUFFLE:
                    indSh.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default: {
                    indSh.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indSh.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                }break;
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both in toolbarColor;
     * OFF shows the repeat icon in accentColor.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
        final ImageView indRep = findViewById(R.id.indicator_repeat);
        if (indRep != null) {
            switch (mode) {
                case ONE_TRACK: {
                    indRep.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indRep.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                } break;
                case ALL_TRACKS: {
                    indRep.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The SRC_IN filter on the next line replaces this one, so the icon ends up in
                    // toolbarColor.
                    indRep.setColorFilter(DisplayUtils.getThemeColor(this, R.attr.colorPrimary));
                    indRep.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                } break;
                case OFF:
                default: {
                    indRep.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indRep.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                } break;
            }
        }
    }

    /**
     * One Toast is reused, so quick repeated toggles change its text instead of queueing several
     * toasts.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTime(final String time) {
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(time);
    }

    private void setCurrentTime(final String time) {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(time);
    }

    /**
     * statusText is stored even when the view is missing, so the saved state and later comparisons
     * still see the latest title.
     */
    private void setTrackTitle(final String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Before the menu exists the request is only remembered; onCreateOptionsMenu applies it once
     * the refresh item is found.
     */
    private void startRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * The seek bar is looked up again on every call; live progress is shown only when the service
     * plays this playlist, and otherwise the controls fall back to a disabled no-track state.
     */
    private void refreshPlayerState() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title is applied only when no title is shown yet or it reads
                    // no_track, so a newer now-playing text is not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getTrackTitle());
                    int time = audioService.getPosition();
                    // A position or duration of -1 means unknown and is shown as 0:00.
                    if (time != -1) {
                        seekBar.setProgress(time);
                        setCurrentTime(TimeFormatter.format(time));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) setTotalTime(TimeFormatter.format(duration));
                    else setTotalTime("0:00");
                    // While playing, the once-a-second progress loop is started.
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when this playlist is the one playing;
                        // progress set by code does not call seekTo.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                setPlayButtonsVisible(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayButtonsVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the manager to load the saved JSON file no older than maxAgeMillis; the answer arrives
     * as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts an expansion.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        Intent intent = new Intent("com.ixlerel.dev5820.app63127.Audioplayer_1577832456_828c7b9ab3_ff19741434.PlaylistManager.action.LOAD", null, this, Audioplayer_1577832456_828c7b9ab3_ff19741434_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.FILENAME", "Audioplayer_1577832456_828c7b9ab3_ff19741434_playlist.json");
        intent.putExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The manager reads the playlist from its static current slot, so that slot is set before the
     * save intent is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlerel.dev5820.app63127.Audioplayer_1577832456_828c7b9ab3_ff19741434.PlaylistManager.action.SAVE", null, this, Audioplayer_1577832456_828c7b9ab3_ff19741434_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.FILENAME", "Audioplayer_1577832456_828c7b9ab3_ff19741434_playlist.json");
        Audioplayer_1577832456_828c7b9ab3_ff19741434_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * Runs on the seek bar's queue every 1000 ms and stops rescheduling once the service is not
     * playing or the seek bar reference is gone, which onStop ensures by clearing it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int time = audioService.getPosition();
                    if (time != -1) {
                        seekBar.setProgress(time);
                        setCurrentTime(TimeFormatter.format(time));
                    } else {
                        seekBar.setProgress(time);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Each tick flips the current-time text between visible and invisible; it runs while paused,
     * and resetBlink stops it and leaves the text visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public final void run() {
            if (currentTimeView != null) {
                if (blinkState) currentTimeView.setVisibility(View.VISIBLE);
                else currentTimeView.setVisibility(View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    private boolean blinkState;

    private void resetBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * False when no cache service is bound or the name is null or empty; otherwise checks the path
     * the cache service gives for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    // Hands the loaded playlist to the audio service, keeping the playing track's position
    private void syncServicePlaylist(Playlist playlist) {
        // When the service's list differs from the current one but is the same playlist, the
        // playing track's index is carried into the new list, matched by item and then by URL; if
        // the service list is a different playlist, nothing is replaced.
        if (audioService != null && playlist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.ensureLoaded();
                if (!serviceList.isEqualTo(currentPlaylist)) {
                    if (!serviceList.isSameAs(playlist)) return;
                    int idx = serviceList.getCurrentIndex();
                    // The service's own index is kept only when it still points at the item
                    // actually playing; otherwise the new list is searched for that item.
                    if (idx == -1 || !AudioItem.sameTrack(serviceList.getItem(idx), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            idx = playlist.indexOf(item);
                            if (idx == -1) idx = playlist.indexOfUrl(item.url);
                        } else {
                            idx = -1;
                        }
                    }
                    if (playlist.isValidIndex(idx)) playlist.setCurrentIndex(idx);
                }
                // The service's playback state is copied so the new list's rows show what is
                // really playing.
                playlist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Results from the playlist manager service; LOADED and EXPANDED both swap in the manager's
     * playlist while keeping the user's shuffle and repeat modes.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlerel.dev5820.app63127.Audioplayer_1577832456_828c7b9ab3_ff19741434.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before currentPlaylist is replaced: true when the service has no
                // playlist or the same one, false when no service is bound.
                boolean samePl = audioService != null
                        ? (audioService.getPlaylist() != null ? audioService.getPlaylist().isSameAs(currentPlaylist) : true)
                        : false;
                // save the repeat and shuffle mode
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentPlaylistMode();

                Playlist playlist = Audioplayer_1577832456_828c7b9ab3_ff19741434_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    // set the saved repeat and shuffle mode
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    syncServicePlaylist(currentPlaylist);
                    setupAdapter();
                    updateShuffleIndicator(currentPlaylistMode());
                    updateRepeatIndicator(currentRepeatMode());
                    // Saving right away writes the reapplied modes back to the file.
                    savePlaylist();

                    if (samePl) {
                        // replace list copy
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }

                    refreshPlayerState();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) blinkTimer.start();
                    }
                }
            } else if ("com.ixlerel.dev5820.app63127.Audioplayer_1577832456_828c7b9ab3_ff19741434.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too-old saved file triggers a full expansion from the resources.
                expandPlaylist();
            } else if ("com.ixlerel.dev5820.app63127.Audioplayer_1577832456_828c7b9ab3_ff19741434.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePl = audioService != null
                        ? (audioService.getPlaylist() != null ? audioService.getPlaylist().isSameAs(currentPlaylist) : true)
                        : false;
                // save the repeat and shuffle mode
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentPlaylistMode();

                Playlist playlist = Audioplayer_1577832456_828c7b9ab3_ff19741434_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    // set the saved repeat and shuffle mode
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    // No save here, because the expand intent already asked the manager to save
                    // after expanding; the spinner is stopped whether or not a playlist came back.
                    syncServicePlaylist(currentPlaylist);
                    setupAdapter();
                    updateShuffleIndicator(currentPlaylistMode());
                    updateRepeatIndicator(currentRepeatMode());

                    if (samePl) {
                        // replace list copy
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshing();
            } else if ("com.ixlerel.dev5820.app63127.Audioplayer_1577832456_828c7b9ab3_ff19741434.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.ixlerel.dev5820.app63127.Audioplayer_1577832456_828c7b9ab3_ff19741434.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws if the status string is not a PlaylistStatus name; only an
                // expansion error needs the spinner stopped.
                String status = intent.getStringExtra("com.ixlerel.dev5820.app63127.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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
     * Reconciles the cache service's records with the current playlist on a background thread and
     * reports whether anything changed; the activity field must be set before execute, since every
     * read goes through it.
     */
    final class CacheSyncTask extends AsyncTask {

        Audioplayer_1577832456_828c7b9ab3_ff19741434 activity;

        @Override
        protected final Object doInBackground(Object[] param) {
            boolean changed = false;
            if (activity.currentPlaylist != null && activity.cacheService != null) {
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean autoCache = CachePrefs.isAutoCache();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.currentPlaylist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() stands for no playing
                    // item, so no row is treated as current.
                    AudioItem playingItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    for (int size = activity.currentPlaylist.size(), i = 0; i < size && !isCancelled(); i++) {
                        final AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item == null) continue;
                        String url = item.url;
                        boolean same = item.matches(playingItem);
                        if (activity.cacheService.isTracked(url)) {
                            final CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                            // A pinned entry is unpinned when caching is off or its file is gone;
                            // a DOWNLOADED entry is pinned when its file exists and caching is on,
                            // or reset to NONE otherwise.
                            if (cacheItem.pinned) {
                                if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.cacheService.setPinned(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setPinned(url, true);
                                } else {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // With auto-cache on, queued entries start downloading, except live or
                            // non-cacheable items; PLAYING or STREAMING entries other than the
                            // current item become STOPPED.
                            if (autoCache && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLive())
                                activity.cacheService.download(item.url);
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                if (!samePlaylist || !same) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The playing row gets STREAMING, PLAYING or PAUSED from the service
                        // state; when none applies the row is skipped without marking a change.
                        if (samePlaylist && same) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                else
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                            } else {
                                continue;
                            }
                            changed = true;
                        }
                    }
                } else { // audio service not yet bound
                    // Without a bound player only the pin and downloaded fixes run; rows that need
                    // none are skipped without counting as a change.
                    for (int size = activity.currentPlaylist.size(), i = 0; i < size && !isCancelled(); i++) {
                        final AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item == null) continue;
                        String url = item.url;
                        if (activity.cacheService.isTracked(url)) {
                            final CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                            if (cacheItem.pinned) {
                                if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) continue;
                                else activity.cacheService.setPinned(url, false);
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setPinned(url, true);
                                } else {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                            } else {
                                continue;
                            }
                            changed = true;
                        }
                    }
                }
            } else if (activity.currentPlaylist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only when the task was not cancelled and something changed.
            boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {

        }
    }
}
