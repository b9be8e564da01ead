/*
 * Unit tests fix how TimeAgoFormatter.englishAgo turns an age in milliseconds into English text:
 * the largest whole unit, rounded down, or Just now for anything under a second or negative.
 */
package com.welderex.utils;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class TimeAgoFormatterTest {
    @Test
    public void englishShowsTheLargestWholeUnit() {
        // 90 minutes rounds down to 1 hr.
        assertEquals("1 hr ago", TimeAgoFormatter.englishAgo(TimeUnit.MINUTES.toMillis(90)));
        assertEquals("2 days ago", TimeAgoFormatter.englishAgo(TimeUnit.HOURS.toMillis(50)));
        // 400 days rounds down to 1 yr.
        assertEquals("1 yr ago", TimeAgoFormatter.englishAgo(TimeUnit.DAYS.toMillis(400)));
    }

    @Test
    public void underASecondOrNegativeIsJustNow() {
        assertEquals("Just now", TimeAgoFormatter.englishAgo(999));
        assertEquals("Just now", TimeAgoFormatter.englishAgo(-TimeUnit.HOURS.toMillis(3)));
    }
}
