/*
 * Robolectric tests of AudioService playback: prepare then play, repeat modes, pause and resume,
 * load and playback errors, and playing a playlist that must first be loaded. ShadowMediaPlayer
 * makes every data source a 3000 ms track that prepares at once, so advancing the main looper's
 * clock moves playback forward and ends tracks. Commands go to the service through onStartCommand,
 * followed by an idle of the main looper. Every local broadcast the service sends is kept in a
 * list, and helpers pull one extra per matching broadcast, so the tests check the order of states,
 * texts, positions and error messages.
 */
package com.ixlerel.dev5820.app63127;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Folder set on each test playlist; the notification's content intent opens an activity class
     * named with the same prefix.
     */
    private static final String FOLDER = "Audioplayer_1577832043_604f8a8cb1_ac08472472/playlist_10";
    /**
     * Prefix of command actions; the helpers append names such as PLAY and PAUSE.
     */
    private static final String ACTION = "com.ixlerel.dev5820.app63127.audio.action.";
    private static final String EXTRA = "com.ixlerel.dev5820.app63127.extra.";
    /**
     * Prefix of the service's broadcast actions, matched by the receiver and the extraction
     * helpers.
     */
    private static final String BROADCAST = "com.ixlerel.dev5820.app63127.broadcast.";
    /**
     * Length in milliseconds the media info provider gives every track.
     */
    private static final int DURATION = 3000;

    /**
     * Broadcasts in delivery order; it starts empty for each test because JUnit builds a new test
     * instance.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private AudioService service;

    @Before
    public void setUp() {
        // Every data source (a path, or an asset's file descriptor) is a 3 s track that is
        // prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        final Context context = RuntimeEnvironment.getApplication();
        final IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
                "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(BROADCAST + action);
        }
        // Without the default category in the filter, broadcasts that carry it would not match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // create runs onCreate; each test then sets a playlist or sends commands.
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    /**
     * Three file tracks; the last has no title. (The bundled asset tracks open under Robolectric,
     * but closing their AssetFileDescriptor needs the JVM flag
     * --add-opens java.base/java.io=ALL-UNNAMED, which the build does not pass.)
     */
    private static Playlist filePlaylist(String id, Playlist.RepeatMode repeatMode) {
        final Playlist playlist = new Playlist();
        playlist.id = id;
        playlist.folder = FOLDER;
        playlist.repeatMode = repeatMode;
        playlist.items.add(new AudioItem("/music/morning_tone.ogg", "Morning tone", "", TrackType.FILE));
        playlist.items.add(new AudioItem("/music/evening_chime.ogg", "Evening chime", "", TrackType.FILE));
        // With a null title the now-playing text falls back to the file name: the tests expect
        // "night_hum.ogg".
        playlist.items.add(new AudioItem("/music/night_hum.ogg", null, "", TrackType.FILE));
        return playlist;
    }

    private void send(String action, int index) {
        final Intent intent = new Intent(ACTION + action);
        // A negative index sends no TRACK_INDEX extra, as PAUSE needs.
        if (index >= 0) {
            intent.putExtra(EXTRA + "TRACK_INDEX", index);
        }
        send(intent);
    }

    private void send(Intent intent) {
        // Start id 1 is used each time; the idle that follows runs the prepare and the broadcasts
        // it posts.
        service.onStartCommand(intent, 0, 1);
        idle();
    }

    private static void idle() {
        // Runs only tasks already due; the clock does not move.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void play(long millis) {
        // Moves the clock forward by millis, running tasks as they fall due, which advances
        // playback position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private List<String> extras(String action, String extra) {
        final List<String> values = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if ((BROADCAST + action).equals(intent.getAction())) {
                // String.valueOf renders int extras as decimal text and a missing extra as "null",
                // so lists compare against strings.
                values.add(String.valueOf(intent.getExtras().get(EXTRA + extra)));
            }
        }
        return values;
    }

    private int count(String action) {
        int count = 0;
        for (Intent intent : broadcasts) {
            count += (BROADCAST + action).equals(intent.getAction()) ? 1 : 0;
        }
        return count;
    }

    private List<String> states() {
        return extras("STATE_CHANGED", "STATE");
    }

    @Test
    public void playPreparesThenPlaysTheTrackInTheForeground() {
        service.setPlaylist(filePlaylist("list", Playlist.RepeatMode.OFF));
        // Called directly without idling so the state can be seen before preparation completes.
        service.onStartCommand(new Intent(ACTION + "PLAY").putExtra(EXTRA + "TRACK_INDEX", 1), 0, 1);
        assertEquals(AudioService.PlaybackState.Preparing, service.getState());
        assertFalse(service.isPaused() || service.isStopped());
        // The position is -1 while the track is only preparing.
        assertEquals(-1, service.getPosition());
        idle();

        assertEquals(List.of("Preparing", "Playing"), states());
        // One PLAYER_TYPE per STATE_CHANGED broadcast; both carry 0.
        assertEquals(List.of("0", "0"), extras("STATE_CHANGED", "PLAYER_TYPE"));
        assertEquals(1, count("TRACK_CHANGED"));
        assertEquals(List.of("Evening chime"), extras("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        assertTrue(service.isPlaying());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaylist().state);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("/music/evening_chime.ogg", service.getCurrentItem().uri);
        assertEquals(DURATION, service.getDuration());
        play(1000);
        assertEquals(1000, service.getPosition());

        final ShadowService shadow = shadowOf(service);
        final Notification notification = shadow.getLastForegroundNotification();
        assertEquals("Evening chime",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The notification's content intent is a PendingIntent; its shadow exposes the Intent it
        // wraps.
        final Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.ixlerel.dev5820.app63127.Audioplayer_1577832043_604f8a8cb1_ac08472472",
                open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
        assertFalse(shadow.isForegroundStopped());

        // After the seek and an idle, the position is 2000 and one POSITION_CHANGED carries it.
        service.seekTo(2000);
        idle();
        assertEquals(2000, service.getPosition());
        assertEquals(List.of("2000"), extras("POSITION_CHANGED", "SEEK_POSITION"));
    }

    @Test
    public void repeatOffPlaysOnToTheLastTrackThenStops() {
        service.setPlaylist(filePlaylist("list", Playlist.RepeatMode.OFF));
        send("PLAY", 1);
        // Playing a full 3000 ms finishes track 1; with repeat off, playback goes on to track 2.
        play(DURATION);
        assertTrue(service.isPlaying());
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertEquals("night_hum.ogg", service.getNowPlayingText());

        // The last track ends with repeat off: the service stops, drops the track, sends empty
        // now-playing text and removes its notification.
        play(DURATION);
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        assertNull(service.getCurrentItem());
        assertEquals(-1, service.getPosition());
        assertEquals("Stopped", states().get(states().size() - 1));
        final List<String> texts = extras("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT");
        assertEquals("", texts.get(texts.size() - 1));
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
    }

    @Test
    public void repeatOneReplaysTheTrackAndRepeatAllWraps() {
        service.setPlaylist(filePlaylist("list", Playlist.RepeatMode.ONE_TRACK));
        send("PLAY", 2);
        // ONE_TRACK replays index 2 when it ends, so TRACK_CHANGED is counted twice: the first
        // play and the replay.
        play(DURATION);
        assertTrue(service.isPlaying());
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertEquals(2, count("TRACK_CHANGED"));

        // Switching mode mid-track: when index 2, the last, ends under ALL_TRACKS, playback wraps
        // to index 0.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        play(DURATION);
        assertTrue(service.isPlaying());
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals("Morning tone", service.getNowPlayingText());
    }

    @Test
    public void pauseKeepsThePositionAndPlayOfThePausedTrackResumes() {
        service.setPlaylist(filePlaylist("list", Playlist.RepeatMode.OFF));
        send("PLAY", 0);
        play(1000);
        send("PAUSE", -1);
        assertTrue(service.isPaused());
        // Pausing leaves the foreground but keeps the notification shown.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(shadowOf(service).getNotificationShouldRemoved());
        // The clock runs a second while paused; the position stays at 1000.
        play(1000);
        assertEquals(1000, service.getPosition());

        // PLAY of the paused index resumes: the states show no second Preparing and the position
        // is still 1000.
        send("PLAY", 0);
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing"), states());
        assertEquals(1000, service.getPosition());
        assertFalse(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aTrackThatFailsToLoadOrPlayStopsWithAnError() {
        final Playlist playlist = filePlaylist("list", Playlist.RepeatMode.ALL_TRACKS);
        // An asset that does not exist, so loading index 3 fails at once.
        playlist.items.add(new AudioItem("missing.ogg", "Missing", "", TrackType.ASSET));
        playlist.items.add(new AudioItem("/sdcard/broken.ogg", "Broken", "", TrackType.FILE));
        final ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(DURATION, 0);
        // This track starts playing, then reports an unknown media error 500 ms in.
        broken.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        // Media info added for this path is used for it instead of the provider's.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/broken.ogg"), broken);
        service.setPlaylist(playlist);

        // The missing asset stops the service and sends one error naming the track's title.
        send("PLAY", 3);
        assertTrue(service.isStopped());
        assertEquals(List.of("Unable to play Missing"), extras("ERROR", "ERROR_MESSAGE"));

        // The broken track plays first, then stops when the scheduled error fires; with ALL_TRACKS
        // the error still stops playback.
        send("PLAY", 4);
        assertTrue(service.isPlaying());
        play(500);
        assertTrue(service.isStopped());
        assertEquals(List.of("Unable to play Missing", "Unable to play Broken"),
                extras("ERROR", "ERROR_MESSAGE"));
        assertEquals("Stopped", states().get(states().size() - 1));
    }

    @Test
    public void playOfAnotherPlaylistRequestsItsLoadAndPlaysOnceLoaded() {
        final Context context = RuntimeEnvironment.getApplication();
        // The load request is an explicit Intent to a component named "PlaylistManager", wrapped
        // below in an immutable PendingIntent.
        final Intent load = new Intent("LOAD").setClassName(context, "PlaylistManager");
        send(new Intent(ACTION + "PLAY")
                .putExtra(EXTRA + "TRACK_INDEX", 1)
                .putExtra(EXTRA + "PLAYLIST_ID", "list")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(context, 0, load, PendingIntent.FLAG_IMMUTABLE)));
        // The service fires the load intent, recorded as a started service, and stays stopped
        // until a playlist arrives.
        assertEquals("LOAD", shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedService().getAction());
        assertTrue(service.isStopped());

        // A playlist whose id differs from the requested "list" is ignored.
        AudioService.onPlaylistLoaded(filePlaylist("other", Playlist.RepeatMode.OFF));
        idle();
        assertTrue(service.isStopped());

        final Playlist playlist = filePlaylist("list", Playlist.RepeatMode.OFF);
        // The requested id arrives: the service adopts this very object and plays index 1 from the
        // earlier request.
        AudioService.onPlaylistLoaded(playlist);
        idle();
        assertSame(playlist, service.getPlaylist());
        assertTrue(service.isPlaying());
        assertEquals("Evening chime", service.getNowPlayingText());
    }
}
