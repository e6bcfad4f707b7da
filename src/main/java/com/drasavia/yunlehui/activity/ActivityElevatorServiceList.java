/*
 * Hosts the elevator service list as three swipeable pages under a matching three-button tab bar,
 * with a sliding indicator one third of the screen wide. Tab clicks move the pager and page
 * changes check the matching button. mCurrentIndex is updated first in both directions, so the
 * echoed callback sees no change and stops there. The activity also owns one Volley queue, exposed
 * through getRequestQueue, and forwards refreshData to the pager adapter.
 */
package com.drasavia.yunlehui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.adapter.AdapterElevatorServicePager;
import com.drasavia.yunlehui.utils.ScreenUtils;
import com.drasavia.yunlehui.view.PagerIndicatorTransformer;

public class ActivityElevatorServiceList extends BaseActivity
        implements View.OnClickListener,
        ViewPager.OnPageChangeListener,
        RadioGroup.OnCheckedChangeListener {

    private Activity mActivity;

    private RequestQueue mQueue;

    private AdapterElevatorServicePager mAdapter;

    private View layBack;
    private View indicator;

    private RadioGroup rgIndicator;
    private RadioButton rbWait;
    private RadioButton rbDoing;
    private RadioButton rbFinished;

    private ViewPager vpElevatorList;
    /**
     * Index of the selected page: 0 for waiting, 1 for in progress, 2 for finished. Both listeners
     * read it to avoid acting twice on one change.
     */
    private int mCurrentIndex = 0;

    /**
     * 启动ActivityElevatorServiceList
     *
     * @param context 当前窗口activity
     */
    public static void redirectToActivity(Context context) {
        Intent intent = new Intent(context, ActivityElevatorServiceList.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_elevator_service_list);

        initVariable();
        initView();
        initListener();
        bindData();
    }


    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);

        mAdapter = new AdapterElevatorServicePager(getSupportFragmentManager());
    }

    private void initView() {
        layBack = findViewById(R.id.lay_title_back);
        indicator = findViewById(R.id.lay_elevator_service_indicator);
        // One third of the screen width, so the indicator covers exactly one of the three tabs.
        indicator.getLayoutParams().width = ScreenUtils.getScreenWidth(mActivity) / 3;

        rgIndicator = (RadioGroup) findViewById(R.id.rg_elevator_service);
        rbWait = (RadioButton) findViewById(R.id.rb_elevator_service_tab_wait);
        rbDoing = (RadioButton) findViewById(R.id.rb_elevator_service_tab_doing);
        rbFinished = (RadioButton) findViewById(R.id.rb_elevator_service_tab_finished);

        vpElevatorList = (ViewPager) findViewById(R.id.vp_elevator_service);
        // The limit is far above the page count, so all three pages stay alive instead of being
        // destroyed and rebuilt when swiped away.
        vpElevatorList.setOffscreenPageLimit(999);
    }

    private void initListener() {
        layBack.setOnClickListener(this);
        rgIndicator.setOnCheckedChangeListener(this);
        // The transformer is given the indicator, the same one-third width and the list id used by
        // the pages.
        vpElevatorList.setPageTransformer(true, new PagerIndicatorTransformer(indicator, ScreenUtils.getScreenWidth(mActivity) / 3,
                R.id.lv_elevator_service));
        vpElevatorList.addOnPageChangeListener(this);
    }

    private void bindData() {
        vpElevatorList.setAdapter(mAdapter);
        // Opens on the first tab, since mCurrentIndex starts at 0.
        vpElevatorList.setCurrentItem(mCurrentIndex);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // An id outside the three tabs falls through with 0 and moves to the first page.
        int pressedIndex = 0;

        switch (checkedId) {
            case R.id.rb_elevator_service_tab_wait:
                pressedIndex = 0;
                break;

            case R.id.rb_elevator_service_tab_doing:
                pressedIndex = 1;
                break;

            case R.id.rb_elevator_service_tab_finished:
                pressedIndex = 2;
                break;
        }

        // After a swipe, onPageSelected has already stored the new index before checking the
        // button, so this guard stops that button change from moving the pager again.
        if (mCurrentIndex != pressedIndex) {
            mCurrentIndex = pressedIndex;
            vpElevatorList.setCurrentItem(mCurrentIndex, true);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Works the same way in reverse: a tab click stores the index before calling
        // setCurrentItem, so the page callback does not re-check the button.
        if (mCurrentIndex != position) {
            mCurrentIndex = position;

            switch (position) {
                case 0:
                    rbWait.setChecked(true);
                    break;

                case 1:
                    rbDoing.setChecked(true);
                    break;

                case 2:
                    rbFinished.setChecked(true);
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == layBack) {
            finish();
        }
    }

    /**
     * Hands out this activity's single queue, so other code can post requests without creating a
     * queue of its own.
     */
    public RequestQueue getRequestQueue() {
        return mQueue;
    }

    @Override
    protected void onDestroy() {
        // Stops the shared queue when the activity goes away.
        if (mQueue != null) {
            mQueue.stop();
        }
        super.onDestroy();
    }

    /**
     * Only forwards to the adapter; what a refresh reloads is decided there.
     */
    public void refreshData() {
        mAdapter.refreshData();
    }
}
