/*
 * Formats a topic time given in seconds by converting it to milliseconds for TimeUtils.
 */
package com.drasavia.yunlehui.utils;

public class Utils {

    /**
     * 旧版话题时间，参数为秒
     */
    public static String getTimeByOutput(long time) {
        return TimeUtils.formatCircleTopicTime(time * 1000L);
    }
}
