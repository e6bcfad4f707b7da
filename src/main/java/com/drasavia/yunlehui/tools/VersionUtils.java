/*
 * Reads the app's version from the package manager and asks the server whether an update exists,
 * opening the update screen when it does. Non-forced checks are skipped for the rest of any day on
 * which an update was already offered, tracked by a stored time. Forced checks always run and show
 * a progress dialog and toasts for every outcome.
 */
package com.drasavia.yunlehui.tools;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.activity.ActivityDialogUpdate;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.entity.ItemUpdate;
import com.drasavia.yunlehui.utils.TimeUtils;
import com.drasavia.yunlehui.utils.ToastUtils;

import org.json.JSONException;

public class VersionUtils {

    private static final String SP_UPDATE_REMIND_TIME = "update_remind_time";

    /**
     * Compares calendar days as yyMMdd strings: a reminder at 23:50 and a check at 00:10 the next
     * day give different strings, so it returns false; with no stored time the default 0 maps to a
     * day in 1970.
     */
    private static boolean hasRemindToday() {
        boolean hasRemind = false;
        long lastRemindTime = SPUtils.getInstance().getLong(SP_UPDATE_REMIND_TIME, 0);
        String lastDay = TimeUtils.formatDate(lastRemindTime, "yyMMdd");
        String today = TimeUtils.formatDate(System.currentTimeMillis(), "yyMMdd");
        if (lastDay.equals(today)) {
            hasRemind = true;
        }
        return hasRemind;
    }

    public static String getVersionName(Context context) {
        // Falls back to "0" if the package lookup throws.
        String versionName = "0";
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }

    public static int getVersionCode(Context context) {
        // Falls back to 0 if the package lookup throws.
        int code = 0;
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            code = packageInfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return code;
    }


    public static void checkVersion(final Activity activity, final boolean isForce) {
        // Created on every call but shown only for forced checks, and dismissed only on those
        // paths.
        final Dialog dialogWait = DialogUtils.createProgressDialog(activity, null);

        if (!isForce) {
            if (hasRemindToday()) {
                return;
            }
        } else {
            dialogWait.show();
        }

        // Posts with no parameters on a new request queue made just for this call.
        VolleyUtils.post(Volley.newRequestQueue(activity),
                Constants.URL_ROOT + "/app/users/updateVersion", null,
                new VolleyUtils.OnResponseListener() {

                    @Override
                    public void onSuccess(String response) {
                        if (isForce) {
                            dialogWait.dismiss();
                        }
                        try {
                            ItemResponseBase itemResponseBase = ItemResponseBase
                                    .parserBaseResponse(response);
                            // A cn of 0 marks a successful reply; any other value, or a
                            // JSONException while parsing, falls through to the failure toast
                            // below.
                            if (itemResponseBase.cn == 0) {
                                ItemUpdate itemUpdate = ItemUpdate.parser(itemResponseBase.data);
                                if (itemUpdate.hasUpdate) {
                                    // Storing the time before opening the update screen makes
                                    // hasRemindToday skip non-forced checks until the date
                                    // changes.
                                    SPUtils.getInstance().putLong(SP_UPDATE_REMIND_TIME, System.currentTimeMillis());

                                    ActivityDialogUpdate.redirectToActivity(activity, itemUpdate);
                                } else {
                                    if (isForce) {
                                        ToastUtils.show("没有检测到新版本");
                                    }
                                }
                                // Returning here keeps a parsed reply from reaching the failure
                                // toast.
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (isForce) {
                            ToastUtils.show("检测新版本失败，请稍后重试");
                        }
                    }

                    @Override
                    public void onError(VolleyError error) {
                        // Non-forced checks fail silently.
                        if (isForce) {
                            dialogWait.dismiss();
                            ToastUtils.show("检测新版本失败，请稍后重试");
                        }
                    }
                });
    }
}
