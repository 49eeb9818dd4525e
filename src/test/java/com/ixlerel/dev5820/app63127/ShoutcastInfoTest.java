/*
 * Checks ShoutcastInfo.parse on a status page body: six comma-separated numbers, then the song
 * title. A page with a missing or non-numeric field returns null.
 */
package com.ixlerel.dev5820.app63127;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ShoutcastInfoTest {
    @Test
    public void parsesStatusPage() {
        ShoutcastInfo info = ShoutcastInfo.parse(
                "<html><body>12,1,40,500,9,128,Artist - Song, Part 1, Live</body></html>");
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(40, info.peakListeners);
        assertEquals(500, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        // The title keeps its own commas: everything after the sixth comma belongs to it.
        assertEquals("Artist - Song, Part 1, Live", info.getSongTitle());

        ShoutcastInfo offline = ShoutcastInfo.parse("<html><body>0,0,3,500,0,0,</body></html>");
        assertEquals(0, offline.status);
        // A trailing comma with nothing after it gives an empty title, not null.
        assertEquals("", offline.getSongTitle());
    }

    @Test
    public void rejectsPagesItCannotRead() {
        // Only six fields with no title part is rejected.
        assertNull(ShoutcastInfo.parse("<html><body>12,1,40,500,9,128</body></html>"));
        assertNull(ShoutcastInfo.parse("<html><body>12,1,forty,500,9,128,Song</body></html>"));
    }
}
