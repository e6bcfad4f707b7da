/*
 * Handles each raw server response: it parses the base envelope, reacts to its status code, then
 * passes any notify object to YLHGlobalNotifyTools. Codes 2001 and 2002 reset the stored garden id
 * and still process the notify; codes 1001 and 1002 log the user out and return before the notify.
 * Logging out ends the chat session, removes the stored user and shows one static logout dialog
 * whose dismissal sends the app to the login page. Any exception during parsing or handling is
 * printed and swallowed.
 */
package com.drasavia.yunlehui.tools;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.drasavia.yunlehui.ActivitiesContainer;
import com.drasavia.yunlehui.App;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.activity.ActivityEntryLoginOrRegister;
import com.drasavia.yunlehui.chat.controller.EaseHelper;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.utils.ToastUtils;
import com.hyphenate.chat.EMClient;

import org.json.JSONObject;

/**
 * 功能：统一返回数据处理类
 * 1、处理返回的notify
 * 2、错误返回的处理(区别各个错误码)
 */
public class YLHResponseHandler {

    /**
     * Holds the one logout dialog shown at a time; each logout replaces it, so repeated logout
     * responses do not stack dialogs.
     */
    public static Dialog dialogLogout;

    /**
     * RESPONSE处理
     */
    public static void handleResponse(String response) {
        try {
            //解析返回数据
            ItemResponseBase baseResponse = ItemResponseBase.parserBaseResponse(response);

            //根据状态码处理不同流程
            switch (baseResponse.cn) {
                // Codes not listed here do nothing and go straight to notify handling.
                case 2001:  //没有加入当前小区
                    handleNotInGarden();
                    break;
                case 2002:  //没有这个小区
                    handleGardenNotExist();
                    break;
                case 1001:  //用户不存在
                    handleUserNotExist();
                    return;
                case 1002:  //用户已经登出
                    handleUserLogout();
                    return;
            }

            //处理REQUEST返回的通知
            if (baseResponse.notify.has("type")) {
                String type = baseResponse.notify.getString("type");
                JSONObject data = baseResponse.notify.getJSONObject("data");
                YLHGlobalNotifyTools.handleNotifyData(type, data);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 处理没有加入当前小区的情况
     */
    private static void handleNotInGarden() {
        //修改小区为没有加入(R.string.toast_response_error_not_in_garden)
        if (SPUtils.getInstance().getInt("garden_id", 0) != 0) {
            // Toasts and resets only while a non-zero garden id is stored, so repeated 2001
            // responses toast once until a new id is saved.
            ToastUtils.show(R.string.toast_response_error_not_in_garden);
            SPUtils.getInstance().putInt("garden_id", 0);
        }
    }

    /**
     * 处理没有该小区的情况
     */
    private static void handleGardenNotExist() {
        //修改小区为没有此小区(R.string.toast_response_error_garden_not_exist)
        ToastUtils.show(R.string.toast_response_error_garden_not_exist);
        // Unlike 2001, this toasts on every such response, even when the id is already 0.
        SPUtils.getInstance().putInt("garden_id", 0);
    }

    /**
     * 处理没有该用户情况
     */
    private static void handleUserNotExist() {
        //登出操作，清除用户信息跳转至登录页面(R.string.toast_response_error_user_not_exist)
        showLogoutDialog();
        ((TextView) dialogLogout.findViewById(R.id.tv_dialog_content)).setText(R.string.toast_response_error_user_not_exist);
    }

    /**
     * 处理用户已经登出的情况
     */
    private static void handleUserLogout() {
        //登出操作，清除用户信息跳转至登录页面(R.string.toast_response_error_user_is_logout)
        showLogoutDialog();
        ((TextView) dialogLogout.findViewById(R.id.tv_dialog_content)).setText(R.string.toast_response_error_user_is_logout);
    }

    /**
     * 显示登出DIALOG
     */
    private static void showLogoutDialog() {

        if (dialogLogout != null) {
            // The old dialog's listener is removed before it is dismissed, so replacing it does
            // not trigger a login redirect or finish activities.
            dialogLogout.setOnDismissListener(null);
            dialogLogout.dismiss();
        }

        Activity activity = ActivitiesContainer.getInstance().getCurrentActivity();
        // With no current activity, nothing is cleared and no dialog is shown.
        if (activity != null) {
            if (EMClient.getInstance().isLoggedInBefore()) {
                EaseHelper.getInstance().logout(true, null);
            }
            SPUtils.getInstance().removeCurrentUser();
            // Created with empty content; handleUserNotExist and handleUserLogout set the text
            // after this returns.
            dialogLogout = DialogUtils.createAlertDialog(activity, "", null);
            dialogLogout.setCanceledOnTouchOutside(false);
            dialogLogout.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Only dismissal leads to the login page, because touching outside is disabled
                    // above.
                    ActivityEntryLoginOrRegister.redirectToActivity(App.getInstance());
                    ActivitiesContainer.getInstance().finishAllActivitiesUntilLoginPage();
                }
            });
            dialogLogout.show();
        }
    }
}
