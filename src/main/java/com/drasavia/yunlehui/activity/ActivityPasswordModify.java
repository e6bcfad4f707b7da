/*
 * Lets the signed-in user set a new password using an SMS code sent to the phone number already
 * stored on the device. Tapping get-code checks the number, then sends a signed code request. On
 * success, a pool thread runs a 60-second countdown and posts one message per second to the
 * main-thread handler, and isShowTime blocks further code requests while it runs. Confirm sends
 * the md5 of the new password together with the code behind a progress dialog, and dismissing that
 * dialog cancels requests tagged VOLLEY_TAG. A successful change stores the returned user and
 * closes the screen.
 */
package com.drasavia.yunlehui.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.entity.ItemUser;
import com.drasavia.yunlehui.tools.DialogUtils;
import com.drasavia.yunlehui.tools.SPUtils;
import com.drasavia.yunlehui.tools.ThreadManager;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.utils.StringUtils;
import com.drasavia.yunlehui.utils.ToastUtils;
import com.drasavia.yunlehui.view.BackPressEditText;

import java.util.HashMap;

import org.json.JSONException;

public class ActivityPasswordModify extends BaseActivity implements
		View.OnClickListener, View.OnFocusChangeListener, DialogInterface.OnDismissListener {

	private View layBack;
	private View layGetCode;
	private View layPhone;
	private View layCode;
	private View layPassword;
	private TextView tvHint;
	private TextView tvGetCode;
	private TextView tvConfirm;
	private BackPressEditText etPhone;
	private BackPressEditText etCode;
	private BackPressEditText etPassword;
	/**
	 * Set by the countdown thread and read by the click handler, so it is true while a countdown
	 * is showing.
	 */
	private boolean isShowTime;
	private RequestQueue requestQueue;
	/**
	 * Only the password-change request carries this tag, so cancelling it on dialog dismissal
	 * leaves a code request running.
	 */
	public final String VOLLEY_TAG = "REGISTER";
	private Dialog dialogWait;

	private final int MSG_REFRESH_TIME = 0;
	private final int MSG_CHANGE_STATE = 1;

	public static void redirectToActivity(Context context) {
		Intent intent = new Intent(context, ActivityPasswordModify.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_password_modify);
		initVariable();
		initView();
		initListener();
		bindData();
	}

	@Override
	protected void onDestroy() {
		if (requestQueue != null) {
			requestQueue.stop();
		}
		super.onDestroy();
	}

	private void initVariable() {
		isShowTime = false;
		requestQueue = Volley.newRequestQueue(this);
	}

	private void initView() {
		layBack = findViewById(R.id.lay_title_back);

		tvHint = (TextView) findViewById(R.id.tv_password_modify_hint);
		layGetCode = findViewById(R.id.lay_password_modify_get_code);
		tvGetCode = (TextView) findViewById(R.id.tv_password_modify_get_code);
		layPhone = findViewById(R.id.lay_password_modify_phone);
		etPhone = (BackPressEditText) findViewById(R.id.et_password_modify_phone);
		layCode = findViewById(R.id.lay_password_modify_code);
		etCode = (BackPressEditText) findViewById(R.id.et_password_modify_code);
		layPassword = findViewById(R.id.lay_password_modify_password);
		etPassword = (BackPressEditText) findViewById(R.id.et_password_modify_password);
		tvConfirm = (TextView) findViewById(R.id.tv_password_modify_confirm);
	}

	private void initListener() {
		layBack.setOnClickListener(this);
		layGetCode.setOnClickListener(this);
		tvConfirm.setOnClickListener(this);
		etPhone.setOnFocusChangeListener(this);
		etPassword.setOnFocusChangeListener(this);
		etCode.setOnFocusChangeListener(this);
		// No field starts focused, so the first tap on a field fires onFocusChange and resets its
		// border.
		clearFocus();
	}

	private void bindData() {
		etPhone.setText(SPUtils.getInstance().getString("user_phone", ""));
		// The phone field is locked, so the code always goes to the stored number.
		etPhone.setEnabled(false);
	}

	private void requestModify() {
		// The dialog is built once and reused, with this activity as its dismiss listener.
		if (dialogWait == null) {
			dialogWait = DialogUtils.createProgressDialog(this, this);
			dialogWait.setCanceledOnTouchOutside(false);
		}
		dialogWait.show();
		HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
		params.put("type", "0");
		params.put("username", etPhone.getText().toString().trim());
		// The password is trimmed, then sent only as its md5 hash.
		params.put("password", StringUtils.md5(etPassword.getText().toString()
				.trim()));
		params.put("verfiyCode", etCode.getText().toString().trim());
		params.put("changePwd", "1");
		VolleyUtils.post(requestQueue, Constants.URL_ROOT + "/app/regsiter",
				params, new VolleyUtils.OnResponseListener() {

					@Override
					public void onSuccess(String json) {
						dialogWait.dismiss();
						try {
							ItemResponseBase itemResponseBase = ItemResponseBase
									.parserBaseResponse(json);
							if (itemResponseBase.cn == 0) {
								ToastUtils.show(itemResponseBase.message);
								// A success response is parsed a second time in parserData to read
								// the user data.
								parserData(json);
								finish();
							} else {
								// The server's message appears in the hint, and the code field is
								// marked as wrong until it regains focus.
								tvHint.setText(itemResponseBase.message);
								layCode.setBackgroundResource(R.drawable.shape_register_input_error);
							}
						} catch (JSONException e) {
							ToastUtils.show(R.string.toast_network_error);
						}
					}

					@Override
					public void onError(VolleyError error) {
						dialogWait.dismiss();
						ToastUtils.show(R.string.toast_network_error);
					}
				}, VOLLEY_TAG);
	}

	/**
	 * Every exception is caught here, so a bad user payload never stops the caller from finishing.
	 */
	protected void parserData(String json) {
		try {
			ItemResponseBase itemResponseBase = ItemResponseBase
					.parserBaseResponse(json);
			if (itemResponseBase.cn == 0) {
				ItemUser itemUser = ItemUser.parserUser(itemResponseBase.data);
				SPUtils.getInstance().saveCurrentUser(itemUser);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void requestCode() {
		HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
		params.put("type", "1");
		params.put("phone", etPhone.getText().toString());
		long currentTime = System.currentTimeMillis();
		params.put("time", currentTime + "");
		params.put("changePwd", "1");
		// Request signature: md5 over phone, timestamp and the shared key
		String key = StringUtils.md5("1" + etPhone.getText().toString()
				+ "&time=" + currentTime + "1&key="
				+ "YOUR_VERIFY_CODE_KEY");
		// The signature uses the same currentTime value sent as "time", so the two parameters
		// match.
		params.put("key", key);
		VolleyUtils.post(requestQueue, Constants.URL_ROOT + "/app/regsiter",
				params, new VolleyUtils.OnResponseListener() {

					@Override
					public void onSuccess(String json) {
						try {
							ItemResponseBase itemResponseBase = ItemResponseBase
									.parserBaseResponse(json);
							if (itemResponseBase.cn == 0) {
								// The countdown sleeps between ticks, so it runs on a pool thread
								// rather than the main thread.
								ThreadManager.getPoolProxy().execute(
										new GetCodeTime());
								ToastUtils.show(itemResponseBase.message);
							} else {
								layPhone.setBackgroundResource(R.drawable.shape_register_input_error);
								tvHint.setText(itemResponseBase.message);
							}
						} catch (JSONException e) {
							ToastUtils.show(R.string.toast_network_error);
						}
					}

					@Override
					public void onError(VolleyError error) {
						ToastUtils.show(R.string.toast_network_error);
					}
				});
	}

	/**
	 * Sends 61 ticks, counting down from 60 to 0 one second apart. If it is still active at the
	 * end, it restores the button and clears isShowTime so get-code can be tapped again.
	 */
	private class GetCodeTime implements Runnable {
		@Override
		public void run() {
			isShowTime = true;
			int timeCount = 60;
			while (timeCount >= 0 && isShowTime) {
				Message message = Message.obtain();
				message.arg1 = timeCount;
				message.what = MSG_REFRESH_TIME;
				// The handler was created on the main thread, so these messages change views there
				// even though they come from the pool thread.
				handler.sendMessage(message);
				timeCount--;
				SystemClock.sleep(1000);
			}
			if (isShowTime) {
				handler.sendEmptyMessage(MSG_CHANGE_STATE);
				isShowTime = false;
			}
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_REFRESH_TIME:
				layGetCode
						.setBackgroundResource(R.drawable.shape_register_bt_gray);
				// The label is the get-again text followed directly by the seconds left, for
				// example the text followed by 42.
				tvGetCode.setText(String.format("%s%d",
						getString(R.string.txt_get_again), msg.arg1));
				break;
			case MSG_CHANGE_STATE:
				layGetCode
						.setBackgroundResource(R.drawable.selector_login_bt_bg);
				tvGetCode.setText(R.string.txt_get_code);
				break;
			}
			super.handleMessage(msg);
		};
	};

	private void requestGetCode() {
		// Focus moves first, so the hint cleared by onFocusChange for the code field does not
		// erase the error set just below.
		etCode.requestFocus();
		String phone = etPhone.getText().toString().trim();
		// Accepts exactly 11 characters beginning with "1", so a 10-character number or one
		// starting with "2" is rejected without a request.
		if (phone.length() != 11 || !phone.startsWith("1")) {
			layPhone.setBackgroundResource(R.drawable.shape_register_input_error);
			tvHint.setText(R.string.txt_register_phone_error);
		} else {
			requestCode();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.lay_title_back:
			finish();
			break;
		case R.id.lay_password_modify_get_code:
			// Taps are ignored while a countdown runs, which stops repeated code requests.
			if (!isShowTime) {
				requestGetCode();
			}
			break;
		case R.id.tv_password_modify_confirm:
			requestModify();
			break;
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Gaining focus undoes any error marking on that field's border and clears the hint.
		if (hasFocus) {
			switch (v.getId()) {
			case R.id.et_password_modify_phone:
				layPhone.setBackgroundResource(R.drawable.shape_login_input_border);
				tvHint.setText("");
				break;
			case R.id.et_password_modify_code:
				layCode.setBackgroundResource(R.drawable.shape_login_input_border);
				tvHint.setText("");
				break;
			case R.id.et_password_modify_password:
				layPassword.setBackgroundResource(R.drawable.shape_login_input_border);
				tvHint.setText("");
				break;
			}
		}
	}

	private void clearFocus() {
		etCode.clearFocus();
		etPassword.clearFocus();
		etPhone.clearFocus();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		dialogWait.dismiss();
		// Dismissal also happens after a finished request, and then this cancel has nothing left
		// to stop.
		requestQueue.cancelAll(VOLLEY_TAG);
	}

}
