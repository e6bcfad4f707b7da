/*
 * Formats millisecond timestamps as text using the Chinese locale and the device's default time
 * zone, and measures how many calendar days a time lies from today. formatCircleTopicTime relies
 * on daysFromToday, which compares the midnights returned by getDayStartTimeMillis.
 */
package com.drasavia.yunlehui.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 时间工具，参数均为毫秒
 */
public class TimeUtils {
    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;
    private static final String[] WEEK_DAYS = {"周日", "周一", "周二", "周三", "周四", "周五", "周六"};

    public static String formatDate(long time, String format) {
        // A new SimpleDateFormat is created on each call, so callers share no formatter state.
        return new SimpleDateFormat(format, Locale.CHINA).format(new Date(time));
    }

    public static String getStringByFormat(long time, String format) {
        return formatDate(time, format);
    }

    /**
     * 圈子话题时间：刚刚、x分钟前、x小时前（今天）、昨天 HH:mm，更早显示日期
     */
    public static String formatCircleTopicTime(long time) {
        // A time in the future gives a negative diff and so returns "刚刚".
        long diff = System.currentTimeMillis() - time;
        if (diff < MINUTE) {
            return "刚刚";
        } else if (diff < HOUR) {
            return diff / MINUTE + "分钟前";
        }
        // Day matching applies only from one hour back. For example, a time 3 h 10 min earlier on
        // the same day gives days 0 and "3小时前". A time 30 minutes back across midnight still shows
        // "30分钟前", because the minute check comes first.
        int days = daysFromToday(time);
        if (days == 0) {
            return diff / HOUR + "小时前";
        } else if (days == -1) {
            return "昨天 " + formatDate(time, "HH:mm");
        }
        return formatDate(time, "yyyy-MM-dd");
    }

    public static String formatElevatorServiceCommitTime(long time) {
        return formatDate(time, "yyyy-MM-dd HH:mm");
    }

    /**
     * time所在日与今天相差的天数：今天0，昨天-1，明天1
     */
    public static int daysFromToday(long time) {
        // Dividing by DAY and rounding, instead of truncating, absorbs a 23- or 25-hour day at a
        // daylight-saving change. For example, yesterday's midnight is about -86,400,000 ms away,
        // which gives -1.
        return (int) Math.round((getDayStartTimeMillis(time) - getDayStartTimeMillis(System.currentTimeMillis())) / (double) DAY);
    }

    public static String getDayOfWeek(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting 1 indexes WEEK_DAYS,
        // which starts at Sunday.
        return WEEK_DAYS[calendar.get(Calendar.DAY_OF_WEEK) - 1];
    }

    /**
     * time所在日0点的毫秒数
     */
    public static long getDayStartTimeMillis(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
}
