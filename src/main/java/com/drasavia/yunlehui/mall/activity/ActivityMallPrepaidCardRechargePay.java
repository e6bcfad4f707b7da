/*
 * Shows the amount of a recharge record passed in the Intent and lets the user pay it by WeChat or
 * Alipay through the Ping++ SDK. Choosing a channel posts recordId and channel to the
 * create-payment endpoint; on success the returned data, as a JSON string, goes to
 * Pingpp.createPayment, which reports back through onActivityResult. The result string is mapped
 * to a success or failure result screen, and this screen finishes. dialogWait stays up from the
 * request until the result arrives, and dismissing it cancels the tagged request. Both the title
 * back button and the back key open a quit confirmation.
 */
package com.drasavia.yunlehui.mall.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.activity.BaseActivity;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.mall.entity.ItemPrepaidCardRechargePay;
import com.drasavia.yunlehui.tools.DialogUtils;
import com.drasavia.yunlehui.tools.DialogUtils.OnDialogButtonClickListener;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.tools.VolleyUtils.OnResponseListener;
import com.drasavia.yunlehui.utils.ToastUtils;
import com.pingplusplus.android.Pingpp;

import java.text.DecimalFormat;
import java.util.HashMap;

import org.json.JSONException;

public class ActivityMallPrepaidCardRechargePay extends BaseActivity implements
		OnClickListener, OnDismissListener {

	private Activity mActivity;
	private Dialog dialogWait;
	private Dialog dialogQuit;
	private RequestQueue mQueue;
	/**
	 * Tag shared by the create-payment request and the cancel call in onDismiss.
	 */
	private final String VOLLEY_TAG_GET_PAY_DATA = "volley_tag_get_pay_data";

	private View layBack;
	private TextView tvOrderPrice;
	private View layWechat;
	private View layAlipay;

	private static String INTENT_ITEM = "intent_item";
	private ItemPrepaidCardRechargePay mItem;

	public static void redirectToActivity(Context context,
			ItemPrepaidCardRechargePay item) {
		Intent intent = new Intent(context,
				ActivityMallPrepaidCardRechargePay.class);
		intent.putExtra(INTENT_ITEM, item);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The wait dialog is closed on any result, which also runs onDismiss and cancels the
		// tagged request.
		dialogWait.dismiss();
		// Only RESULT_OK with Ping++'s request code is handled; any other result just closes the
		// dialog and leaves the user on this screen.
		if (resultCode == Activity.RESULT_OK
				&& requestCode == Pingpp.REQUEST_CODE_PAYMENT) {

			String result = data.getExtras().getString("pay_result");
			if (result == null) {
				// 支付异常
				ActivityMallPrepaidCardRechargePayResult
						.redirectToActivityFail(mActivity, mItem);
				finish();
			} else {
				// Maps "success" to 0 (success screen) and "cancel", "fail" and "invalid" to 1–3
				// (fail screen); any other string stays -1, matches no case and leaves this screen
				// open.
				int resultType = -1;
				switch (result) {
				case "success":
					resultType = 0;
					break;
				case "cancel":
					resultType = 1;
					break;
				case "fail":
					resultType = 2;
					break;
				case "invalid":
					resultType = 3;
					break;
				default:
					break;
				}
				switch (resultType) {
				case 0:
					// 支付成功
					ActivityMallPrepaidCardRechargePayResult
							.redirectToActivitySuccess(mActivity, mItem);
					finish();
					break;
				case 1:
				case 2:
				case 3:
					// 支付取消、支付失败、无效
					ActivityMallPrepaidCardRechargePayResult
							.redirectToActivityFail(mActivity, mItem);
					finish();
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mall_prepaid_card_recharge_pay);

		initVariable();
		initView();
		initListener();
		bindData();
	}

	@Override
	protected void onDestroy() {
		if (mQueue != null) {
			mQueue.stop();
		}
		super.onDestroy();
	}

	private void initVariable() {
		mActivity = this;
		mQueue = Volley.newRequestQueue(mActivity);
		// mItem must be read here, before bindData uses its amount and getDataFromService uses its
		// id.
		mItem = (ItemPrepaidCardRechargePay) getIntent().getSerializableExtra(
				INTENT_ITEM);
	}

	private void initView() {
		layBack = findViewById(R.id.lay_title_back);
		tvOrderPrice = (TextView) findViewById(R.id.tv_mall_pay_order_price);
		layWechat = findViewById(R.id.lay_mall_pay_wechat);
		layAlipay = findViewById(R.id.lay_mall_pay_alipay);
		// Passing this as the dismiss listener ties closing the wait dialog to cancelling the
		// request in onDismiss.
		dialogWait = DialogUtils.createMallWaitProgressDialog(mActivity, this);
		// Confirm finishes the screen; cancel does nothing more, so the user stays to pay.
		dialogQuit = DialogUtils.createConfirmDialogWithTitle(mActivity,
				"退出支付", "确认要放弃付款吗？", "继续支付", "确认离开",
				new OnDialogButtonClickListener() {
					@Override
					public void onConfirm() {
						finish();
					}

					@Override
					public void onCancel() {
					}
				});
	}

	private void initListener() {
		layBack.setOnClickListener(this);
		layWechat.setOnClickListener(this);
		layAlipay.setOnClickListener(this);
	}

	private void bindData() {
		// Shows the amount with a "￥" prefix and the "#.##" pattern, so 30.0 appears as "￥30".
		tvOrderPrice.setText(String.format("￥%s",
				new DecimalFormat("#.##").format(mItem.amount)));
	}

	@Override
	public void onClick(View v) {
		if (v == layBack) {
			dialogQuit.show();
		} else if (v == layWechat) {
			getDataFromService("wx");
		} else if (v == layAlipay) {
			getDataFromService("alipay");
		}
	}

	private void getDataFromService(String channel) {
		dialogWait.show();
		HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
		params.put("recordId", String.valueOf(mItem.id));
		params.put("channel", channel);
		VolleyUtils.post(mQueue, Constants.URL_ROOT
				+ "/app/recharge/pay/create", params,
				new OnResponseListener() {
					@Override
					public void onSuccess(String response) {
						try {
							ItemResponseBase base = ItemResponseBase
									.parserBaseResponse(response);
							// On success the wait dialog stays up and return skips the dismiss
							// below; it closes in onActivityResult when the SDK returns.
							if (base.cn == 0) {
								Pingpp.createPayment(mActivity,
										base.data.toString());
								return;
							} else {
								ToastUtils.show(base.message);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							ToastUtils.show(R.string.toast_mall_pay_get_data_fail);
						}
						// Reached after a non-zero code or a parse error.
						dialogWait.dismiss();
					}

					@Override
					public void onError(VolleyError error) {
						dialogWait.dismiss();
						ToastUtils.show(R.string.toast_mall_pay_get_data_fail);
					}
				}, VOLLEY_TAG_GET_PAY_DATA);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Cancelling by tag stops a pending create-payment request from reaching createPayment
		// after its wait dialog has closed.
		mQueue.cancelAll(VOLLEY_TAG_GET_PAY_DATA);
	}

	@Override
	public void onBackPressed() {
		// The back key toggles the quit dialog instead of finishing; only its confirm button
		// leaves the screen.
		if (!dialogQuit.isShowing()) {
			dialogQuit.show();
		} else {
			dialogQuit.dismiss();
		}
	}

}
