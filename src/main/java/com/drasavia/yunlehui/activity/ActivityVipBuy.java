/*
 * Shows the price of one VIP package before purchase. The id from the launch intent is posted to
 * the buyStepOne endpoint, the parsed ItemVipBuy fills the price label, and the confirm button
 * hands that same item on to ActivityVipBuyPay. Loading runs once from onCreate behind a progress
 * dialog. mItem stays null until a response with code 0 arrives, and both the agreement link and
 * the confirm button do nothing while it is null.
 */
package com.drasavia.yunlehui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.entity.ItemVipBuy;
import com.drasavia.yunlehui.tools.DialogUtils;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.utils.ToastUtils;

import java.text.DecimalFormat;
import java.util.HashMap;

import org.json.JSONException;

public class ActivityVipBuy extends BaseActivity implements View.OnClickListener {
	/**
	 * Extra key shared by redirectToActivity and initVariable; if the two used different strings
	 * the id would arrive as the default 0.
	 */
	private static final String INTENT_VIP_ID = "intent_vip_id";
	private Activity mActivity;
	private RequestQueue mQueue;

	private int mVipId;// 待购买的vipId
	private ItemVipBuy mItem;// 待购买的vip

	private View layBack;
	private TextView tvPrice;
	private View layAgreement;
	private View tvConfirm;
	private Dialog dialogWait;

	public static void redirectToActivity(Context context, int vipId) {
		Intent intent = new Intent(context, ActivityVipBuy.class);
		// NEW_TASK lets callers start this screen from a context that is not an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(INTENT_VIP_ID, vipId);

		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vip_buy);
		initVariable();
		initView();
		initListener();
		bindData();
	}

	private void initVariable() {
		mActivity = this;
		mQueue = Volley.newRequestQueue(mActivity);

		// A missing extra yields 0, and that 0 is still sent to the server as the id.
		mVipId = getIntent().getIntExtra(INTENT_VIP_ID, 0);
	}

	private void initView() {
		layBack = findViewById(R.id.lay_title_back);
		tvPrice = (TextView) findViewById(R.id.tv_vip_buy_price);
		layAgreement = findViewById(R.id.lay_vip_buy_agreement);
		tvConfirm = findViewById(R.id.tv_vip_buy_confirm);
		dialogWait = DialogUtils.createProgressDialog(mActivity, null);
	}

	private void initListener() {
		layBack.setOnClickListener(this);
		layAgreement.setOnClickListener(this);
		tvConfirm.setOnClickListener(this);
	}

	private void bindData() {
		getDataFromService();
	}

	private void getDataFromService() {
		// The wait dialog is shown before the request, so every path through the listener below
		// must dismiss it.
		dialogWait.show();

		HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
		params.put("id", String.valueOf(mVipId));
		VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/user/vip/buyStepOne", params, new VolleyUtils.OnResponseListener() {

			@Override
			public void onSuccess(String response) {
				try {
					ItemResponseBase baseResponse = ItemResponseBase.parserBaseResponse(response);
					// Code 0 marks success; any other code shows the server's message and leaves
					// mItem unchanged.
					if (baseResponse.cn == 0) {
						mItem = ItemVipBuy.parserItem(baseResponse.data);
						refreshView();
					} else {
						ToastUtils.show(baseResponse.message);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					ToastUtils.show(R.string.toast_network_error);
				} finally {
					// finally closes the dialog on success, on a server error code and on a parse
					// failure alike.
					dialogWait.dismiss();
				}
			}

			@Override
			public void onError(VolleyError error) {
				dialogWait.dismiss();
				ToastUtils.show(R.string.toast_network_error);
			}
		});
	}

	/**
	 * Formats the price with at most two decimals and no trailing zeros, so 99.0 becomes "99" and
	 * 128.50 becomes "128.5". The result is inserted into the price string resource.
	 */
	@SuppressLint("InflateParams")
	private void refreshView() {
		// 金额
		tvPrice.setText(getString(R.string.txt_vip_buy_price, new DecimalFormat("#.##").format(mItem.price)));
	}

	@Override
	public void onClick(View v) {
		if (v == layBack) {
			finish();
		} else if (v == layAgreement) {
			if (mItem != null && !TextUtils.isEmpty(mItem.agreementUrl)) {
				ActivityBrowser.redirectToActivity(mActivity, mItem.agreementUrl, null);
			}
		} else if (v == tvConfirm) {
			// 数据未加载成功时不跳转
			if (mItem == null) {
				return;
			}
			// The whole parsed item is passed on, not just its id, so the pay screen needs no
			// fetch of its own. finish() removes this screen, so leaving the pay screen does not
			// return here.
			ActivityVipBuyPay.redirectToActivity(mActivity, mItem);
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		// Stops the activity's own request queue so it does not keep dispatching after the screen
		// is gone.
		if (mQueue != null) {
			mQueue.stop();
		}
		super.onDestroy();
	}

}
