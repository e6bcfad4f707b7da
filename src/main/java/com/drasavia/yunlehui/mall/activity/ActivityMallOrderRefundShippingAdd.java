/*
 * Records the return shipment for one refunded order: a tracking number and a courier id, sent to
 * the refund shipping endpoint. The number can be typed or filled in from the scan screen's
 * result. The courier id and name come from the chooser screen's result. Both screens' results
 * come back through onActivityResult, told apart by their request codes. Commit checks both
 * values, shows a wait dialog, posts, dismisses the dialog on either callback and closes the
 * screen only when the reply code is 0.
 */
package com.drasavia.yunlehui.mall.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.activity.ActivityExpressScan;
import com.drasavia.yunlehui.activity.BaseActivity;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.tools.DialogUtils;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.utils.ToastUtils;

import java.util.HashMap;

import org.json.JSONException;

public class ActivityMallOrderRefundShippingAdd extends BaseActivity implements View.OnClickListener {
	
	private static final String INTENT_ORDER_ID = "intent_order_id";
	/**
	 * Request codes that tell onActivityResult which child screen answered.
	 */
	private static final int REQUEST_CODE_CHOOSE_COMPANY = 1001;
	private static final int REQUEST_CODE_SCAN_SHIPPING_NUMBER = 1002;

	private Activity mActivity;
	private View layBack;
	private EditText etNumber;
	private View ivNumberScan;
	private View layCompany;
	private TextView tvCompany;
	private View layCommit;
	private RequestQueue mQueue;
	private Dialog dialogWait;
	/**
	 * Null until the chooser returns a result; onClick blocks submitting while it is empty.
	 */
	private String mCompanyId;
	private int mOrderId;

	public static void redirectToActivity(Context context, int orderId) {
		Intent intent = new Intent(context, ActivityMallOrderRefundShippingAdd.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(INTENT_ORDER_ID, orderId);
		context.startActivity(intent);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Canceled results are ignored, so earlier entries are kept.
		if(resultCode == Activity.RESULT_OK){
			if(requestCode == REQUEST_CODE_CHOOSE_COMPANY){
				mCompanyId = data.getStringExtra("intent_company_id");
				tvCompany.setText(data.getStringExtra("intent_company_name"));
			}else if(requestCode == REQUEST_CODE_SCAN_SHIPPING_NUMBER){
				// A scanned number replaces anything already typed.
				etNumber.setText(data.getStringExtra("intent_result"));
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mall_order_refund_shipping_add);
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
		// A launch without the extra gives order id 0.
		mOrderId = getIntent().getIntExtra(INTENT_ORDER_ID, 0);
	}

	private void initView() {
		layBack = findViewById(R.id.lay_title_back);
		etNumber = (EditText) findViewById(R.id.et_mall_order_refund_shipping_add_number);
		ivNumberScan = findViewById(R.id.iv_mall_order_refund_shipping_add_number_scan);
		layCompany = findViewById(R.id.lay_mall_order_refund_shipping_add_company);
		tvCompany = (TextView) findViewById(R.id.tv_mall_order_refund_shipping_add_company);
		layCommit = findViewById(R.id.tv_mall_order_refund_shipping_add_commit);
		// Created once and reused for every submit.
		dialogWait = DialogUtils.createProgressDialog(mActivity, null);
	}

	private void initListener() {
		layBack.setOnClickListener(this);
		ivNumberScan.setOnClickListener(this);
		layCompany.setOnClickListener(this);
		layCommit.setOnClickListener(this);
	}
	
	private void bindData() {
	}
	
	private void saveShippingInfo() {
		// Shown before the request and dismissed in both callbacks, so each path ends with the
		// dialog closed.
		dialogWait.show();
		HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
		params.put("orderId", String.valueOf(mOrderId));
		// Sent exactly as typed; onClick has only checked that it is not empty.
		params.put("shippingNum", etNumber.getText().toString());
		params.put("shippingCom", mCompanyId);
		VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/shop/refund/addShipOrder", params, new VolleyUtils.OnResponseListener() {
			
			@Override
			public void onSuccess(String response) {
				dialogWait.dismiss();
				try {
					ItemResponseBase itemResponseBase = ItemResponseBase.parserBaseResponse(response);
					// A nonzero code or a JSON error keeps the screen open with no message, and
					// the entered values stay for another try.
					if(itemResponseBase.cn == 0){
						finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onError(VolleyError error) {
				// Only the dialog is closed; the form stays filled so the user can submit again.
				dialogWait.dismiss();
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		if (v == layBack) {
			finish();
		} else if (v == ivNumberScan) {
			// Opened for result; the scanned text arrives in onActivityResult under
			// REQUEST_CODE_SCAN_SHIPPING_NUMBER.
			ActivityExpressScan.redirectToActivityForResult(mActivity, REQUEST_CODE_SCAN_SHIPPING_NUMBER);
		} else if (v == layCompany) {
			ActivityMallChooseShippingCompany.redirectToActivityForResult(mActivity, REQUEST_CODE_CHOOSE_COMPANY);
		} else if (v == layCommit) {
			// The number is checked before the courier, so one tap shows at most one toast.
			if (TextUtils.isEmpty(etNumber.getText().toString())) {
				ToastUtils.show(R.string.toast_mall_order_refund_shipping_add_empty_number);
			} else if (TextUtils.isEmpty(mCompanyId)) {
				ToastUtils.show(R.string.toast_mall_order_refund_shipping_add_empty_company);
			} else {
				saveShippingInfo();
			}
		}
	}

}
