/*
 * Takes a VIP package passed as a serializable extra, shows its price and lets the user pick one
 * of two payment channels. A channel click shows the wait dialog and posts the channel and vipId
 * to buyStepTwo. The data from a code-0 response goes to Pingpp.createPayment, and the result
 * returns in onActivityResult, which closes the dialog and opens the success or failure result
 * screen. onDismiss cancels any pending request carrying VOLLEY_TAG_GET_PAY_DATA. Both back paths
 * go through a confirm dialog before the screen closes.
 */
package com.drasavia.yunlehui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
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
import com.pingplusplus.android.Pingpp;

import java.text.DecimalFormat;
import java.util.HashMap;

import org.json.JSONException;

public class ActivityVipBuyPay extends BaseActivity implements View.OnClickListener, DialogInterface.OnDismissListener {
	private static String INTENT_ITEM = "intent_item";

	private Activity mActivity;
	private RequestQueue mQueue;

	private ItemVipBuy mItem;

	private View layBack;
	private TextView tvPrice;
	private View layWechat;
	private View layAlipay;
	private Dialog dialogWait;
	private Dialog dialogQuit;

	/**
	 * Attached to the payment request so that onDismiss cancels only that request.
	 */
	private final String VOLLEY_TAG_GET_PAY_DATA = "volley_tag_get_pay_data";

	public static void redirectToActivity(Context context, ItemVipBuy item) {
		Intent intent = new Intent(context, ActivityVipBuyPay.class);
		// The item travels as a Serializable extra and is read back with getSerializableExtra in
		// initVariable.
		intent.putExtra(INTENT_ITEM, item);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vip_buy_pay);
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

		mItem = (ItemVipBuy) getIntent().getSerializableExtra(INTENT_ITEM);
	}

	private void initView() {
		layBack = findViewById(R.id.lay_title_back);
		tvPrice = (TextView) findViewById(R.id.tv_vip_buy_pay_price);
		layWechat = findViewById(R.id.lay_vip_buy_pay_wechat);
		layAlipay = findViewById(R.id.lay_vip_buy_pay_alipay);
		dialogWait = DialogUtils.createMallWaitProgressDialog(mActivity, this);

		// Confirm finishes the activity. onCancel does nothing, so the user stays on the pay
		// screen.
		dialogQuit = DialogUtils.createConfirmDialogWithTitle(mActivity, "退出支付", "确认要放弃付款吗？", "继续支付", "确认离开", new DialogUtils.OnDialogButtonClickListener() {
			@Override
			public void onConfirm() {
				finish();
			}

			@Override
			public void onCancel() {}
		});
	}

	private void initListener() {
		layBack.setOnClickListener(this);
		layWechat.setOnClickListener(this);
		layAlipay.setOnClickListener(this);
	}

	private void bindData() {
		// Uses the same at-most-two-decimals format with a yuan sign in front, so a price of
		// 128.50 shows as "￥128.5".
		tvPrice.setText(String.format("￥%s", new DecimalFormat("#.##").format(mItem.price)));
	}

	private void getDataFromService(String channel) {
		dialogWait.show();

		HashMap<String, String> httpParams = VolleyUtils.getBaseHttpParams();
		httpParams.put("channel", channel);
		httpParams.put("id", String.valueOf(mItem.vipId));

		VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/user/vip/buyStepTwo", httpParams, new VolleyUtils.OnResponseListener() {
			@Override
			public void onSuccess(String response) {
				try {
					ItemResponseBase baseResponse = ItemResponseBase.parserBaseResponse(response);
					// On code 0 the wait dialog stays open while payment runs; onActivityResult
					// closes it. The return skips the dismiss below.
					if (baseResponse.cn == 0) {
						Pingpp.createPayment(mActivity, baseResponse.data.toString());
						return;
					}
					ToastUtils.show(baseResponse.message);
				} catch (JSONException e) {
					e.printStackTrace();
					ToastUtils.show(R.string.toast_mall_pay_get_data_fail);
				}
				// Reached on a non-zero code or a parse failure; both paths have already shown a
				// toast.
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
	public void onClick(View v) {
		if (v == layBack) {
			dialogQuit.show();
		} else if (v == layWechat) {
			// The channel string is sent to the server unchanged, as the "channel" parameter.
			getDataFromService("wx");
		} else if (v == layAlipay) {
			getDataFromService("alipay");
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		mQueue.cancelAll(VOLLEY_TAG_GET_PAY_DATA);
	}

	@Override
	public void onBackPressed() {
		// Back toggles the quit dialog instead of leaving, so the screen only closes through its
		// confirm button.
		if (!dialogQuit.isShowing()) {
			dialogQuit.show();
		} else {
			dialogQuit.dismiss();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 关闭"请求中"Dialog
		dialogWait.dismiss();
		// 支付页面返回处理
		if (resultCode == Activity.RESULT_OK && requestCode == Pingpp.REQUEST_CODE_PAYMENT) {
			// Only an OK result for the payment request code is handled; the "pay_result" extra
			// carries the status string.
			String payStatus = data.getExtras().getString("pay_result");
			// A missing status shows an error toast and keeps the user on this screen.
			if (payStatus == null) {
				ToastUtils.show("支付数据错误，支付失败");
				return;
			}
			// "success" opens the success screen, and "cancel", "fail" and "invalid" all open the
			// failure screen; both paths finish this activity. Any other status leaves the user
			// here.
			switch (payStatus) {
			case "success":
				// 支付成功
				ActivityVipBuyPayResult.redirectToActivitySuccess(mActivity, mItem);
				finish();
				break;
			case "cancel":
			case "fail":
			case "invalid":
				// 其它状态
				ActivityVipBuyPayResult.redirectToActivityFail(mActivity, mItem);
				finish();
				break;
			default:
				break;
			}
		}
	}

}
