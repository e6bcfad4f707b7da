/*
 * Runs app startup on the entry screen as one chain of steps: a location check, then a storage
 * check, then a camera step, then a read of the cached entry ad, then the choice of where to go. A
 * permission step either moves straight on or asks the user, and onRequestPermissionsResult picks
 * the chain back up at the next step. The cached ad is read through a callback that sets mAdItem
 * and mShowAd before checkWhereToGo chooses the guide, login or home screen. That choice is posted
 * to mHandler no sooner than 200 ms after creation. The handler opens the ad screen first when
 * mShowAd is set, then finishes this activity.
 */
package com.drasavia.yunlehui.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.db.DBHelper;
import com.drasavia.yunlehui.db.tableutils.DBCacheUtils;
import com.drasavia.yunlehui.entity.ItemEntryAd;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.entity.ItemUser;
import com.drasavia.yunlehui.service.ServiceGetuiPush;
import com.drasavia.yunlehui.service.ServiceGetuiPushIntentService;
import com.drasavia.yunlehui.tools.SPUtils;
import com.drasavia.yunlehui.tools.location.LocationUtils;
import com.drasavia.yunlehui.utils.ToastUtils;
import com.igexin.sdk.PushManager;

import org.json.JSONException;

public class ActivityEntry extends BaseActivity {
    /**
     * Request codes tell which step of the chain a permission result belongs to.
     */
    private final int REQUEST_CODE_ENABLE_COARSE_LOCATION = 1;
    private final int REQUEST_CODE_ENABLE_STORAGE = 2;
    private final int REQUEST_CODE_ENABLE_CAMERA = 3;

    private Activity mActivity;

    /**
     * Set when the object is built, so sendHandlerMSGWithDelay can measure how long the screen has
     * been up.
     */
    private long mCreateTime = System.currentTimeMillis();

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Every case moves on to the next step whether or not the permission was granted, so a
        // denial only shows a toast and never stops startup.
        switch (requestCode) {
            case REQUEST_CODE_ENABLE_COARSE_LOCATION:
                // An empty grantResults array counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    LocationUtils.getInstance().updateLocation();
                } else {
                    ToastUtils.show(R.string.toast_permission_location_error);
                }
                checkHasStoragePermission();
                break;
            case REQUEST_CODE_ENABLE_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                } else {
                    ToastUtils.show(R.string.toast_permission_storage_error);
                }
                checkHasCameraPermission();
                break;
            case REQUEST_CODE_ENABLE_CAMERA:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                } else {
                    ToastUtils.show(R.string.toast_permission_camera_error);
                }
                checkNeedShowAd();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        // Starts the permission chain, which ends in checkNeedShowAd and then a navigation
        // message.
        checkHasLocationPermission();


        // Runs once checkHasLocationPermission returns; if a permission dialog was shown, that
        // happens before the chain resumes.
        PushManager.getInstance().initialize(getApplicationContext(), ServiceGetuiPush.class);
        PushManager.getInstance().registerPushIntentService(getApplicationContext(), ServiceGetuiPushIntentService.class);
    }

    private void checkHasLocationPermission() {
        // Below API 23 permissions are granted at install, so the runtime check is skipped and the
        // chain goes on directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                LocationUtils.getInstance().updateLocation();
                checkHasStoragePermission();
            } else {
                // The chain pauses here and resumes in onRequestPermissionsResult under
                // REQUEST_CODE_ENABLE_COARSE_LOCATION.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_CODE_ENABLE_COARSE_LOCATION);
            }
        } else {
            LocationUtils.getInstance().updateLocation();
            checkHasStoragePermission();
        }
    }

    private void checkHasStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                checkHasCameraPermission();
            } else {
                // The chain pauses here and resumes in onRequestPermissionsResult under
                // REQUEST_CODE_ENABLE_STORAGE.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_ENABLE_STORAGE);
            }
        } else {
            checkHasCameraPermission();
        }
    }

    private void checkHasCameraPermission() {
        //相机权限此处不申请，直接进入下一步
        checkNeedShowAd();
    }

    private void checkNeedShowAd() {
        // checkWhereToGo is called from inside this callback, so where to go is decided only after
        // the cached ad has been read.
        DBCacheUtils.getInstance().getData("entry_ad_db_cache_key", new DBHelper.GetDbData() {
            @Override
            public void getData(String value) {
                // An empty or missing cache value means no ad, and mShowAd stays false.
                if (!TextUtils.isEmpty(value)) {
                    try {
                        ItemResponseBase base = ItemResponseBase.parserBaseResponse(value);
                        mAdItem = ItemEntryAd.parserItem(base.data);

                        // Both bounds are strict and compared with the current epoch milliseconds.
                        // With start 1000 and end 5000, now 3000 shows the ad, but now 5000 does
                        // not.
                        if (mAdItem.startTime < System.currentTimeMillis() && mAdItem.endTime > System.currentTimeMillis()) {
                            mShowAd = true;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                checkWhereToGo();
            }
        });
    }

    private void checkWhereToGo() {
        // When Constants.isTestIn() is true, the app always goes to login and skips the guide and
        // session checks.
        if (Constants.isTestIn()) {
            //登录页
            sendHandlerMSGWithDelay(MSG_GO_TO_LOGIN);
        } else {
            try {
                // A stored version below Constants.GUIDE_PAGE_VERSION means the guide is not yet
                // seen, and 0 is used when nothing is stored. For example, stored 0 and
                // GUIDE_PAGE_VERSION 2 shows the guide and saves 2, so the next launch skips it.
                if (SPUtils.getInstance().getInt(SP_GUIDE_VERSION, 0) < Constants.GUIDE_PAGE_VERSION) {
                    sendHandlerMSGWithDelay(MSG_GO_TO_GUIDE_PAGES);

                    //记录下引导页版本
                    PackageManager pm = getPackageManager();
                    PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
                    SPUtils.getInstance().putInt(SP_GUIDE_VERSION, Constants.GUIDE_PAGE_VERSION);
                    // Stops a login or home message from also being posted.
                    return;
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            ItemUser user = SPUtils.getInstance().getCurrentUser();
            // The user counts as logged in only when both the session and the phone are non-empty.
            if (TextUtils.isEmpty(user.sess) || TextUtils.isEmpty(user.phone)) {
                //跳转到登陆页
                sendHandlerMSGWithDelay(MSG_GO_TO_LOGIN);
            } else {
                //保存一下当前用户
                SPUtils.getInstance().saveCurrentUser(user);
                //跳转到商城页
                sendHandlerMSGWithDelay(MSG_GO_HOME);
            }
        }
    }

    /**
     * Message codes read by mHandler, one per destination.
     */
    private final static int MSG_GO_TO_GUIDE_PAGES = 0x001;
    private final static int MSG_GO_TO_LOGIN = 0x002;
    private final static int MSG_GO_HOME = 0x003;

    /**
     * Preference key under which the last shown guide version is stored.
     */
    public static final String SP_GUIDE_VERSION = "sp_guide_version";

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so that leaving this screen uses a fade.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private void sendHandlerMSGWithDelay(int msg) {
        // The least time in ms the screen stays up, counted from mCreateTime. A decision at 50 ms
        // is delayed 150 ms, and one at 300 ms is sent at once.
        long defaultStayTime = 200;
        if (System.currentTimeMillis() - mCreateTime > defaultStayTime) {
            mHandler.sendEmptyMessage(msg);
        } else {
            // If exactly 200 ms have passed, the message lands here with a delay of 0.
            mHandler.sendEmptyMessageDelayed(msg, defaultStayTime - (System.currentTimeMillis() - mCreateTime));
        }
    }

    /**
     * 广告
     */
    private ItemEntryAd mAdItem;
    /**
     * Set only in checkNeedShowAd and read by the handler to send the user through the ad screen
     * first.
     */
    private boolean mShowAd = false;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Each destination has an ad variant, which gets mAdItem, and a direct variant.
            switch (msg.what) {
                case MSG_GO_TO_GUIDE_PAGES:
                    if (mShowAd) {
                        ActivityEntryAd.redirectToActivityGuidePage(mActivity, mAdItem);
                    } else {
                        ActivityEntryGuide.redirectToActivity(mActivity);
                    }
                    break;
                case MSG_GO_TO_LOGIN:
                    if (mShowAd) {
                        ActivityEntryAd.redirectToActivityLogin(mActivity, mAdItem);
                    } else {
                        ActivityEntryLoginOrRegister.redirectToActivity(mActivity);
                    }
                    break;
                case MSG_GO_HOME:
                    if (mShowAd) {
                        ActivityEntryAd.redirectToActivityHome(mActivity, mAdItem);
                    } else {
                        ActivityHome.redirectToActivity(mActivity);
                    }
                    break;
            }
            // Runs after any message, so this entry screen is closed once navigation starts.
            finish();
        }
    };
}
