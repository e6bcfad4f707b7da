/*
 * Settings screen that opens sub-pages, shows the app version, logs the user out and, in debug
 * builds, hides a server switch behind repeated taps on the title's right-hand text. onCreate
 * wires it up in a fixed order; the dev-server flag read at start is used both to label that text
 * and to drive the tap counter. Logout and the server switch both show the shared wait dialog,
 * call EaseHelper's logout and clear the stored current user on success, and differ only in what
 * happens afterwards.
 */
package com.drasavia.yunlehui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.drasavia.yunlehui.ActivitiesContainer;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.chat.controller.EaseHelper;
import com.drasavia.yunlehui.tools.DialogUtils;
import com.drasavia.yunlehui.tools.SPUtils;
import com.drasavia.yunlehui.tools.VersionUtils;
import com.drasavia.yunlehui.utils.ToastUtils;
import com.hyphenate.EMCallBack;

public class ActivitySetting extends BaseActivity implements View.OnClickListener {

    private View layBack;
    private View layGarden;//园区
    private View layPasswordModify;
    private View layAbout;
    private View layUpdate;
    private View layNewFaction;
    private View layHelp;
    private View layAgreement;
    private View layLogout;
    private TextView tvVersion;
    private TextView tvSwitchServer;
    private Activity mActivity;
    /**
     * Snapshot of the stored dev-server flag taken in initVariable; it is not reread, and a
     * successful switch stores its negation.
     */
    private boolean mNowIsDevServer;
    /**
     * Tap count for the hidden server switch; it is reset to 1 when more than 2000 ms pass between
     * taps.
     */
    private int mSwitchServiceClickCount;
    private long mSwitchServiceClickLastTime;
    private Dialog dialogWait;

    public static void redirectToActivity(Context context) {
        Intent intent = new Intent(context, ActivitySetting.class);
        // NEW_TASK lets callers start this screen from a Context that is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        // initVariable must run before initView, which reads mNowIsDevServer for the label, and
        // initListener needs the views that initView finds.
        initVariable();
        initView();
        initListener();
        bindData();
    }

    private void initVariable() {
        mActivity = this;
        mNowIsDevServer = SPUtils.getInstance().getIsDevServer();
    }

    private void initView() {
        layBack = findViewById(R.id.lay_setting_back);
        layGarden = findViewById(R.id.lay_setting_garden);
        layPasswordModify = findViewById(R.id.lay_setting_password_modify);
        layAbout = findViewById(R.id.lay_setting_about);
        layUpdate = findViewById(R.id.lay_setting_update_version);
        tvVersion = (TextView) findViewById(R.id.tv_setting_current_version);
        layNewFaction = findViewById(R.id.lay_setting_new_faction);
        layHelp = findViewById(R.id.lay_setting_help);
        layAgreement = findViewById(R.id.lay_setting_agreement);
        layLogout = findViewById(R.id.lay_setting_logout);
        tvSwitchServer = (TextView) findViewById(R.id.tv_title_right);
        if (mNowIsDevServer) {
            tvSwitchServer.setText("DEV\nSERVER");
        }
        // One wait dialog shared by logout and the server switch; each shows it before the async
        // logout and dismisses it in both onSuccess and onError.
        dialogWait = DialogUtils.createProgressDialog(this, null);
    }

    private void initListener() {
        layBack.setOnClickListener(this);
        tvSwitchServer.setOnClickListener(this);
        layGarden.setOnClickListener(this);
        layPasswordModify.setOnClickListener(this);
        layAbout.setOnClickListener(this);
        layUpdate.setOnClickListener(this);
        layNewFaction.setOnClickListener(this);
        layHelp.setOnClickListener(this);
        layAgreement.setOnClickListener(this);
        layLogout.setOnClickListener(this);
    }

    private void bindData() {
        tvVersion.setText(String.format("当前版本%s", VersionUtils.getVersionName(mActivity)));
    }

    private void logout() {
        dialogWait.show();
        // On success the stored user is cleared and the screen closes; on error only the dialog is
        // dismissed and the user stays on this screen.
        EaseHelper.getInstance().logout(true, new EMCallBack() {
            @Override
            public void onSuccess() {
                SPUtils.getInstance().removeCurrentUser();//清除当前登录用户信息
                dialogWait.dismiss();
                finish();
            }

            @Override
            public void onProgress(int i, String s) {

            }

            @Override
            public void onError(int i, String s) {
                dialogWait.dismiss();
            }
        });
    }

    private void switchServiceAddress() {
        // The hidden switch does nothing outside debug mode.
        if (!Constants.isDebugMode()) {
            return;
        }
        // The timestamp starts at 0, so the first tap always counts as 1; taps within 2000 ms of
        // the previous one increment the count.
        if (System.currentTimeMillis() > mSwitchServiceClickLastTime + 2000) {
            //两次时间相隔大于2000ms,做为第一次点击
            mSwitchServiceClickCount = 1;
        } else {
            mSwitchServiceClickCount++;
        }
        mSwitchServiceClickLastTime = System.currentTimeMillis();
        String serviceName;
        // On the dev server the first tap jumps to 5, so six quick taps (5,6,7,8,9,10) switch
        // back, while on production it takes ten, with hints from the fifth tap.
        if (mNowIsDevServer && mSwitchServiceClickCount == 1) {
            mSwitchServiceClickCount = 5;//当前在开发服务器上，直接从第5次开始计数，可以更快点到10次切换服务器
        }
        if (mSwitchServiceClickCount >= 5) {
            if (mNowIsDevServer) {
                serviceName = "正式";
            } else {
                serviceName = "开发";
            }
            // Only exactly 10 triggers the switch; resetting to 0 means a further quick tap starts
            // again at 1.
            if (mSwitchServiceClickCount == 10) {
                mSwitchServiceClickCount = 0;
                dialogWait.show();
                final String serviceLabel = serviceName;
                EaseHelper.getInstance().logout(true, new EMCallBack() {
                    @Override
                    public void onSuccess() {
                        SPUtils.getInstance().removeCurrentUser();//清除当前登录用户信息
                        dialogWait.dismiss();
                        // The stored flag is flipped only after logout succeeds, then both root
                        // URLs are recomputed from Constants.
                        SPUtils.getInstance().setIsDevServer(!mNowIsDevServer);
                        Constants.URL_ROOT = Constants.getRootUrl();
                        Constants.URL_SMART = Constants.getSmartUrl();
                        // The toast is posted through runOnUiThread rather than shown directly
                        // from the callback.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.show("已切换到" + serviceLabel + "服务器,请重新登录");
                            }
                        });
                        // Login is started before the activity stack is unwound down to the login
                        // page.
                        ActivityEntryLogin.redirectToActivity(mActivity);
                        ActivitiesContainer.getInstance().finishAllActivitiesUntilLoginPage();
                    }

                    @Override
                    public void onProgress(int i, String s) {

                    }

                    @Override
                    public void onError(int i, String s) {
                        dialogWait.dismiss();
                    }
                });
            } else {
                // Tells how many taps remain, e.g. count 7 gives "再点3次".
                ToastUtils.show("再点" + (10 - mSwitchServiceClickCount) + "次，可以切换到" + serviceName + "服务器");
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Each clickable view is dispatched by its id; ids without a case are ignored.
        switch (v.getId()) {
            case R.id.lay_setting_back:
                finish();
                break;
            case R.id.tv_title_right:
                switchServiceAddress();
                break;
            case R.id.lay_setting_garden:
                ActivitySettingGarden.redirectToActivity(this);
                break;
            case R.id.lay_setting_password_modify:
                ActivityPasswordModify.redirectToActivity(this);
                break;
            case R.id.lay_setting_update_version:
                VersionUtils.checkVersion(this, true);
                break;
            case R.id.lay_setting_new_faction:
                // The four web pages open in ActivityBrowser with a fixed address and a title
                // taken from string resources.
                ActivityBrowser.redirectToActivity(this, "http://www.portal.example/m/androidnew",
                        getString(R.string.txt_setting_new_faction));
                break;
            case R.id.lay_setting_help:
                ActivityBrowser.redirectToActivity(this, "http://www.portal.example/m/apphelp",
                        getString(R.string.txt_setting_help));
                break;
            case R.id.lay_setting_agreement:
                ActivityBrowser.redirectToActivity(this, "http://www.portal.example/m/yhxy",
                        getString(R.string.txt_setting_agreement));
                break;
            case R.id.lay_setting_about:
                ActivityBrowser.redirectToActivity(this, "http://www.portal.example/m/aboutusapp",
                        getString(R.string.txt_setting_about_ylh));
                break;
            case R.id.lay_setting_logout:
                logout();
                break;
        }
    }
}
