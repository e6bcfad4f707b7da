/*
 * Shows a full-screen entry ad with a five-second countdown, then moves on to the guide, login or
 * home page chosen by whichever static redirect method started it. The three redirect methods
 * differ only in the NextPage value they put in the intent, and onCreate reads it back together
 * with the ad item. A background Timer ticks every 100 ms and posts one count message per elapsed
 * second to mHandler; all navigation happens on the main thread inside that handler. Tapping skip
 * jumps straight to the next page, and tapping the image, when the ad has a url, also opens it in
 * the browser.
 */
package com.drasavia.yunlehui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.entity.ItemEntryAd;
import com.drasavia.yunlehui.tools.ImageUtils;
import com.drasavia.yunlehui.utils.ScreenUtils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 广告
 */
public class ActivityEntryAd extends BaseActivity implements View.OnClickListener {
    private final static String INTENT_NEXT_PAGE = "intent_next_page";
    private final static String INTENT_ITEM = "intent_item";

    /**
     * Which screen follows the ad; sent as a Serializable intent extra.
     */
    private enum NextPage {
        GuidePage, Login, Home
    }

    private Activity mActivity;
    private NextPage mNextPage;
    private ItemEntryAd mItem;

    private ImageView ivAd;
    private View layBottom;
    private TextView tvSkip;

    public static void redirectToActivityGuidePage(Context context, ItemEntryAd item) {
        Intent intent = new Intent(context, ActivityEntryAd.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(INTENT_NEXT_PAGE, NextPage.GuidePage);
        intent.putExtra(INTENT_ITEM, item);
        context.startActivity(intent);
    }

    public static void redirectToActivityLogin(Context context, ItemEntryAd item) {
        Intent intent = new Intent(context, ActivityEntryAd.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(INTENT_NEXT_PAGE, NextPage.Login);
        intent.putExtra(INTENT_ITEM, item);
        context.startActivity(intent);
    }

    public static void redirectToActivityHome(Context context, ItemEntryAd item) {
        Intent intent = new Intent(context, ActivityEntryAd.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(INTENT_NEXT_PAGE, NextPage.Home);
        intent.putExtra(INTENT_ITEM, item);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entry_ad);

        initVariable();

        initView();

        initListener();

        bindData();
    }

    private void initVariable() {
        mActivity = this;
        mNextPage = (NextPage) getIntent().getSerializableExtra(INTENT_NEXT_PAGE);
        mItem = (ItemEntryAd) getIntent().getSerializableExtra(INTENT_ITEM);
    }

    private void initView() {
        ivAd = (ImageView) findViewById(R.id.iv_entry_ad);
        layBottom = findViewById(R.id.lay_entry_ad_bottom);
        tvSkip = (TextView) findViewById(R.id.tv_entry_ad_skip_time);
    }

    private void initListener() {
        tvSkip.setOnClickListener(this);
        ivAd.setOnClickListener(this);
    }

    /**
     * Requires a non-null ad item in the intent. The bottom bar is a quarter of the screen width
     * tall, e.g. 270 px on a 1080 px wide screen.
     */
    private void bindData() {
        layBottom.getLayoutParams().height = ScreenUtils.getScreenWidth(mActivity) / 4;
        ImageUtils.loadImage(mActivity, mItem.img, ivAd, 0);
        tvSkip.setText("跳过 " + mTimerCount);
        startTimer();
    }

    private Timer mTimer;
    private TimerTask mTimerTask;
    /**
     * Time of the last counted second, advanced by exactly 1000 each tick, so a late tick does not
     * push later ones back.
     */
    private long mLastTimerTimeMillis;

    private final int MSG_GO_TO_NEXT = 1001;
    private final int MSG_OPEN_WEB_PAGE = 1002;
    private final int MSG_TIMER_COUNT_CHANGE = 1003;
    /**
     * Seconds left on the skip label; starts at 5, so the ad moves on after about five seconds.
     */
    private int mTimerCount = 5;
    @SuppressLint("handlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Falls through on purpose, so going to the next page and opening the ad share the
                // same code.
                case MSG_GO_TO_NEXT: {
                }
                case MSG_OPEN_WEB_PAGE: {
                    cancelTimer();
                    // If the intent carried no next-page value, none of these branches match and
                    // the screen only finishes.
                    if (mNextPage == NextPage.GuidePage) {
                        ActivityEntryGuide.redirectToActivity(mActivity);
                    } else if (mNextPage == NextPage.Login) {
                        ActivityEntryLoginOrRegister.redirectToActivity(mActivity);
                    } else if (mNextPage == NextPage.Home) {
                        ActivityHome.redirectToActivity(mActivity);
                    }

                    // The browser is started after the next page, so both are launched before this
                    // screen closes.
                    if (msg.what == MSG_OPEN_WEB_PAGE) {
                        ActivityBrowser.redirectToActivity(mActivity, mItem.url, null);
                    }

                    finish();
                    break;
                }
                case MSG_TIMER_COUNT_CHANGE: {
                    mTimerCount--;
                    // Clearing any queued go-next message first keeps at most one navigation
                    // pending.
                    if (mTimerCount <= 0) {
                        removeMessages(MSG_GO_TO_NEXT);
                        sendEmptyMessage(MSG_GO_TO_NEXT);
                    }
                    // Ticks already queued can push the count below zero before the timer stops,
                    // so the label is clamped at 0.
                    tvSkip.setText("跳过 " + Math.max(mTimerCount, 0));
                    break;
                }
            }
        }
    };

    private void startTimer() {
        mLastTimerTimeMillis = System.currentTimeMillis();
        if (mTimer == null) {
            mTimer = new Timer();
        }

        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                // Polling every 100 ms and counting only after more than a second has passed turns
                // the 5 into roughly one decrement per second.
                if (System.currentTimeMillis() - mLastTimerTimeMillis > 1000) {
                    mLastTimerTimeMillis += 1000;
                    mHandler.sendEmptyMessage(MSG_TIMER_COUNT_CHANGE);
                }
            }
        };
        mTimer.scheduleAtFixedRate(mTimerTask, 0, 100);
    }

    /**
     * Only the task is cancelled, so a later startTimer can schedule a fresh task on the same
     * Timer.
     */
    private void cancelTimer() {
        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
    }

    @Override
    public void onClick(View v) {
        if (v == tvSkip) {
            // Disabling the button and dropping pending count and go-next messages stops a second
            // tap or the countdown from navigating twice.
            tvSkip.setEnabled(false);
            mHandler.removeMessages(MSG_TIMER_COUNT_CHANGE);
            mHandler.removeMessages(MSG_GO_TO_NEXT);
            mHandler.sendEmptyMessage(MSG_GO_TO_NEXT);
        } else if (v == ivAd && !TextUtils.isEmpty(mItem.url)) {
            ivAd.setEnabled(false);
            mHandler.removeMessages(MSG_TIMER_COUNT_CHANGE);
            mHandler.removeMessages(MSG_GO_TO_NEXT);
            mHandler.sendEmptyMessage(MSG_OPEN_WEB_PAGE);
        }
    }

    /**
     * Back is swallowed, so the ad can only be left by the countdown, skip or the image.
     */
    @Override
    public void onBackPressed() {
        //这个界面不允许返回
    }
}
