package com.ixlerel.dev5820.app63127;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.ServiceCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist's tracks with MediaPlayer and reports its state by local broadcast. While a
 * track plays the service is in the foreground with a notification that opens the player screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PREFIX = "com.ixlerel.dev5820.app63127.audio.action.";
    private static final String EXTRA_PREFIX = "com.ixlerel.dev5820.app63127.extra.";
    private static final String BROADCAST_PREFIX = "com.ixlerel.dev5820.app63127.broadcast.";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;
    /** The cache file the activity makes current in AudioCacheService. */
    static final String CACHE_FILENAME = "audio_cache.dat";

    /** The running service, reached by the static playlist callbacks; null when there is none. */
    private static volatile AudioService instance;

    /** Where the next prepared track starts (ms); reset once it is used. */
    public int startPosition;

    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the player's release; player calls that need a prepared
     * track check it.
     */
    private boolean prepared;
    private boolean streaming;
    private boolean autoResume;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    /** The playlist a PLAY waits for (its load was requested) and the track to play then. */
    private String pendingPlaylistId;
    /**
     * Only the latest waiting PLAY is kept; a newer one replaces it.
     */
    private int pendingIndex;

    @Override
    public IBinder onBind(Intent intent) {
        // A fresh binder for each bind.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from Android O; low importance means the notification
        // makes no sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                    .createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        instance = null;
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Guards a null intent, although START_NOT_STICKY keeps the system from restarting the
        // service with one.
        final String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            onPlay(intent);
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            // The position is read before stop releases the player; an unprepared player saves 0.
            saveProgress(prepared ? player.getCurrentPosition() : 0);
            stop();
        } else if (getNextAction().equals(action)) {
            advance(Playlist.AdvanceReason.MANUAL);
        } else if (getPreviousAction().equals(action)) {
            // previous() returns -1 when there is no previous track, which stops playback.
            playOrStop(playlist != null ? playlist.previous() : -1);
        }
        // Not sticky: if the process is killed, the service is not recreated until it is started
        // again.
        return START_NOT_STICKY;
    }

    /**
     * PLAY: a PLAYLIST_ID the service does not hold sends PLAYLIST_LOAD_INTENT and waits for
     * onPlaylistLoaded; otherwise the track at TRACK_INDEX plays.
     */
    private void onPlay(Intent intent) {
        final int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
        final String id = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
        // A PLAY without PLAYLIST_ID uses the current playlist.
        if (id != null && (playlist == null || !id.equals(playlist.id))) {
            pendingPlaylistId = id;
            pendingIndex = index;
            final PendingIntent load = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
            // Without a load intent the request still waits for onPlaylistLoaded.
            if (load != null) {
                try {
                    load.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent will never load the playlist, so the wait is
                    // dropped.
                    pendingPlaylistId = null;
                }
            }
            return;
        }
        play(index);
    }

    /** Plays the track at index (the first track when index names none); a paused track resumes. */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // A missing TRACK_INDEX (-1) or an out-of-range index plays the first track.
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        final AudioItem item = playlist.getItem(index);
        // For the same track, when not stopped, a preparing or playing track goes on untouched and
        // only a paused one resumes.
        if (state != PlaybackState.Stopped && AudioItem.areSame(item, currentItem)) {
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
                // Back to the foreground, which pause had left.
                startForeground(NOTIFICATION_ID, buildNotification());
            }
            return;
        }
        startTrack(index);
    }

    /** Plays the track the playlist moves on to, or stops when it has none (index -1). */
    private void advance(Playlist.AdvanceReason reason) {
        playOrStop(playlist != null ? playlist.next(reason) : -1);
    }

    private void playOrStop(int index) {
        if (index == -1) {
            stop();
        } else {
            startTrack(index);
        }
    }

    private void startTrack(int index) {
        // The old player is released first, which also resets prepared.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        // Receivers get TRACK_CHANGED, then Preparing, then the new now-playing text, in that
        // order.
        broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        setState(PlaybackState.Preparing);
        sendNowPlayingText();
        player = new MediaPlayer();
        // Keeps the CPU running during playback with the screen off; this needs the WAKE_LOCK
        // permission.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            setDataSource(currentItem);
            // onPrepared or onError follows later, on the main thread.
            player.prepareAsync();
        } catch (IOException e) {
            fail();
        }
    }

    private void setDataSource(AudioItem item) throws IOException {
        streaming = false;
        if (item.type == TrackType.ASSET) {
            // Assets live under the playlist's folder: folder "music" and uri "a.mp3" open
            // "music/a.mp3".
            final AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
            try {
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            } finally {
                // The descriptor may be closed as soon as setDataSource returns.
                fd.close();
            }
        } else if (item.type == TrackType.FILE) {
            player.setDataSource(item.uri);
        } else {
            // Only REMOTE tracks use the cache; live streams and podcasts always stream.
            final String cached = item.type == TrackType.REMOTE ? getCachedPath(item) : null;
            streaming = cached == null;
            player.setDataSource(streaming ? item.uri : cached);
        }
    }

    /** The cached copy of a remote track, or null to stream it. */
    private String getCachedPath(AudioItem item) {
        final AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
        final String path = cache != null && cache.isCached(item.uri) ? cache.getPath(item.uri) : "";
        // A cache entry whose file is missing from disk streams instead.
        return new File(path).exists() ? path : null;
    }

    /** Keeps where a remote track was left in its cache entry, to resume it there. */
    private void saveProgress(int position) {
        final AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
        if (cache != null && currentItem != null && currentItem.type == TrackType.REMOTE) {
            // Only REMOTE tracks keep a position.
            cache.setProgress(currentItem.uri, position);
        }
    }

    /** Where a remote track was left (its cache entry's progress), or 0. */
    private int savedProgress(AudioItem item) {
        final AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
        return cache != null && item.type == TrackType.REMOTE ? cache.getItem(item.uri).progress : 0;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // With autoResume the saved progress wins and startPosition is ignored; startPosition is
        // cleared either way, so it never carries over to the next track.
        final int position = autoResume ? savedProgress(currentItem) : startPosition;
        startPosition = 0;
        if (position > 0) {
            mp.seekTo(position);
        }
        mp.start();
        setState(PlaybackState.Playing);
        startForeground(NOTIFICATION_ID, buildNotification());
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // A finished track's saved position goes back to 0, so it starts from the beginning next
        // time.
        saveProgress(0);
        advance(Playlist.AdvanceReason.TRACK_ENDED);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    /** The track could not be loaded or played: playback stops and the error is broadcast. */
    private void fail() {
        // The message is built before stop clears currentItem, which would leave the text empty.
        final String message = getString(R.string.audio_error_playing, getNowPlayingText());
        stop();
        final Intent broadcast = new Intent(BROADCAST_PREFIX + "ERROR");
        broadcast.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        broadcast(broadcast);
    }

    private void pause() {
        // Pause acts only while playing; a track still preparing is not paused.
        if (state == PlaybackState.Playing) {
            player.pause();
            saveProgress(player.getCurrentPosition());
            setState(PlaybackState.Paused);
            // Flags 0 leave the foreground but keep the notification.
            ServiceCompat.stopForeground(this, 0);
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        streaming = false;
        setState(PlaybackState.Stopped);
        sendNowPlayingText();
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        // stopSelf comes after the Stopped broadcast and the notification's removal; onDestroy
        // then clears instance.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private Notification buildNotification() {
        // Opens the player screen by its class name; fromNotification tells it how it was opened.
        final Intent open = new Intent().setClassName(this,
                "com.ixlerel.dev5820.app63127.Audioplayer_1577832043_604f8a8cb1_ac08472472");
        open.putExtra("fromNotification", true);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getNowPlayingText())
                .setContentIntent(PendingIntent.getActivity(this, 0, open,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                .setOngoing(true)
                .build();
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist mirrors the playback state.
            playlist.state = newState;
        }
        final Intent broadcast = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
        broadcast.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        broadcast.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0);
        broadcast(broadcast);
    }

    private void sendNowPlayingText() {
        final Intent broadcast = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
        broadcast.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText());
        broadcast(broadcast);
    }

    private void broadcast(Intent broadcast) {
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(broadcast);
    }

    public String getPlayAction() { return ACTION_PREFIX + "PLAY"; }
    public String getPauseAction() { return ACTION_PREFIX + "PAUSE"; }
    public String getStopAction() { return ACTION_PREFIX + "STOP"; }
    public String getNextAction() { return ACTION_PREFIX + "NEXT"; }
    public String getPreviousAction() { return ACTION_PREFIX + "PREVIOUS"; }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * When set, a remote track starts where it was last paused or stopped (its cache entry's
     * progress) instead of at startPosition. (PLAY of the paused current track always resumes.)
     */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    /** The position in the current track (ms), or -1 when no track is prepared. */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** The length of the current track (ms), or -1 when it is unknown. */
    public int getDuration() {
        final int duration = prepared ? player.getDuration() : -1;
        // A duration of 0 or less, as for a live stream, counts as unknown.
        return duration > 0 ? duration : -1;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True when the current track comes from the network rather than a local file. */
    public boolean isStreaming() {
        return streaming;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    /** The current track's title, or its file name when it has none; "" without a track. */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        if (currentItem.title != null && currentItem.title.length() > 0) {
            return currentItem.title;
        }
        // The text after the last '/': "dir/song.mp3" gives "song.mp3", and a uri without '/' is
        // used whole.
        return currentItem.uri.substring(currentItem.uri.lastIndexOf('/') + 1);
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    /** Seeks in the prepared track, or sets where the track being prepared starts. */
    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
        } else {
            // onPrepared uses it for the track being prepared, or for the next track started,
            // unless autoResume applies.
            startPosition = position;
        }
        // Broadcast whether the seek was done now or deferred.
        final Intent broadcast = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
        broadcast.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
        broadcast(broadcast);
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Called by the PlaylistManager (on its worker thread) when it has loaded a playlist: if a
     * PLAY waits for that playlist, the service takes it and plays the requested track.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        // Posted to the main thread so the service's fields are only touched there, as in
        // onStartCommand.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // instance is read when the runnable runs, since the service may have been
                // destroyed after the post.
                final AudioService service = instance;
                if (service != null && playlist != null && playlist.id != null
                        && playlist.id.equals(service.pendingPlaylistId)) {
                    // Cleared before play, so a second callback for the same playlist does not
                    // play again.
                    service.pendingPlaylistId = null;
                    service.playlist = playlist;
                    service.play(service.pendingIndex);
                }
            }
        });
    }

    /** Called by the PlaylistManager after expanding a playlist: treated as loaded. */
    public static void onPlaylistExpanded(Playlist playlist) {
        // A PLAY waiting on this playlist also starts after an expansion.
        onPlaylistLoaded(playlist);
    }
}
