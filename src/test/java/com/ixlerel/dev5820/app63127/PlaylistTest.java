/*
 * Checks how Playlist picks the next and previous index under each repeat mode, and that shuffle()
 * keeps every track. The playlist() helper builds a list of N asset tracks through
 * PlaylistExpander. Each navigation test places the cursor with setCurrentIndex, then asserts the
 * indices that next() and previous() return in order.
 */
package com.ixlerel.dev5820.app63127;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

/** How a playlist moves from track to track under each repeat mode, and shuffling. */
public class PlaylistTest {

    @Test
    public void repeatOffStopsAtTheEndsOfTheList() {
        final Playlist playlist = playlist(3, Playlist.RepeatMode.OFF);
        playlist.setCurrentIndex(1);
        // From index 1 of 3, an ended track moves to 2; at the last index OFF returns -1 and
        // leaves the current index at 2.
        assertEquals(2, playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(-1, playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        // At index 0, previous() stays on the first track instead of wrapping to 2.
        assertEquals(0, playlist.previous());
    }

    @Test
    public void repeatOneRepeatsAnEndedTrackButMovesOnWhenAsked() {
        final Playlist playlist = playlist(3, Playlist.RepeatMode.ONE_TRACK);
        playlist.setCurrentIndex(1);
        // ONE_TRACK replays index 1 only when the track ended; a MANUAL advance still moves to 2,
        // and previous() steps back normally.
        assertEquals(1, playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, playlist.previous());
    }

    @Test
    public void repeatAllWrapsBothWays() {
        final Playlist playlist = playlist(3, Playlist.RepeatMode.ALL_TRACKS);
        playlist.setCurrentIndex(2);
        // At the last index 2 of 3, next wraps to 0 and previous from 0 wraps back to 2.
        assertEquals(0, playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, playlist.previous());
    }

    @Test
    public void shuffleKeepsTheCurrentTrackAndEveryTrack() {
        final Playlist playlist = playlist(20, Playlist.RepeatMode.OFF);
        playlist.setCurrentIndex(7);
        final AudioItem current = playlist.getCurrentItem();
        playlist.shuffle();
        // assertSame demands the very same AudioItem object at the current position, not just an
        // equal one.
        assertSame(current, playlist.getCurrentItem());
        final Set<String> uris = new HashSet<>();
        for (int i = 0; i < playlist.size(); ++i) {
            uris.add(playlist.getItemUri(i));
        }
        // The file names 0.ogg to 19.ogg are all distinct, so 20 distinct URIs means no track was
        // dropped or doubled by the shuffle.
        assertEquals(20, uris.size());
    }

    /**
     * File names double as titles and descriptions; the four arrays must have the same length, one
     * entry per track.
     */
    private static Playlist playlist(int size, Playlist.RepeatMode repeatMode) {
        final String[] files = new String[size];
        final String[] types = new String[size];
        for (int i = 0; i < size; ++i) {
            files[i] = i + ".ogg";
            // Track types are given as enum names, such as "ASSET".
            types[i] = TrackType.ASSET.name();
        }
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "folder");
        expander.files = files;
        expander.titles = files;
        expander.descriptions = files;
        expander.trackTypes = types;
        expander.repeatMode = repeatMode;
        return expander.build();
    }
}
