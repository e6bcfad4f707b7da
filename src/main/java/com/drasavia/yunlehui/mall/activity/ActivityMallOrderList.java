/*
 * Shows the orders of one store as a swipeable pager with five radio-button tabs, and keeps the
 * checked tab and the visible page in step. onCreate reads the launch extras, finds the views,
 * wires the listeners and only then attaches the adapter and jumps to the start page.
 * mCurrentIndex is the shared record of the active position. A tab click and a page selection each
 * update it before driving the other widget, so the echoed callback sees no change and stops
 * there. The activity owns a Volley request queue, which it hands out through getRequestQueue and
 * stops in onDestroy.
 */
package com.drasavia.yunlehui.mall.activity;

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
import com.drasavia.yunlehui.activity.BaseActivity;
import com.drasavia.yunlehui.mall.adapter.AdapterMallOrderListPager;
import com.drasavia.yunlehui.utils.ScreenUtils;
import com.drasavia.yunlehui.view.PagerIndicatorTransformer;

/**
 * 订单列表
 */
public class ActivityMallOrderList extends BaseActivity implements
        View.OnClickListener, ViewPager.OnPageChangeListener, RadioGroup.OnCheckedChangeListener {

    /**
     * Extra keys written by redirectToActivity and read back in initVariable, where a missing
     * value becomes 0.
     */
    private final static String INTENT_STORE_ID = "intent_store_id";
    private final static String INTENT_START_INDEX = "intent_start_index";

    /**
     * startIndex follows the tab order in onCheckedChanged: 0 all, 1 paying, 2 pre-shipping, 3
     * shipping, 4 finished. FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start this screen.
     */
    public static void redirectToActivity(Context context, int storeId, int startIndex) {
        Intent intent = new Intent(context, ActivityMallOrderList.class);
        intent.putExtra(INTENT_STORE_ID, storeId);
        intent.putExtra(INTENT_START_INDEX, startIndex);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    //views
    private View layBack;
    private View indicator;
    private RadioGroup rgActionList;
    private RadioButton rbAll;
    private RadioButton rbPaying;
    private RadioButton rbPreShipping;
    private RadioButton rbShipping;
    private RadioButton rbFinished;
    private ViewPager vpOrderList;
    //variables
    private Activity mActivity;
    private AdapterMallOrderListPager mAdapter;
    private int mCurrentIndex;
    private RequestQueue mQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mall_order_list);

        initVariable();
        initView();
        initListener();
        bindData();
    }

    @Override
    protected void onDestroy() {
        // Stopping the queue halts its dispatchers, so requests queued by this screen are not
        // processed after it is destroyed.
        if (mQueue != null) {
            mQueue.stop();
        }
        super.onDestroy();
    }

    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);
        // The pager adapter receives the store id, which is 0 when the extra is absent.
        mAdapter = new AdapterMallOrderListPager(getSupportFragmentManager(), getIntent().getIntExtra(INTENT_STORE_ID, 0));
        mCurrentIndex = getIntent().getIntExtra(INTENT_START_INDEX, 0);
    }

    private void initView() {
        layBack = findViewById(R.id.lay_title_back);
        indicator = findViewById(R.id.lay_mall_order_list_indicator);
        // One fifth of the screen width per tab, so on a 1080px screen the indicator is 216px
        // wide.
        indicator.getLayoutParams().width = ScreenUtils.getScreenWidth(mActivity) / 5;
        rgActionList = (RadioGroup) findViewById(R.id.rg_mall_order_list);
        rbAll = (RadioButton) findViewById(R.id.rb_mall_order_list_tab_all);
        rbPaying = (RadioButton) findViewById(R.id.rb_mall_order_list_tab_paying);
        rbPreShipping = (RadioButton) findViewById(R.id.rb_mall_order_list_tab_pre_shipping);
        rbShipping = (RadioButton) findViewById(R.id.rb_mall_order_list_tab_shipping);
        rbFinished = (RadioButton) findViewById(R.id.rb_mall_order_list_tab_finished);
        vpOrderList = (ViewPager) findViewById(R.id.vp_mall_order_list);
        // A very large offscreen limit keeps every page alive, so switching tabs never rebuilds a
        // page.
        vpOrderList.setOffscreenPageLimit(999);
    }

    private void initListener() {
        layBack.setOnClickListener(this);
        rgActionList.setOnCheckedChangeListener(this);
        // The transformer gets the indicator view and the same one-fifth width used above, so both
        // agree on the tab size.
        vpOrderList.setPageTransformer(true, new PagerIndicatorTransformer(indicator,
                ScreenUtils.getScreenWidth(mActivity) / 5, R.id.lv_mall_order_list));
        vpOrderList.addOnPageChangeListener(this);
    }

    private void bindData() {
        // mCurrentIndex is reset to 0 before paging so that onPageSelected sees a change and
        // checks the matching tab. For start index 3, setCurrentItem(3) fires onPageSelected(3),
        // which stores 3 and checks rbShipping. The resulting onCheckedChanged then finds 3
        // already stored and does not scroll again. For index 0 nothing changes, and the tab
        // checked in the layout stays.
        int startIndex = mCurrentIndex;
        mCurrentIndex = 0;
        vpOrderList.setAdapter(mAdapter);
        vpOrderList.setCurrentItem(startIndex);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // An unknown id falls back to the first page.
        int pressedIndex = 0;
        switch (checkedId) {
            case R.id.rb_mall_order_list_tab_all: {
                pressedIndex = 0;
                break;
            }
            case R.id.rb_mall_order_list_tab_paying: {
                pressedIndex = 1;
                break;
            }
            case R.id.rb_mall_order_list_tab_pre_shipping: {
                pressedIndex = 2;
                break;
            }
            case R.id.rb_mall_order_list_tab_shipping: {
                pressedIndex = 3;
                break;
            }
            case R.id.rb_mall_order_list_tab_finished: {
                pressedIndex = 4;
                break;
            }
        }
        // Skipping the scroll when the index is unchanged breaks the loop with onPageSelected,
        // which checks a button after a swipe.
        if (mCurrentIndex != pressedIndex) {
            mCurrentIndex = pressedIndex;
            vpOrderList.setCurrentItem(mCurrentIndex, true);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Mirrors the guard in onCheckedChanged: a page reached through a tab click is already
        // stored, so no button is re-checked.
        if (mCurrentIndex != position) {
            mCurrentIndex = position;
            switch (position) {
                case 0: {
                    rbAll.setChecked(true);
                    break;
                }
                case 1: {
                    rbPaying.setChecked(true);
                    break;
                }
                case 2: {
                    rbPreShipping.setChecked(true);
                    break;
                }
                case 3: {
                    rbShipping.setChecked(true);
                    break;
                }
                case 4: {
                    rbFinished.setChecked(true);
                    break;
                }
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onClick(View v) {
        if (v == layBack) {
            finish();
        }
    }

    /**
     * Hands out the activity's queue, so requests added to it are stopped together with this
     * screen in onDestroy.
     */
    public RequestQueue getRequestQueue() {
        return mQueue;
    }
}
