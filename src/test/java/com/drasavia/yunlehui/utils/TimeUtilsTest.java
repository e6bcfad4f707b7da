/*
 * Checks how TimeUtils.formatCircleTopicTime labels a past time: under a minute as 刚刚, minutes and
 * hours as counts back from now, yesterday as 昨天 with HH:mm, and older days as yyyy-MM-dd.
 */
package com.drasavia.yunlehui.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimeUtilsTest {
    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;

    @Test
    public void circleTopicTimeIsRelativeToNowAndCalendarDay() {
        long now = System.currentTimeMillis();
        long todayStart = TimeUtils.getDayStartTimeMillis(now);
        assertEquals("刚刚", TimeUtils.formatCircleTopicTime(now - 30 * 1000L));
        assertEquals("5分钟前", TimeUtils.formatCircleTopicTime(now - 5 * MINUTE - 1000L));
        long twoHoursAgo = now - 2 * HOUR - 1000L;
        // Near midnight two hours back can fall on yesterday, so the expected text follows the
        // same rule; for example, run at 01:00 it expects 昨天 22:59.
        assertEquals(twoHoursAgo >= todayStart ? "2小时前" : "昨天 " + TimeUtils.formatDate(twoHoursAgo, "HH:mm"),
                TimeUtils.formatCircleTopicTime(twoHoursAgo));
        assertEquals("昨天 12:00", TimeUtils.formatCircleTopicTime(todayStart - 12 * HOUR));
        // Four days' clock steps back from today's start lands on noon three days ago, before
        // yesterday.
        long threeDaysAgo = todayStart - 60 * HOUR;
        assertEquals(TimeUtils.formatDate(threeDaysAgo, "yyyy-MM-dd"), TimeUtils.formatCircleTopicTime(threeDaysAgo));
    }
}
