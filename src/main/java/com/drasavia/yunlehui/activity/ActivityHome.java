package com.drasavia.yunlehui.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.target.Target;
import com.drasavia.yunlehui.ActivitiesContainer;
import com.drasavia.yunlehui.App;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.chat.controller.EaseHelper;
import com.drasavia.yunlehui.db.tableutils.DBCacheUtils;
import com.drasavia.yunlehui.db.tableutils.DBOpenDoorUtils;
import com.drasavia.yunlehui.entity.ItemEntryAd;
import com.drasavia.yunlehui.entity.ItemGarden;
import com.drasavia.yunlehui.entity.ItemMessageHistoryLiked;
import com.drasavia.yunlehui.entity.ItemMessageHistoryNotify;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.entity.ItemUser;
import com.drasavia.yunlehui.fragment.FragmentHomeCircle;
import com.drasavia.yunlehui.fragment.FragmentHomeMine;
import com.drasavia.yunlehui.fragment.FragmentHomeNearby;
import com.drasavia.yunlehui.fragment.FragmentHomeNoGarden;
import com.drasavia.yunlehui.fragment.FragmentHomeServe;
import com.drasavia.yunlehui.service.ServiceGetuiPush;
import com.drasavia.yunlehui.service.ServiceGetuiPushIntentService;
import com.drasavia.yunlehui.tools.DialogUtils;
import com.drasavia.yunlehui.tools.ImageUtils;
import com.drasavia.yunlehui.tools.SPUtils;
import com.drasavia.yunlehui.tools.UserCacheUtils;
import com.drasavia.yunlehui.tools.VersionUtils;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.tools.YLHZhugeStatisticalTools;
import com.drasavia.yunlehui.utils.ToastUtils;
import com.drasavia.yunlehui.view.HomeTabView;
import com.hyphenate.EMCallBack;
import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.exceptions.HyphenateException;
import com.igexin.sdk.PushManager;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.lasque.tusdk.core.TuSdk;

public class ActivityHome extends FragmentActivity implements HomeTabView.OnTabClickListener {

    private static final int MSG_REFRESH_UNREAD = 1001;
    private static final int MSG_REFRESH_LIKED = 1004;
    private static final int MSG_REFRESH_TAB = 2001;
    private static final int MSG_REFRESH_TAB_SHOW_FIRST_PAGE = 2002;
    private static final int MSG_INIT_TU_SDK = 3001;

    private Activity mActivity;
    private RequestQueue mQueue;

    private FragmentManager mFragmentManager;
    private Fragment[] mFragments;
    private HomeTabView layTabs;
    private EMMessageListener mMessageListener;

    private long mBackClickTime;
    private int mUnreadCount;
    private int mCurrentIndex;
    private int mGardenId;


    public static void redirectToActivity(Context context) {
        Intent intent = new Intent(context, ActivityHome.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivitiesContainer.getInstance().addActivity(this);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_home);
        initVariable();
        initView();
        initListener();
        bindData();
    }

    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);
        mFragments = new Fragment[5];
        mFragmentManager = getSupportFragmentManager();
        for (int i = 0; i < mFragments.length; i++) {
            mFragments[i] = mFragmentManager.findFragmentByTag("tab" + i);
        }
        mMessageListener = new OnMessageListener();
    }

    private void initView() {
        layTabs = (HomeTabView) findViewById(R.id.lay_home_tabs);
    }

    private void initListener() {
        layTabs.setTabClickListener(this);
    }

    private void bindData() {
        if (mFragments[4] == null) {
            mFragments[4] = new FragmentHomeNoGarden();
            mFragmentManager.beginTransaction().add(R.id.lay_home_content, mFragments[4], "tab4").commitAllowingStateLoss();
        }
        mHandler.sendEmptyMessage(MSG_REFRESH_TAB_SHOW_FIRST_PAGE);
        VersionUtils.checkVersion(this, false);
        getUserKeychains();
        DBOpenDoorUtils.getInstance().uploadOpenDoorData(mQueue);
        bindGeTuiCid();
        mHandler.sendEmptyMessageDelayed(MSG_INIT_TU_SDK, 1000);
        getEntryAdDataFromService();
        try {
            App.getInstance().initX5();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (checkIsLogin()) {
            if (!EMClient.getInstance().isLoggedInBefore()) {
                hxLogin();
            }
            checkHasChangedGarden();
            refreshFragments();
            getUserDataFromService();
            getGardenDataFromService();
            getLikedAndNotifyCountFromService();
            EMClient.getInstance().chatManager().addMessageListener(mMessageListener);
            MobclickAgent.onResume(mActivity);
            YLHZhugeStatisticalTools.initZhugeTracing(mActivity);
            PushManager.getInstance().initialize(getApplicationContext(), ServiceGetuiPush.class);
            PushManager.getInstance().registerPushIntentService(getApplicationContext(), ServiceGetuiPushIntentService.class);
        } else {
            ActivityEntryLoginOrRegister.redirectToActivity(mActivity);
            if (EMClient.getInstance().isLoggedInBefore()) {
                EaseHelper.getInstance().logout(true, null);
            }
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(mActivity);
    }

    @Override
    protected void onStop() {
        EMClient.getInstance().chatManager().removeMessageListener(mMessageListener);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivitiesContainer.getInstance().removeActivity(this);
    }

    private void hxLogin() {
        EMClient.getInstance().login("ylh_" + SPUtils.getInstance().getInt("user_id", 0), "YOUR_HX_PASSWORD", new EMCallBack() {

            @Override
            public void onSuccess() {
                EMClient.getInstance().updateCurrentUserNick(SPUtils.getInstance().getString("user_name", ""));
                EaseHelper.getInstance().asyncFetchGroupsFromServer(null);
            }

            @Override
            public void onError(int code, String message) {
                new TaskHXRegister().execute();
            }

            @Override
            public void onProgress(int progress, String status) {
            }
        });
    }

    private void getUserDataFromService() {
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/users/get-info",
                null,
                new VolleyUtils.OnResponseListener() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            ItemResponseBase base = ItemResponseBase.parserBaseResponse(response);
                            if (base.cn == 0) {
                                ItemUser user = ItemUser.parserUser(base.data);
                                UserCacheUtils.cacheUser(user.id + "", response);
                                SPUtils.getInstance().saveCurrentUser(user);
                                if (mFragments[3] != null) {
                                    ((FragmentHomeMine) mFragments[3]).refreshFragment();
                                }
                                checkHasChangedGarden();
                                if (mFragments[0] != null) {
                                    ((FragmentHomeServe) mFragments[0]).refreshGardenName();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(VolleyError error) {

                    }
                });
    }


    private void getGardenDataFromService() {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("communityId", mGardenId + "");
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/communitys/get-info",
                params,
                new VolleyUtils.OnResponseListener() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            ItemResponseBase base = ItemResponseBase.parserBaseResponse(response);
                            if (base.cn == 0) {
                                ItemGarden itemGarden = ItemGarden.parserMyGarden(base.data.getJSONObject("community"));
                                mHandler.sendEmptyMessage(MSG_REFRESH_TAB);
                                if (mFragments[0] != null) {
                                    ((FragmentHomeServe) mFragments[0]).refreshUnReadActivitiesCount(itemGarden.unReadCount);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(VolleyError error) {

                    }
                });
    }

    private void getUserKeychains() {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/users/get-my-keychain",
                params,
                new VolleyUtils.OnResponseListener() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            ItemResponseBase base = ItemResponseBase.parserBaseResponse(response);
                            if (base.cn == 0) {
                                DBCacheUtils.getInstance().saveData("activity_keys_key_chain" + SPUtils.getInstance().getInt("user_id", 0),
                                        response);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(VolleyError error) {

                    }
                });

    }

    private void getEntryAdDataFromService() {
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/transit/get-start",
                null,
                new VolleyUtils.OnResponseListener() {
                    @Override
                    public void onSuccess(final String response) {
                        try {
                            ItemResponseBase base = ItemResponseBase.parserBaseResponse(response);
                            if (base.cn == 0) {
                                final ItemEntryAd item = ItemEntryAd.parserItem(base.data);
                                if (item.startTime <= System.currentTimeMillis() && item.endTime >= System.currentTimeMillis()) {
                                    ImageUtils.preloadImage(mActivity, item.img, new ImageUtils.OnLoadImageListener() {
                                        @Override
                                        public void onSuccess(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                            DBCacheUtils.getInstance().saveData("entry_ad_db_cache_key", response);
                                        }

                                        @Override
                                        public void onError(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {

                                        }
                                    });
                                } else {
                                    DBCacheUtils.getInstance().saveData("entry_ad_db_cache_key", "");
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(VolleyError error) {

                    }
                });

    }

    private void bindGeTuiCid() {
        String cid = SPUtils.getInstance().getString("getui_cid", "");
        if (!TextUtils.isEmpty(cid)) {
            HashMap<String, String> pa = VolleyUtils.getBaseHttpParams();
            pa.put("deviceToken", cid);
            VolleyUtils.post(mQueue,
                    Constants.URL_ROOT + "/app/users/add-device-token",
                    pa, null);
        }
    }

    private void checkHasChangedGarden() {
        int currentGardenId = SPUtils.getInstance().getInt("garden_id", 0);
        if (mGardenId != currentGardenId) {
            if (currentGardenId != 0) {
                if (mFragments[0] != null) {
                    ((FragmentHomeServe) mFragments[0]).changedGarden();
                }
                if (mFragments[1] != null) {
                    ((FragmentHomeCircle) mFragments[1]).changedGarden();
                }
                if (mFragments[2] != null) {
                    ((FragmentHomeNearby) mFragments[2]).changedGarden();
                }
            }
            layTabs.refreshTabData(false);
            mGardenId = currentGardenId;
        }
    }

    private boolean checkIsLogin() {
        String session = SPUtils.getInstance().getString("sess", "");
        return !session.isEmpty();
    }

    public void getLikedAndNotifyCountFromService() {
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/users/get-notice-count",
                null,
                new VolleyUtils.OnResponseListener() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            ItemResponseBase base = ItemResponseBase.parserBaseResponse(response);
                            if (base.cn == 0) {
                                ItemMessageHistoryLiked likedItem = ItemMessageHistoryLiked.parserItem(base.data);
                                ItemMessageHistoryNotify notifyItem = ItemMessageHistoryNotify.parserItem(base.data);
                                mUnreadCount = ActivityHome.this.getUnreadMsgCountTotal() + likedItem.unreadCount + notifyItem.unreadCount;
                                mHandler.sendEmptyMessage(MSG_REFRESH_UNREAD);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(VolleyError error) {
                        mUnreadCount = ActivityHome.this.getUnreadMsgCountTotal();
                        mHandler.sendEmptyMessage(MSG_REFRESH_UNREAD);
                    }
                });
    }

    public int getUnreadCount() {
        return mUnreadCount;
    }

    public int getUnreadMsgCountTotal() {
        return EMClient.getInstance().chatManager().getUnreadMsgsCount();
    }

    public void switchFragment(int index) {
        layTabs.setCheckedTab(index);
        mCurrentIndex = index;
        refreshFragments();
    }

    private void refreshFragments() {
        if (mGardenId == 0 && mCurrentIndex < 3) {
            ((FragmentHomeNoGarden) mFragments[4]).setPageType(mCurrentIndex);
        } else {
            switch (mCurrentIndex) {
                case 0:
                    if (mFragments[0] == null) {
                        mFragments[0] = new FragmentHomeServe();
                        mFragmentManager.beginTransaction().add(R.id.lay_home_content, mFragments[0], "tab0").commitAllowingStateLoss();
                    }
                    break;
                case 1:
                    if (mFragments[1] == null) {
                        mFragments[1] = new FragmentHomeCircle();
                        mFragmentManager.beginTransaction().add(R.id.lay_home_content, mFragments[1], "tab1").commitAllowingStateLoss();
                    }
                    break;
                case 2:
                    if (mFragments[2] == null) {
                        mFragments[2] = new FragmentHomeNearby();
                        mFragmentManager.beginTransaction().add(R.id.lay_home_content, mFragments[2], "tab2").commitAllowingStateLoss();
                    }
                    break;
                case 3:
                    if (mFragments[3] == null) {
                        mFragments[3] = new FragmentHomeMine();
                        mFragmentManager.beginTransaction().add(R.id.lay_home_content, mFragments[3], "tab3").commitAllowingStateLoss();
                    }
                    break;
                default:
                    break;
            }
        }
        showFragment();
        YLHZhugeStatisticalTools.setUserSwichTabEvent(mActivity, YLHZhugeStatisticalTools.tabs[mCurrentIndex]);
    }

    private void showFragment() {
        Fragment showFragment;
        if (mGardenId == 0 && mCurrentIndex < 3) {
            showFragment = mFragments[4];
        } else {
            showFragment = mFragments[mCurrentIndex];
        }
        for (Fragment fragment : mFragments) {
            if (fragment != null) {
                if (showFragment != fragment) {
                    mFragmentManager.beginTransaction().hide(fragment).commitAllowingStateLoss();
                } else {
                    mFragmentManager.beginTransaction().show(showFragment).commitAllowingStateLoss();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (System.currentTimeMillis() - mBackClickTime > 2000) {
            mBackClickTime = System.currentTimeMillis();
            ToastUtils.show(R.string.txt_home_quit_warning);
        } else {
            ToastUtils.cancel();
            finish();
        }
    }

    @Override
    public void onTabClick(int pageType) {
        if (pageType < 4) {
            switchFragment(pageType);
        } else if (pageType == 4) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CODE_ENABLE_CAMERA);
            } else {
                ActivityScanner.redirectToActivity(mActivity);
            }
            YLHZhugeStatisticalTools.setUserSwichTabEvent(mActivity, "切换到扫一扫");
        }
    }

    public RequestQueue getQueue() {
        return mQueue;
    }

    private class OnMessageListener implements EMMessageListener {

        @Override
        public void onMessageReceived(List<EMMessage> list) {
            getLikedAndNotifyCountFromService();
        }

        @Override
        public void onCmdMessageReceived(List<EMMessage> list) {

        }

        @Override
        public void onMessageRead(List<EMMessage> list) {

        }

        @Override
        public void onMessageDelivered(List<EMMessage> list) {

        }

        @Override
        public void onMessageChanged(EMMessage emMessage, Object o) {

        }
    }

    class TaskHXRegister extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                EMClient.getInstance().createAccount("ylh_" + SPUtils.getInstance().getInt("user_id", 0), "YOUR_HX_PASSWORD");//同步方法
                return null;
            } catch (HyphenateException e) {
                e.printStackTrace();
                return e.getErrorCode();
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (result == null) {
                hxLogin();
            } else {
                if (result == 2) {
                    ToastUtils.show("网络异常，请检查网络！");
                } else if (result == 203) {
                    ToastUtils.show("帐号已在其他手机登录，可能造成聊天信息混乱！");
                } else if (result == 202) {
                    ToastUtils.show("聊天注册失败，无权限！");
                } else if (result == 205) {
                    ToastUtils.show("用户名不合法！");
                } else {
                    ToastUtils.show("聊天注册失败: " + result);
                }
            }
            super.onPostExecute(result);
        }
    }

    public int getGardenId() {
        return mGardenId;
    }

    public boolean isCustomTabOverdue() {
        return layTabs.isOverdue();
    }

    private final int REQUEST_CODE_ENABLE_CAMERA = 7;

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ENABLE_CAMERA:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ActivityScanner.redirectToActivity(mActivity);
                } else {
                    DialogUtils.createConfirmDialog(
                            this,
                            getString(R.string.txt_camera_dialog_content_no_permission),
                            new DialogUtils.OnDialogButtonClickListener() {
                                @Override
                                public void onConfirm() {
                                    ActivityBrowser.redirectToActivityWithoutShare(mActivity, "http://www.help.example/m/kqxj", getString(R.string.txt_camera_see_tutorial));
                                }

                                @Override
                                public void onCancel() {
                                }
                            }).
                            show();
                }
                break;
        }
    }


    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REFRESH_UNREAD:
                    if (mUnreadCount > 0) {
                        layTabs.setUnreadFlagVisible(true);
                    } else {
                        layTabs.setUnreadFlagVisible(false);
                    }
                    if (mFragments[3] != null) {
                        ((FragmentHomeMine) mFragments[3]).updateUnreadLabel(mUnreadCount);
                    }
                    break;
                case MSG_REFRESH_LIKED:
                    if (mFragments[3] != null) {
                        ((FragmentHomeMine) mFragments[3]).bindData();
                    }
                    break;
                case MSG_REFRESH_TAB:
                    layTabs.refreshTabData(false);
                    break;
                case MSG_REFRESH_TAB_SHOW_FIRST_PAGE:
                    layTabs.refreshTabData(true);
                    break;
                case MSG_INIT_TU_SDK:
                    try {
                        TuSdk.init(getApplicationContext(), "YOUR_TUSDK_APP_KEY");//TuSdk初始化，失败后重试
                    } catch (Exception e) {
                        e.printStackTrace();
                        mHandler.sendEmptyMessageDelayed(MSG_INIT_TU_SDK, 1000);
                    }
                    break;
                default:
                    break;
            }
        }
    };
}
