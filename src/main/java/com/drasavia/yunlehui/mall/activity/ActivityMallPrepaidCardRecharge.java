/*
 * Loads recharge packages from the server, shows them as a tappable list beside a free-amount
 * field, and posts the chosen package or the typed amount to create a payment record. The load
 * callback stores the package list and an open flag, then posts a message to mHandler, which
 * rebuilds the list or shows a network-error toast. Selection state lives in
 * mSelectedPackagePosition: tapping a package sets it and clears the field, and typing a positive
 * amount resets it to -1. On confirm the request sends either packageId or amount; on success it
 * opens the pay screen with the parsed record and closes this one.
 */
package com.drasavia.yunlehui.mall.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.activity.ActivityBrowser;
import com.drasavia.yunlehui.activity.BaseActivity;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.mall.entity.ItemPrepaidCardRechargePackage;
import com.drasavia.yunlehui.mall.entity.ItemPrepaidCardRechargePay;
import com.drasavia.yunlehui.tools.DialogUtils;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.tools.VolleyUtils.OnResponseListener;
import com.drasavia.yunlehui.utils.ScreenUtils;
import com.drasavia.yunlehui.utils.ToastUtils;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class ActivityMallPrepaidCardRecharge extends BaseActivity implements
		OnClickListener, TextWatcher {

	private Activity mActivity;
	private RequestQueue mQueue;
	private Dialog dialogWait;

	private View layBack;
	private View svPackages;
	private LinearLayout layPackages;
	private EditText etAmount;
	private View layAmount;
	private TextView tvAmount;
	private TextView tvConfirm;
	private View layDisable;

	/**
	 * Message codes sent from the Volley callbacks to mHandler; the recharge request also reuses
	 * MSG_LOAD_DATA_FAIL for network and parse failures, so both show the network-error toast.
	 */
	private final int MSG_LOAD_DATA_SUCCESS = 11;
	private final int MSG_LOAD_DATA_FAIL = 12;

	private List<ItemPrepaidCardRechargePackage> mItems;
	private boolean mIsRechargeEnable;
	/**
	 * -1 means no package is chosen, so the typed amount applies; otherwise it indexes both mItems
	 * and the children of layPackages, which share order because refreshPackage adds one row per
	 * item in list order.
	 */
	private int mSelectedPackagePosition = -1;
	private OnClickListener mOnPackageItemClick;
	private OnClickListener mOnPackageDetailClick;

	/**
	 * Built without a Looper argument, so it binds to the looper of the creating thread, which for
	 * an Activity field initializer is the main thread; refreshPackage therefore touches views on
	 * that thread.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_LOAD_DATA_SUCCESS:
				refreshPackage();
				break;
			case MSG_LOAD_DATA_FAIL:
				ToastUtils.show(R.string.toast_network_error);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	public static void redirectToActivity(Context context) {
		Intent intent = new Intent(context,
				ActivityMallPrepaidCardRecharge.class);
		// FLAG_ACTIVITY_NEW_TASK lets callers start this screen from a non-Activity context.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mall_prepaid_card_recharge);

		// Order matters: initVariable sets mActivity, the queue and the row listeners; initView
		// needs mActivity to build dialogWait; bindData shows that dialog and uses the queue.
		initVariable();
		initView();
		initListener();
		bindData();
	}

	@Override
	protected void onDestroy() {
		// Stops the queue created in initVariable when the screen is destroyed.
		if (mQueue != null) {
			mQueue.stop();
		}
		super.onDestroy();
	}

	private void initVariable() {
		mActivity = this;
		mQueue = Volley.newRequestQueue(mActivity);
		mOnPackageItemClick = new OnPackageItemClick();
		mOnPackageDetailClick = new OnPackageDetailClick();
	}

	private void initView() {
		layBack = findViewById(R.id.lay_title_back);
		svPackages = findViewById(R.id.sv_mall_prepaid_card_recharge_package);
		layPackages = (LinearLayout) findViewById(R.id.lay_mall_prepaid_card_recharge_package);
		etAmount = (EditText) findViewById(R.id.et_mall_prepaid_card_recharge_custom_amount);
		layAmount = findViewById(R.id.lay_mall_prepaid_card_recharge_amount);
		tvAmount = (TextView) findViewById(R.id.tv_mall_prepaid_card_recharge_amount);
		tvConfirm = (TextView) findViewById(R.id.tv_mall_prepaid_card_recharge_confirm);
		layDisable = findViewById(R.id.lay_mall_prepaid_card_recharge_disable);
		dialogWait = DialogUtils
				.createMallWaitProgressDialog(mActivity, null);
	}

	private void initListener() {
		layBack.setOnClickListener(this);
		tvConfirm.setOnClickListener(this);
		etAmount.addTextChangedListener(this);
	}

	private void bindData() {
		getDataFromService();
	}

	private void getDataFromService() {
		dialogWait.show();
		VolleyUtils.post(mQueue, Constants.URL_ROOT
				+ "/app/recharge/buy/stepOne", null,
				new OnResponseListener() {
					@Override
					public void onSuccess(String response) {
						dialogWait.dismiss();
						try {
							ItemResponseBase base = ItemResponseBase
									.parserBaseResponse(response);
							// cn 0 means success; any other code, or any exception while parsing
							// (including a missing isOpen), falls through to the fail message
							// below.
							if (base.cn == 0) {
								mItems = ItemPrepaidCardRechargePackage
										.parserList(base.data);
								// Only isOpen == 1 enables recharge; any other value shows the
								// disabled panel instead of the packages.
								mIsRechargeEnable = (base.data.getInt("isOpen") == 1) ? true
										: false;
								mHandler.sendEmptyMessage(MSG_LOAD_DATA_SUCCESS);
								// Returning here skips the fail message after the try block.
								return;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						mHandler.sendEmptyMessage(MSG_LOAD_DATA_FAIL);
					}

					@Override
					public void onError(VolleyError error) {
						dialogWait.dismiss();
						mHandler.sendEmptyMessage(MSG_LOAD_DATA_FAIL);
					}
				});
	}

	private void refreshPackage() {
		if (mIsRechargeEnable) {
			svPackages.setVisibility(View.VISIBLE);
			layAmount.setVisibility(View.VISIBLE);
			layDisable.setVisibility(View.GONE);
			// Old rows and the old selection are cleared so reloaded data never keeps a stale
			// highlight; each row's tag holds its index, which OnPackageItemClick reads back.
			layPackages.removeAllViews();
			mSelectedPackagePosition = -1;
			for (int i = 0; i < mItems.size(); i++) {
				View view = getPackageView(mItems.get(i));
				view.setTag(i);
				view.setOnClickListener(mOnPackageItemClick);
				layPackages.addView(view);
			}
		} else {
			svPackages.setVisibility(View.GONE);
			layAmount.setVisibility(View.GONE);
			layDisable.setVisibility(View.VISIBLE);
		}
	}

	@SuppressLint("InflateParams")
	private View getPackageView(ItemPrepaidCardRechargePackage item) {
		View view = LayoutInflater.from(mActivity).inflate(
				R.layout.item_mall_prepaid_card_recharge_package, null);
		PackageHolder holder = getHolder(view);
		// The "#.##" pattern drops trailing zeros and keeps at most two decimals, so 50.0 shows
		// "50元" and 12.5 shows "12.5元".
		holder.tvAmount.setText(String.format("%s元", new DecimalFormat("#.##")
				.format(item.amount)));
		// The detail block is hidden only when both content and detailUrl are empty; with content
		// but no URL the text shows and the link is hidden.
		if (TextUtils.isEmpty(item.content) && TextUtils.isEmpty(item.detailUrl)) {
			holder.layDetail.setVisibility(View.GONE);
		} else {
			holder.layDetail.setVisibility(View.VISIBLE);
			holder.tvContent.setText(item.content);
			holder.tvDetail
					.setVisibility((TextUtils.isEmpty(item.detailUrl)) ? View.GONE
							: View.VISIBLE);
		}
		// The tag is set even when the link is hidden; OnPackageDetailClick reads the URL from it.
		holder.tvDetail.setTag(item.detailUrl);
		holder.tvDetail.setOnClickListener(mOnPackageDetailClick);
		return view;
	}

	/**
	 * Views are looked up again on every call instead of being cached as a tag; setItemSelected
	 * relies on this to reach an existing row's views by position.
	 */
	private PackageHolder getHolder(View itemView) {
		PackageHolder holder = new PackageHolder();
		holder.itemView = itemView
				.findViewById(R.id.lay_mall_prepaid_card_recharge_package);
		holder.tvAmount = (TextView) itemView
				.findViewById(R.id.tv_mall_prepaid_card_recharge_package_amount);
		holder.layDetail = itemView
				.findViewById(R.id.lay_mall_prepaid_card_recharge_package_detail);
		holder.tvContent = (TextView) itemView
				.findViewById(R.id.tv_mall_prepaid_card_recharge_package_content);
		holder.tvDetail = (TextView) itemView
				.findViewById(R.id.tv_mall_prepaid_card_recharge_package_detail);
		return holder;
	}

	/**
	 * A selected row turns all its text white and disables its inner layout; an unselected row
	 * gets back grey amount, light grey content and blue link colours and is enabled again.
	 */
	private void setItemSelected(int itemPosition, boolean selected) {
		View itemView = layPackages.getChildAt(itemPosition);
		PackageHolder holder = getHolder(itemView);
		if (selected) {
			holder.tvAmount.setTextColor(Color.parseColor("#ffffff"));
			holder.tvContent.setTextColor(Color.parseColor("#ffffff"));
			holder.tvDetail.setTextColor(Color.parseColor("#ffffff"));
			holder.itemView.setEnabled(false);
		} else {
			holder.tvAmount.setTextColor(Color.parseColor("#333333"));
			holder.tvContent.setTextColor(Color.parseColor("#999999"));
			holder.tvDetail.setTextColor(Color.parseColor("#288eff"));
			holder.itemView.setEnabled(true);
		}
	}

	private void sendRechargeToService() {
		dialogWait.show();
		HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
		// With no package chosen, the typed text is parsed and rewritten through Double, so "50"
		// is sent as "50.0"; onClick only gets here when that text parses to a positive number.
		if (mSelectedPackagePosition == -1) {
			params.put("amount", String.valueOf(Double.parseDouble(etAmount
					.getText().toString())));
		} else {
			// Otherwise only the package id is sent; the two params are never sent together.
			params.put("packageId", String.valueOf(mItems
					.get(mSelectedPackagePosition).id));
		}
		VolleyUtils.post(mQueue, Constants.URL_ROOT
				+ "/app/recharge/buy/stepTwo", params,
				new OnResponseListener() {
					@Override
					public void onSuccess(String response) {
						dialogWait.dismiss();
						try {
							ItemResponseBase base = ItemResponseBase
									.parserBaseResponse(response);
							// On success the pay screen gets the parsed record and this activity
							// finishes, so going back from payment does not return here; a
							// non-zero code shows the server's message.
							if (base.cn == 0) {
								ItemPrepaidCardRechargePay item = ItemPrepaidCardRechargePay
										.parser(base.data);
								ActivityMallPrepaidCardRechargePay
										.redirectToActivity(mActivity, item);
								finish();
							} else {
								ToastUtils.show(base.message);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							// A parse failure here reuses the load-failure message and shows the
							// network-error toast.
							mHandler.sendEmptyMessage(MSG_LOAD_DATA_FAIL);
						}
					}

					@Override
					public void onError(VolleyError error) {
						dialogWait.dismiss();
						mHandler.sendEmptyMessage(MSG_LOAD_DATA_FAIL);
					}
				});
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// parseAmount returns 0 for text such as ".", so that text and zero amounts show "0元"
		// without throwing; a positive amount also deselects any chosen package.
		if (s.length() > 0 && parseAmount(s.toString()) > 0) {
			if (mSelectedPackagePosition != -1) {
				setItemSelected(mSelectedPackagePosition, false);
				mSelectedPackagePosition = -1;
			}
			tvAmount.setText(String.format("%s元", new DecimalFormat("#.##")
					.format(Double.parseDouble(etAmount.getText().toString()))));
		} else {
			tvAmount.setText("0元");
		}
	}

	@Override
	public void onClick(View v) {
		if (v == layBack) {
			finish();
		} else if (v == tvConfirm) {
			// Proceeds with either a chosen package or a positive typed amount; otherwise the
			// wrong-amount toast is shown.
			if (mSelectedPackagePosition != -1
					|| (etAmount.getText().length() != 0 && parseAmount(etAmount
							.getText().toString()) > 0)) {
				sendRechargeToService();
			} else {
				ToastUtils
						.show(R.string.toast_mall_prepaid_card_recharge_wrong_amount);
			}
		}
	}

	/**
	 * Maps NumberFormatException to 0 so callers treat bad text like an empty amount;
	 * Double.parseDouble also accepts forms such as "1e3", which gives 1000.
	 */
	private double parseAmount(String text) {
		try {
			return Double.parseDouble(text);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private class PackageHolder {
		View itemView;
		TextView tvAmount;
		View layDetail;
		TextView tvContent;
		TextView tvDetail;
	}

	class OnPackageItemClick implements OnClickListener {
		@Override
		public void onClick(View v) {
			// Dropping focus and closing the keyboard keeps the field from taking input while a
			// package is active.
			etAmount.clearFocus();
			ScreenUtils.closeEdit(mActivity);
			int position = (Integer) v.getTag();
			mSelectedPackagePosition = position;
			// Formats the raw amount with %s rather than the "#.##" pattern used in the rows.
			tvAmount.setText(String.format("%s元",
					mItems.get(mSelectedPackagePosition).amount));
			for (int i = 0; i < layPackages.getChildCount(); i++) {
				if (i == position) {
					setItemSelected(i, true);
				} else {
					setItemSelected(i, false);
				}
			}
			// The watcher is detached while the field is cleared; otherwise afterTextChanged would
			// see empty text and overwrite the package amount just shown with "0元".
			etAmount.removeTextChangedListener(ActivityMallPrepaidCardRecharge.this);
			etAmount.setText("");
			etAmount.addTextChangedListener(ActivityMallPrepaidCardRecharge.this);
		}
	}
	
	class OnPackageDetailClick implements OnClickListener {
		@Override
		public void onClick(View v) {
			// The URL comes from the tag set in getPackageView; the browser is opened with an
			// empty title.
			String url = (String) v.getTag();
			ActivityBrowser.redirectToActivity(mActivity, url, "");
		}
	}
	
}
