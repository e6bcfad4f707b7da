/*
 * Shows a swipeable guide of four image pages with a circle indicator, then leaves for the home
 * page or the login page. goToNextPage picks the target from saved login data, and a back press is
 * one way it gets called. The choice is posted to mHandler, which starts the target screen and
 * then finishes this one.
 */
package com.drasavia.yunlehui.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.adapter.AdapterGuidePager;
import com.drasavia.yunlehui.tools.SPUtils;
import com.drasavia.yunlehui.view.GuidePageTransformer;
import com.drasavia.yunlehui.widget.circlepageindicator.CirclePageIndicator;

/**
 * 引导页
 */
public class ActivityEntryGuide extends BaseActivity {

    public static void redirectToActivity(Context context) {
        Intent intent = new Intent(context, ActivityEntryGuide.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Page background drawables, paired by index with TEXT_RESOURCE in the adapter.
     */
    private static final int[] IMAGE_RESOURCE = {
            R.drawable.bg_guide_page0,
            R.drawable.bg_guide_page1,
            R.drawable.bg_guide_page2,
            R.drawable.bg_guide_page3,
    };
    private static final int[] TEXT_RESOURCE = {
            R.drawable.bg_guide_text0,
            R.drawable.bg_guide_text1,
            R.drawable.bg_guide_text2,
            R.drawable.bg_guide_text3,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entry_guide);

        initView();
    }

    private void initView() {
        CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.indicator_guide);
        ViewPager viewPager = (ViewPager) findViewById(R.id.vp_guide);
        // A limit of 100 is far above the four pages, so every page stays created while swiping.
        viewPager.setOffscreenPageLimit(100);
        viewPager.setAdapter(new AdapterGuidePager(getSupportFragmentManager(), IMAGE_RESOURCE, TEXT_RESOURCE));
        indicator.setViewPager(viewPager);
        viewPager.setPageTransformer(true, new GuidePageTransformer());
    }

    private final static int MSG_GO_TO_LOGIN = 0x001;
    private final static int MSG_GO_HOME = 0x002;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_GO_TO_LOGIN:
                    ActivityEntryLoginOrRegister.redirectToActivity(ActivityEntryGuide.this);
                    break;
                case MSG_GO_HOME:
                    ActivityHome.redirectToActivity(ActivityEntryGuide.this);
                    break;
            }
            // Runs for every message, so the guide closes whatever was posted.
            finish();
            super.handleMessage(msg);
        }
    };

    /**
     * Goes home only when both the saved session and the saved phone are non-empty; if either is
     * missing or empty it goes to login.
     */
    public void goToNextPage() {
        String sess = SPUtils.getInstance().getString("sess", "");
        String phone = SPUtils.getInstance().getString("user_phone", "");
        if (!TextUtils.isEmpty(sess) && !TextUtils.isEmpty(phone)) {
            mHandler.sendEmptyMessage(MSG_GO_HOME);
        } else {
            mHandler.sendEmptyMessage(MSG_GO_TO_LOGIN);
        }
    }

    /**
     * Back does not close the guide; it moves on to home or login instead.
     */
    @Override
    public void onBackPressed() {
        //返回时进入下一页
        goToNextPage();
    }
}
