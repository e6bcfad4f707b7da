/*
 * Shows short toasts through the application context and keeps at most one: each new message
 * cancels the previous one first.
 */
package com.drasavia.yunlehui.utils;

import android.widget.Toast;

import com.drasavia.yunlehui.App;

/**
 * 全局Toast，新的提示替换上一条
 */
public class ToastUtils {
    /**
     * The toast last shown, or null after cancel. It is shared by every caller in the process.
     */
    private static Toast mToast;

    public static void show(int resId) {
        show(App.getInstance().getString(resId));
    }

    public static void show(String text) {
        cancel();
        mToast = Toast.makeText(App.getInstance(), text, Toast.LENGTH_SHORT);
        mToast.show();
    }

    public static void cancel() {
        if (mToast != null) {
            mToast.cancel();
            mToast = null;
        }
    }
}
