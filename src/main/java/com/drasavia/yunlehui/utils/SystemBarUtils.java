/*
 * Sets an activity's status bar to a color resource, resolved through ContextCompat.
 */
package com.drasavia.yunlehui.utils;

import android.app.Activity;
import android.support.v4.content.ContextCompat;

public class SystemBarUtils {

    /**
     * 设置状态栏颜色
     */
    public static void setSystemBarColor(Activity activity, int colorResId) {
        // Window.setStatusBarColor needs API 21 or later.
        activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, colorResId));
    }
}
