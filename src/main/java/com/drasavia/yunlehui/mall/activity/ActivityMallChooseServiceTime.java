/*
 * Lets the user pick a service time slot from up to seven days, one pager page per day under a row
 * of seven date tabs. A caller starts it through the static launcher with one inner list of slots
 * per day and an optional current pick, and gets the chosen slot back as the activity result.
 * onCreate runs setup in order: the tab width worked out in initVariable is used by initView, and
 * the views found there are wired up afterwards. The public getters and setters let page code read
 * each day's slots and the current pick, move the pager, and report the final choice.
 */
package com.drasavia.yunlehui.mall.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.activity.BaseActivity;
import com.drasavia.yunlehui.mall.adapter.AdapterMallChooseServiceTimePager;
import com.drasavia.yunlehui.mall.entity.ItemGoodsServiceTime;
import com.drasavia.yunlehui.utils.ScreenUtils;
import com.drasavia.yunlehui.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

public class ActivityMallChooseServiceTime extends BaseActivity implements
	ViewPager.OnPageChangeListener, View.OnClickListener {

    private static final String INTENT_SELECTED_ITEM = "intent_item"; // 已选择的时间段
    private static final String INTENT_LIST = "intent_list";

    private Activity mActivity;
    private FragmentManager mFragmentManager;

    private int mCurrentIndex;
    private int mIndicatorWidth;

    private View layBack;

    private HorizontalScrollView svIndicator;
    private LinearLayout[] layIndicators;
    private TextView[] tvIndicatorDates;
    private TextView[] tvIndicatorDays;
    private ImageView ivIndicator;
    private ViewPager vpDays;

    private ItemGoodsServiceTime mSelectedItem;
    private ArrayList<ArrayList<ItemGoodsServiceTime>> mItems;

    private AdapterMallChooseServiceTimePager mAdapter;

    /**
     * Sends both arguments as Intent extras, so every slot and the lists must be serializable.
     */
    public static void redirectToActivityForResult(Activity activity,
	    ArrayList<ArrayList<ItemGoodsServiceTime>> items,
	    ItemGoodsServiceTime selectedItem, int requestCode) {
	Intent intent = new Intent(activity,
		ActivityMallChooseServiceTime.class);
	intent.putExtra(INTENT_SELECTED_ITEM, selectedItem);
	intent.putExtra(INTENT_LIST, items);
	activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_mall_choose_service_time);

	initVariable();
	initView();
	initListener();
	bindData();
    }

    private void initVariable() {
	mActivity = this;
	mFragmentManager = getSupportFragmentManager();
	// Sizes each tab so about five and a half fit across the screen; on a 1080 px screen each tab
	// is 196 px wide.
	mIndicatorWidth = (int) (ScreenUtils.getScreenWidth(mActivity) / 5.5);
	if (getIntent().hasExtra(INTENT_SELECTED_ITEM))
	    mSelectedItem = (ItemGoodsServiceTime) getIntent()
		    .getSerializableExtra(INTENT_SELECTED_ITEM);
	// Unchecked cast; the outer list is read by page position, so index 0 is today's slots.
	mItems = (ArrayList<ArrayList<ItemGoodsServiceTime>>) getIntent()
		.getSerializableExtra(INTENT_LIST);
	mAdapter = new AdapterMallChooseServiceTimePager(mFragmentManager);
    }

    private void initView() {
	layBack = findViewById(R.id.lay_title_back);

	svIndicator = (HorizontalScrollView) findViewById(R.id.sv_mall_choose_service_time_indicator);
	layIndicators = new LinearLayout[7];
	tvIndicatorDates = new TextView[7];
	tvIndicatorDays = new TextView[7];
	LinearLayout layIndicatorContainer = (LinearLayout) findViewById(R.id.lay_mall_choose_service_time_indicator);
	// Expects the container to hold at least seven tab layouts, each with a date text first and a
	// day text second.
	for (int i = 0; i < 7; i++) {
	    layIndicators[i] = (LinearLayout) layIndicatorContainer
		    .getChildAt(i);
	    tvIndicatorDates[i] = (TextView) layIndicators[i].getChildAt(0);
	    tvIndicatorDays[i] = (TextView) layIndicators[i].getChildAt(1);
	    layIndicators[i].getLayoutParams().width = mIndicatorWidth;

	    // Tab i shows the date i days after now; six days is 518,400,000 ms, which still fits in
	    // an int.
	    long time = System.currentTimeMillis() + i * 24 * 3600 * 1000;
	    tvIndicatorDates[i]
		    .setText(TimeUtils.formatDate(time, "MM-dd"));
	    // Tabs 0 and 1 keep the day label from the layout; later tabs show the weekday name.
	    if (i >= 2)
		tvIndicatorDays[i].setText(TimeUtils.getDayOfWeek(time));
	}
	ivIndicator = (ImageView) findViewById(R.id.iv_mall_choose_service_time_indicator);
	// The underline is half a tab wide, so the margin in refreshPosition can center it under a
	// tab.
	ivIndicator.getLayoutParams().width = mIndicatorWidth / 2;

	vpDays = (ViewPager) findViewById(R.id.vp_mall_choose_service_time);
    }

    private void initListener() {
	layBack.setOnClickListener(this);

	for (int i = 0; i < 7; i++) {
	    layIndicators[i].setOnClickListener(this);
	}

	vpDays.addOnPageChangeListener(this);
    }

    private void bindData() {
	vpDays.setAdapter(mAdapter);
	// A limit far above seven keeps every day's page alive once created, so switching tabs does
	// not rebuild them.
	vpDays.setOffscreenPageLimit(100);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
	    int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
	mCurrentIndex = position;
	refreshPosition();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Colors the selected tab red and the rest grey, then moves the strip and the underline to
     * follow mCurrentIndex.
     */
    private void refreshPosition() {
	for (int i = 0; i < 7; i++) {
	    if (i == mCurrentIndex) {
		tvIndicatorDates[i].setTextColor(ContextCompat.getColor(
			mActivity, R.color.mall_base_red));
		tvIndicatorDays[i].setTextColor(ContextCompat.getColor(
			mActivity, R.color.mall_base_red));
	    } else {
		tvIndicatorDates[i].setTextColor(Color.parseColor("#343434"));
		tvIndicatorDays[i].setTextColor(Color.parseColor("#343434"));
	    }
	}
	// Scrolls the strip a little for each index; with 196 px tabs, index 6 scrolls to 6 × 196 ×
	// 1.5 / 7 = 252 px.
	svIndicator
		.smoothScrollTo(
			(int) (mCurrentIndex * (mIndicatorWidth * 1.5 / 7.0)),
			0);
	RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) ivIndicator
		.getLayoutParams();
	// With 196 px tabs and index 2, the margin is 2.25 × 196 = 441, so the 98 px underline spans
	// 441–539 inside the tab's 392–588.
	lp.leftMargin = (int) ((mCurrentIndex + 0.25) * mIndicatorWidth);
	ivIndicator.setLayoutParams(lp);
    }

    @Override
    public void onClick(View v) {
	if (v == layBack) {
	    finish();
	}
	for (int i = 0; i < 7; i++) {
	    if (v == layIndicators[i]) {
		// Changing the page fires onPageSelected, which updates the tab highlight.
		vpDays.setCurrentItem(i);
	    }
	}
    }

    public List<ItemGoodsServiceTime> getDayTimeList(int position) {
	// Throws if position is past the number of day lists passed in.
	return mItems.get(position);
    }

    public ItemGoodsServiceTime getSelectedItem() {
	return mSelectedItem;
    }

    public void setSelectedItemPosition(int position) {
	vpDays.setCurrentItem(position);
    }

    public void selectTimeSuccess(ItemGoodsServiceTime item) {
	Intent data = new Intent();
	// Returns the pick under the same key used for the input, so the caller reads it with that
	// key.
	data.putExtra(INTENT_SELECTED_ITEM, item);
	setResult(RESULT_OK, data);
	finish();
    }
}
