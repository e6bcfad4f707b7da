/*
 * Shows the outcome of a mall payment, for either an order or a price-difference payment, and lets
 * the user carry on from it. Each of the four static launchers packs the kind, the result and the
 * item into an Intent; price-difference launches also carry an amount and a reason. onCreate reads
 * these back in initVariable, then finds the views, wires the clicks and shows either the success
 * or the failure panel. The click handler branches on the same kind: success opens the order list
 * or just closes, and failure reopens the payment screen with the original data.
 */
package com.drasavia.yunlehui.mall.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.activity.BaseActivity;
import com.drasavia.yunlehui.mall.entity.ItemOrder;
import com.drasavia.yunlehui.mall.entity.ItemPay;

public class ActivityMallPayResult extends BaseActivity implements
		View.OnClickListener {
	/**
	 * Extra keys shared by the launchers and initVariable, so the writing and reading sides must
	 * keep using these same constants.
	 */
	private static String INTENT_TYPE = "intent_type";
	private static String INTENT_RESULT = "intent_result";
	private static String INTENT_ITEM = "intent_item";
	private static String INTENT_AMOUNT = "intent_amount";
	private static String INTENT_REASON = "intent_reason";

	private Activity mActivity;
	
	private View layBack;
	
	private View laySuccess;
	private TextView tvSuccess;

	private View layFail;
	private TextView tvFail;
	
	/**
	 * The type decides which item class travels under INTENT_ITEM and which fields initVariable
	 * fills, so the launcher and the reader must agree on it.
	 */
	private enum Type {
		Order, PriceDifference
	}

	private enum Result {
		Success, fail
	}

	private Type mType;
	private Result mResult;
	private ItemPay mItem;
	private ItemOrder mItemOrder;
	private double mAmount;
	private String mReason;

	public static void redirectToActivitySuccess(Context context, ItemPay item) {
		Intent intent = new Intent(context, ActivityMallPayResult.class);
		intent.putExtra(INTENT_TYPE, Type.Order);
		intent.putExtra(INTENT_RESULT, Result.Success);
		intent.putExtra(INTENT_ITEM, item);
		// NEW_TASK lets callers start this screen from a Context that is not an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static void redirectToActivityFail(Context context, ItemPay item) {
		Intent intent = new Intent(context, ActivityMallPayResult.class);
		intent.putExtra(INTENT_TYPE, Type.Order);
		intent.putExtra(INTENT_RESULT, Result.fail);
		intent.putExtra(INTENT_ITEM, item);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static void redirectToActivitySuccess(Context context,
			ItemOrder item, double amount, String reason) {
		Intent intent = new Intent(context, ActivityMallPayResult.class);
		intent.putExtra(INTENT_TYPE, Type.PriceDifference);
		intent.putExtra(INTENT_RESULT, Result.Success);
		intent.putExtra(INTENT_ITEM, item);
		intent.putExtra(INTENT_AMOUNT, amount);
		intent.putExtra(INTENT_REASON, reason);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static void redirectToActivityFail(Context context,
			ItemOrder item, double amount, String reason) {
		Intent intent = new Intent(context, ActivityMallPayResult.class);
		intent.putExtra(INTENT_TYPE, Type.PriceDifference);
		intent.putExtra(INTENT_RESULT, Result.fail);
		intent.putExtra(INTENT_ITEM, item);
		intent.putExtra(INTENT_AMOUNT, amount);
		intent.putExtra(INTENT_REASON, reason);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mall_pay_result);
		initVariable();
		initView();
		initListener();
		bindData();
	}

	private void initVariable() {
		mActivity = this;
		
		// Enum values are Serializable, so the result and type put in by the launchers come back
		// here as the same constants.
		mResult = (Result) getIntent().getSerializableExtra(INTENT_RESULT);
		mType = (Type) getIntent().getSerializableExtra(INTENT_TYPE);
		// Only the field that matches the type is filled; for Order, mItemOrder, mAmount and
		// mReason keep their defaults.
		if (mType == Type.Order) {
			mItem = (ItemPay) getIntent().getSerializableExtra(INTENT_ITEM);
		} else if (mType == Type.PriceDifference) {
			mItemOrder = (ItemOrder) getIntent().getSerializableExtra(
					INTENT_ITEM);
			// The amount falls back to 0 if the extra is missing.
			mAmount = getIntent().getDoubleExtra(INTENT_AMOUNT, 0);
			mReason = getIntent().getStringExtra(INTENT_REASON);
		}
	}

	private void initView() {
		layBack = findViewById(R.id.lay_title_back);
		laySuccess = findViewById(R.id.lay_mall_pay_result_success);
		tvSuccess = (TextView) findViewById(R.id.tv_mall_pay_result_success);
		layFail = findViewById(R.id.lay_mall_pay_result_fail);
		tvFail = (TextView) findViewById(R.id.tv_mall_pay_result_fail);
	}

	private void initListener() {
		layBack.setOnClickListener(this);
		tvSuccess.setOnClickListener(this);
		tvFail.setOnClickListener(this);
	}

	private void bindData() {
		// Any result other than Success, including a missing extra read as null, shows the failure
		// panel.
		if (mResult == Result.Success) {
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
		} else if (v == tvSuccess) {
			// Identity comparisons against the views stored in initView pick the action, so each
			// listener set in initListener needs a branch here.
			if (mType == Type.Order) {
				// mItem is only set for Order launches, so this branch relies on the type check
				// above.
				ActivityMallOrderList.redirectToActivity(mActivity, mItem.storeId, 2);
			} else if (mType == Type.PriceDifference) {
				finish();
			}
		} else if (v == tvFail) {
			if (mType == Type.Order) {
				ActivityMallPay.redirectToActivity(mActivity, mItem);
			} else if (mType == Type.PriceDifference) {
				// Passes the stored amount and reason back so the retried price-difference payment
				// matches the first attempt.
				ActivityMallPay.redirectToActivityPriceDifference(mActivity, mItemOrder, mAmount, mReason);
			}
			// Finishing after the retry starts drops this failure screen, so Back from the payment
			// screen does not return to it.
			finish();
		}
	}

}
