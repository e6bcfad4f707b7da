package com.drasavia.yunlehui.utils;

import android.content.Context;

/**
 * 旧代码使用的名字，同ScreenUtils
 */
public class DensityUtils {

    /**
     * This class only delegates, so change behaviour in ScreenUtils to keep both names the same.
     */
    public static int dip2px(Context context, float dpValue) {
        return ScreenUtils.dip2px(context, dpValue);
    }

    public static int getScreenWidth(Context context) {
        return ScreenUtils.getScreenWidth(context);
    }
}
