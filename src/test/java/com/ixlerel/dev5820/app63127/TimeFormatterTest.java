/*
 * Checks that TimeFormatter turns milliseconds into m:ss below an hour and h:mm:ss from an hour
 * up, with negatives shown as zero.
 */
package com.ixlerel.dev5820.app63127;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest {
    @Test
    public void formatsMinutesSecondsAndHours() {
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("0:00", TimeFormatter.format(-1));
        // 59999 ms is cut to 59 seconds, not rounded up to 1:00.
        assertEquals("0:59", TimeFormatter.format(59999));
        assertEquals("1:05", TimeFormatter.format(65000));
        assertEquals("59:59", TimeFormatter.format(3599000));
        assertEquals("1:00:00", TimeFormatter.format(3600000));
        assertEquals("2:03:04", TimeFormatter.format(7384000));
    }
}
