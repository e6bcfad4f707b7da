// Stand-in for the Hyphenate (Easemob 3) chat SDK (not served here): com.hyphenate.util.DensityUtil.
package com.hyphenate.util;

import android.content.Context;

public class DensityUtil {

    public static int dip2px(Context context, float dpValue) {
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
