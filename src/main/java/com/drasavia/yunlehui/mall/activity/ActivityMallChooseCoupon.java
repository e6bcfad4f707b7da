/*
 * Lets the user choose a coupon for a checkout, with usable and unusable coupons on two ViewPager
 * pages supplied by a fragment pager adapter. The radio group and the pager are kept in step
 * through mCurrentIndex. Checking a radio button moves the pager, and selecting a page checks the
 * matching button. Public methods expose the request queue, the checkout and the preselected
 * coupon, and let the tab labels show counts. onConfirmClick returns a coupon under INTENT_ITEM
 * with RESULT_OK.
 */
package com.drasavia.yunlehui.mall.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.activity.BaseActivity;
import com.drasavia.yunlehui.entity.ItemCoupon;
import com.drasavia.yunlehui.mall.adapter.AdapterMallCheckoutChooseCouponPager;
import com.drasavia.yunlehui.mall.entity.ItemCheckout;

public class ActivityMallChooseCoupon extends BaseActivity implements
View.OnClickListener, ViewPager.OnPageChangeListener, RadioGroup.OnCheckedChangeListener {

	private static final String INTENT_CHECKOUT = "intent_checkout";
	private static final String INTENT_ITEM = "intent_item";

	private RequestQueue mQueue;

	/**
	 * 0 is the usable page (rbNormal) and 1 is the unusable page (rbDisable).
	 */
	private int mCurrentIndex;

	private View layBack;
	private View indicatorLeftWeight;
	private RadioGroup rgCoupons;
	private RadioButton rbNormal, rbDisable;
	private ViewPager vpCoupons;

	private ItemCheckout mCheckoutItem;
	/**
	 * Null when the caller passed no coupon.
	 */
	private ItemCoupon mCheckedCoupon;

	private AdapterMallCheckoutChooseCouponPager mAdapter;

	public static void redirectToActivityForResult(Activity activity,
			ItemCheckout item, ItemCoupon checkedCoupon, int requestCode) {
		Intent intent = new Intent(activity, ActivityMallChooseCoupon.class);
		intent.putExtra(INTENT_CHECKOUT, item);
		intent.putExtra(INTENT_ITEM, checkedCoupon);
		activity.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mall_checkout_choose_coupon);

		initVariable();
		initView();
		initListener();
		bindData();
	}

	private void initVariable() {
		mCurrentIndex = 0;
		// Owned by this activity, handed out through getRequestQueue and stopped in onDestroy.
		mQueue = Volley.newRequestQueue(this);
		mAdapter = new AdapterMallCheckoutChooseCouponPager(
				getSupportFragmentManager());
		mCheckoutItem = (ItemCheckout) getIntent().getSerializableExtra(
				INTENT_CHECKOUT);
		if (getIntent().getSerializableExtra(INTENT_ITEM) != null) {
			mCheckedCoupon = (ItemCoupon) getIntent().getSerializableExtra(
					INTENT_ITEM);
		}
	}

	private void initView() {
		layBack = findViewById(R.id.lay_title_back);

		indicatorLeftWeight = findViewById(R.id.lay_mall_checkout_coupon_indicator_left_weight);
		rgCoupons = (RadioGroup) findViewById(R.id.rg_mall_checkout_coupon);
		rbNormal = (RadioButton) findViewById(R.id.rb_mall_checkout_coupon_normal);
		rbDisable = (RadioButton) findViewById(R.id.rb_mall_checkout_coupon_disable);
		vpCoupons = (ViewPager) findViewById(R.id.vp_mall_checkout_choose_coupon);
	}

	private void initListener() {
		layBack.setOnClickListener(this);
		rgCoupons.setOnCheckedChangeListener(this);
		// The transformer's constructor reads the indicator spacer's layout params, so initView
		// must already have run.
		vpCoupons.setPageTransformer(true, new PagerIndicatorTransformer());
		vpCoupons.addOnPageChangeListener(this);
	}

	private void bindData() {
		vpCoupons.setAdapter(mAdapter);
	}

	@Override
	protected void onDestroy() {
		mQueue.stop();
		super.onDestroy();
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// An unexpected id leaves 0, which selects the first page.
		int pressedIndex = 0;

		switch (checkedId) {
		case R.id.rb_mall_checkout_coupon_normal:
			pressedIndex = 0;
			break;
		case R.id.rb_mall_checkout_coupon_disable:
			pressedIndex = 1;
			break;
		}

		// This guard ends the loop. setCurrentItem fires onPageSelected, which then finds the
		// index already equal and does not check the radio button again.
		if (mCurrentIndex != pressedIndex) {
			mCurrentIndex = pressedIndex;
			vpCoupons.setCurrentItem(mCurrentIndex, true);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// Same guard in the other direction: rbNormal.setChecked fires onCheckedChanged, which
		// then sees no change and does not move the pager.
		if (mCurrentIndex != position) {
			mCurrentIndex = position;
			switch (mCurrentIndex) {
			case 0:
				rbNormal.setChecked(true);
				break;
			case 1:
				rbDisable.setChecked(true);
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

	public RequestQueue getRequestQueue() {
		return mQueue;
	}

	/**
	 * The result uses the same key as the preselected coupon in the launch intent.
	 */
	public void onConfirmClick(ItemCoupon checkedCoupon) {
		Intent data = new Intent();
		data.putExtra(INTENT_ITEM, checkedCoupon);
		setResult(RESULT_OK, data);
		finish();
	}

	public ItemCheckout getCheckoutItem() {
		return mCheckoutItem;
	}

	public ItemCoupon getCheckedCoupon() {
		return mCheckedCoupon;
	}

	/**
	 * Appends the count to the label, for example the enable text followed by "(3)".
	 */
	public void setEnableCount(int size) {
		rbNormal.setText(getString(R.string.txt_mall_checkout_choose_coupon_enable) + "(" + size + ")");
	}

	public void setDisableCount(int size) {
		rbDisable.setText(getString(R.string.txt_mall_checkout_choose_coupon_disable) + "(" + size + ")");
	}

	/**
	 * Slides the tab indicator by changing the layout weight of the spacer view to its left as the
	 * pages scroll.
	 */
	public class PagerIndicatorTransformer implements ViewPager.PageTransformer {

		private LinearLayout.LayoutParams mParams;

		PagerIndicatorTransformer() {
			mParams = (LinearLayout.LayoutParams) indicatorLeftWeight
					.getLayoutParams();
		}

		@Override
		public void transformPage(View view, float position) {
			View lvChooseCoupon = view
					.findViewById(R.id.lv_choose_coupon_list);
			// Each page's list must carry its page index as an Integer tag. A missing tag makes
			// the unboxing throw.
			int which = (Integer) lvChooseCoupon.getTag();
			if (which == 0) {// Normal Coupons
				// Only page 0 drives the spacer. Its position runs from 0 when centred to -1 when
				// scrolled fully left, so the weight goes from 0 to 1, and halfway gives 0.5.
				mParams.weight = -position;
				indicatorLeftWeight.setLayoutParams(mParams);
			}
		}

	}

}
