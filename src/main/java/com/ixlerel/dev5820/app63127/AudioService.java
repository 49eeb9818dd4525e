package com.ixlerel.dev5820.app63127;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays a playlist's tracks with MediaPlayer and reports its state by local broadcast.
 * (Skeleton: the API the other classes call; the playback issue fills it in.)
 */
public class AudioService extends Service {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    public int startPosition;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    public String getPlayAction() { throw new UnsupportedOperationException("TODO"); }
    public String getPauseAction() { throw new UnsupportedOperationException("TODO"); }
    public String getStopAction() { throw new UnsupportedOperationException("TODO"); }
    public String getNextAction() { throw new UnsupportedOperationException("TODO"); }
    public String getPreviousAction() { throw new UnsupportedOperationException("TODO"); }
    public void setPlaylist(Playlist playlist) { throw new UnsupportedOperationException("TODO"); }
    public Playlist getPlaylist() { throw new UnsupportedOperationException("TODO"); }
    public void setAutoResume(boolean autoResume) { throw new UnsupportedOperationException("TODO"); }
    public int getPosition() { throw new UnsupportedOperationException("TODO"); }
    public int getDuration() { throw new UnsupportedOperationException("TODO"); }
    public boolean isPlaying() { throw new UnsupportedOperationException("TODO"); }
    public boolean isPaused() { throw new UnsupportedOperationException("TODO"); }
    public boolean isStopped() { throw new UnsupportedOperationException("TODO"); }
    public boolean isStreaming() { throw new UnsupportedOperationException("TODO"); }
    public boolean hasTrack() { throw new UnsupportedOperationException("TODO"); }
    public String getNowPlayingText() { throw new UnsupportedOperationException("TODO"); }
    public AudioItem getCurrentItem() { throw new UnsupportedOperationException("TODO"); }
    public PlaybackState getState() { throw new UnsupportedOperationException("TODO"); }
    public void seekTo(int position) { throw new UnsupportedOperationException("TODO"); }
    public void setRepeatMode(Playlist.RepeatMode repeatMode) { throw new UnsupportedOperationException("TODO"); }
    public Playlist.RepeatMode getRepeatMode() { throw new UnsupportedOperationException("TODO"); }
    public Playlist.ShuffleMode getShuffleMode() { throw new UnsupportedOperationException("TODO"); }
    public static void onPlaylistLoaded(Playlist playlist) { }
    public static void onPlaylistExpanded(Playlist playlist) { }
}
