/*
 * Shows three order-list pages in a ViewPager kept in step with a three-button RadioGroup tab bar;
 * a page transformer moves an indicator view under the tabs. mCurrentIndex records the page shown,
 * and both the radio listener and the page listener compare against it before acting, so an update
 * from one side does not bounce back from the other. The activity owns one Volley queue, exposed
 * through getRequestQueue and stopped in onDestroy, and refreshFragment reloads a chosen page's
 * list.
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
import com.drasavia.yunlehui.adapter.AdapterServeOrderPager;
import com.drasavia.yunlehui.fragment.FragmentServeOrderFinishedList;
import com.drasavia.yunlehui.fragment.FragmentServeOrderList;
import com.drasavia.yunlehui.utils.ScreenUtils;
import com.drasavia.yunlehui.view.PagerIndicatorTransformer;

public class ActivityServeOrder extends BaseActivity implements View.OnClickListener,
        ViewPager.OnPageChangeListener, RadioGroup.OnCheckedChangeListener {

    private RequestQueue mQueue;

    private View layBack;
    private View indicator;

    @SuppressWarnings("deprecation")
    private RadioGroup rgPager;
    private RadioButton rbCommitted;
    private RadioButton rbConfirmed;
    private RadioButton rbFinished;

    private ViewPager vpOrderList;
    private AdapterServeOrderPager mAdapter;

    private Activity mActivity;
    /**
     * Index of the page shown, 0 to 2, shared by both listeners as a guard against echoed updates.
     */
    private int mCurrentIndex;

    public static void redirectToActivity(Context context) {
        Intent intent = new Intent(context, ActivityServeOrder.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_serve_order);

        initVariable();
        initView();
        initListener();
        bindData();

    }

    private void initVariable() {
        // 初始化设置当前的Index为0
        mCurrentIndex = 0;
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);
        // Pages come from this adapter; refreshFragment fetches them with getItem.
        mAdapter = new AdapterServeOrderPager(getSupportFragmentManager());
    }

    private void initView() {
        layBack = findViewById(R.id.lay_title_back);
        indicator = findViewById(R.id.lay_serve_order_indicator);
        rgPager = (RadioGroup) findViewById(R.id.rg_serve_order);
        rbCommitted = (RadioButton) findViewById(R.id.rb_serve_order_committed);
        rbConfirmed = (RadioButton) findViewById(R.id.rb_serve_order_confirmed);
        rbFinished = (RadioButton) findViewById(R.id.rb_serve_order_finished);
        vpOrderList = (ViewPager) findViewById(R.id.vp_serve_order);
    }

    private void initListener() {
        layBack.setOnClickListener(this);
        rgPager.setOnCheckedChangeListener(this);

        // The transformer gets the indicator view and a third of the screen width, the width of
        // one tab, to place the indicator.
        vpOrderList.setPageTransformer(true, new PagerIndicatorTransformer(indicator,
                ScreenUtils.getScreenWidth(mActivity) / 3, R.id.lv_pager));
        vpOrderList.addOnPageChangeListener(this);
        // A limit of 100 is well above the page count, so all three pages stay alive and keep
        // their lists while swiping.
        vpOrderList.setOffscreenPageLimit(100);
    }

    private void bindData() {
        vpOrderList.setAdapter(mAdapter);
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        int index;
        // Maps the checked button to a page; an unknown id falls back to page 0.
        switch (checkedId) {
            case R.id.rb_serve_order_committed:
                index = 0;
                break;
            case R.id.rb_serve_order_confirmed:
                index = 1;
                break;
            case R.id.rb_serve_order_finished:
                index = 2;
                break;
            default:
                index = 0;
                break;
        }
        // mCurrentIndex is set before moving the pager, so the following onPageSelected sees the
        // same index and does not re-check a button.
        if (mCurrentIndex != index) {
            mCurrentIndex = index;
            vpOrderList.setCurrentItem(mCurrentIndex, true);
        }
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {

    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {

    }

    @Override
    public void onPageSelected(int index) {
        // The reverse case: setChecked fires onCheckedChanged, which finds the index unchanged and
        // leaves the pager alone.
        if (mCurrentIndex != index) {
            mCurrentIndex = index;
            switch (index) {
                case 0:
                    rbCommitted.setChecked(true);
                    break;

                case 1:
                    rbConfirmed.setChecked(true);
                    break;

                case 2:
                    rbFinished.setChecked(true);
                    break;
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.lay_title_back:
                finish();
                break;
        }
    }

    /**
     * The shared queue lives as long as this activity; onDestroy stops it.
     */
    public RequestQueue getRequestQueue() {
        return mQueue;
    }

    @Override
    protected void onDestroy() {
        if (mQueue != null) {
            mQueue.stop();
        }
        super.onDestroy();
    }

    public void refreshFragment(int index) {
        // Page 2 uses a different fragment class from pages 0 and 1, so the cast depends on the
        // page index. Both reload with false.
        if (index == 2) {
            FragmentServeOrderFinishedList fragment = (FragmentServeOrderFinishedList) mAdapter.getItem(index);
            if (fragment != null) {
                fragment.getDataFromService(false);
            }
        } else {
            FragmentServeOrderList fragment = (FragmentServeOrderList) mAdapter.getItem(index);
            if (fragment != null) {
                fragment.getDataFromService(false);
            }
        }
    }
}
