/*
 * Shows the outcome of a VIP purchase payment. The static redirect helpers put a result type and
 * the purchased item into an Intent. onCreate reads them back, finds the views, wires the clicks
 * and shows either the success panel or the failure panel. Tapping the failure text reopens the
 * payment screen with the same item and closes this one, while the back control just closes it.
 * initView must run before initListener, because initListener uses the views it finds.
 */
package com.drasavia.yunlehui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.entity.ItemVipBuy;

public class ActivityVipBuyPayResult extends BaseActivity implements View.OnClickListener {
	private static String INTENT_TYPE = "intent_type";
	private static String INTENT_ITEM = "intent_item";

	/**
	 * Enum constants are Serializable, so they can travel as Intent extras and come back through
	 * getSerializableExtra.
	 */
	private enum Type {
		Success, fail
	}

	private Activity mActivity;

	private ItemVipBuy mItem;
	private Type mType;

	private View layBack;
	private View laySuccess;
	private View layFail;
	private TextView tvFail;

	public static void redirectToActivitySuccess(Context context, ItemVipBuy itemVipBuy) {
		Intent intent = new Intent(context, ActivityVipBuyPayResult.class);
		intent.putExtra(INTENT_TYPE, Type.Success);
		intent.putExtra(INTENT_ITEM, itemVipBuy);
		// NEW_TASK lets a Context that is not an Activity start this screen.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		context.startActivity(intent);
	}

	public static void redirectToActivityFail(Context context, ItemVipBuy itemVipBuy) {
		Intent intent = new Intent(context, ActivityVipBuyPayResult.class);
		intent.putExtra(INTENT_TYPE, Type.fail);
		intent.putExtra(INTENT_ITEM, itemVipBuy);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vip_buy_pay_result);
		initVariable();
		initView();
		initListener();
		bindData();
	}

	private void initVariable() {
		mActivity = this;

		mType = (Type) getIntent().getSerializableExtra(INTENT_TYPE);
		mItem = (ItemVipBuy) getIntent().getSerializableExtra(INTENT_ITEM);
	}

	private void initView() {
		layBack = findViewById(R.id.lay_title_back);
		laySuccess = findViewById(R.id.lay_vip_buy_pay_result_success);
		layFail = findViewById(R.id.lay_vip_buy_pay_result_fail);
		tvFail = (TextView) findViewById(R.id.tv_vip_buy_pay_result_fail);
	}

	private void initListener() {
		layBack.setOnClickListener(this);
		tvFail.setOnClickListener(this);
	}

	/**
	 * Any type other than Success shows the failure panel, including null when the extra is
	 * missing.
	 */
	private void bindData() {
		if (mType == Type.Success) {
			laySuccess.setVisibility(View.VISIBLE);
			layFail.setVisibility(View.GONE);
		} else {
			laySuccess.setVisibility(View.GONE);
			layFail.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == layBack) {
			finish();
		} else if (v == tvFail) {
			// mItem is passed on unchanged so the retry pays for the same item.
			ActivityVipBuyPay.redirectToActivity(mActivity, mItem);
			finish();
		}
	}

}
