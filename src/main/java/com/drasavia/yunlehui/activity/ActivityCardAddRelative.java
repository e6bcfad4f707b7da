/*
 * Screen that links a relative to a membership card. The user enters a phone number, requests a
 * verification code, then submits the phone, relation and code together with the card id passed in
 * by redirectToActivity. A successful code request starts a timer whose ticks are passed through
 * mHandler to the main thread, where they count the code button down from 60 and keep it disabled
 * until the count ends. Confirming posts all fields and closes the screen when the response's cn
 * is 0. onDestroy cancels the running timer task and stops the request queue.
 */
package com.drasavia.yunlehui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.tools.DialogUtils;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.utils.ToastUtils;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

/**
 * 会员卡-添加亲友
 */
public class ActivityCardAddRelative extends BaseActivity implements View.OnClickListener
{
	/**
	 * Extra key written by redirectToActivity and read by initVariable; the card id falls back to
	 * 0 when the extra is absent.
	 */
	private static final String INTENT_CARD_ID = "intent_card_id";
	private Activity mActivity;
	private RequestQueue mQueue;
	private Dialog dialogWait;

	private View layBack;
	private EditText etPhone;
	private TextView tvGetValidate;
	private EditText etValidate;
	private EditText etRelation;
	private TextView tvConfirm;

	/**
	 * Created once and reused across countdowns; only the task is replaced each time.
	 */
	private Timer mTimer;
	/**
	 * Non-null only while a countdown runs; confirmToService relies on this to decide whether the
	 * code button may be enabled again.
	 */
	private TimerTask mTimerTask;
	/**
	 * Time of the last whole second reported by the task; it advances in steps of exactly 1000 ms.
	 */
	private long mLastTimerTimeMillis;
	private final int MSG_REFRESH_TIME = 773;
	/**
	 * Seconds left in the current countdown; set back to 60 when it reaches 0 so the next request
	 * starts fresh.
	 */
	private int mTimerCount = 60;

	private int mCardId;

	/**
	 * 跳转到当前界面
	 *
	 * @param activity
	 *            当前activity
	 */
	public static void redirectToActivity(Context activity, int cardId)
	{
		Intent intent = new Intent(activity, ActivityCardAddRelative.class);
		// FLAG_ACTIVITY_NEW_TASK lets callers pass a Context that is not an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(INTENT_CARD_ID, cardId);
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_card_add_relative);

		initVariable();
		initView();
		initListener();
		bindData();
	}

	@Override
	protected void onDestroy()
	{
		cancelTimer();
		if (mQueue != null)
		{
			mQueue.stop();
		}
		super.onDestroy();
	}

	/**
	 * 初始化变量
	 */
	private void initVariable()
	{
		mActivity = this;
		// Queue owned by this screen and stopped in onDestroy.
		mQueue = Volley.newRequestQueue(mActivity);
		mCardId = getIntent().getIntExtra(INTENT_CARD_ID, 0);
	}

	/**
	 * 初始化视图
	 */
	private void initView()
	{
		layBack = findViewById(R.id.lay_title_back);
		etPhone = (EditText) findViewById(R.id.et_card_add_relative_phone);
		tvGetValidate = (TextView) findViewById(R.id.tv_card_add_relative_get_validate);
		etValidate = (EditText) findViewById(R.id.et_card_add_relative_validate);
		etRelation = (EditText) findViewById(R.id.et_card_add_relative_relation);
		tvConfirm = (TextView) findViewById(R.id.tv_card_add_relative_confirm);
		dialogWait = DialogUtils.createProgressDialog(mActivity, null);
	}

	/**
	 * 初始化多监听事件
	 */
	private void initListener()
	{
		layBack.setOnClickListener(this);
		tvGetValidate.setOnClickListener(this);
		tvConfirm.setOnClickListener(this);
	}

	/**
	 * 绑定数据
	 */
	private void bindData()
	{
	}

	/**
	 * 获取验证码
	 */
	private void getValidateCodeFromService()
	{
		String phone = etPhone.getText().toString();
		// Only length and the first character are checked: "13800000000" passes, while a
		// 10-character value or one starting with "2" shows the toast.
		if (phone.length() != 11 || !phone.startsWith("1"))
		{
			ToastUtils.show(R.string.toast_card_add_relative_phone_empty);
			return;
		}

		dialogWait.show();
		// Disabled before the request so repeated taps cannot send another one; every failure path
		// enables it again, while success leaves it disabled for the countdown.
		tvGetValidate.setEnabled(false);
		HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
		params.put("phone", etPhone.getText().toString());
		VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/member-card/send-verfiy-code",
				params, new VolleyUtils.OnResponseListener()
				{

					@Override
					public void onSuccess(String response)
					{
						try
						{
							dialogWait.dismiss();
							ItemResponseBase item = ItemResponseBase
									.parserBaseResponse(response);
							// cn 0 means the server accepted the request; any other value shows
							// the server's message and lets the user try again.
							if (item.cn == 0)
							{
								startTimer();
							} else
							{
								tvGetValidate.setEnabled(true);
								ToastUtils.show(item.message);
							}
						} catch (JSONException e)
						{
							// A response that cannot be parsed is handled like a network error.
							e.printStackTrace();
							tvGetValidate.setEnabled(true);
							ToastUtils.show(R.string.toast_network_error);
						}
					}

					@Override
					public void onError(VolleyError error)
					{
						error.printStackTrace();
						dialogWait.dismiss();
						tvGetValidate.setEnabled(true);
						ToastUtils.show(R.string.toast_network_error);
					}
				});
	}

	/**
	 * 开启计时任务
	 */
	private void startTimer()
	{
		// Baseline for the per-second check in run.
		mLastTimerTimeMillis = System.currentTimeMillis();
		if (mTimer == null)
		{
			mTimer = new Timer();
		}

		mTimerTask = new TimerTask()
		{

			@Override
			public void run()
			{
				// The task runs every 100 ms but emits at most one message per elapsed second.
				// Advancing the baseline by 1000 rather than resetting it keeps drift from
				// building up: with a baseline of 0, a check at 1100 ms emits and moves the
				// baseline to 1000, so the next emit comes after 2000 ms.
				if ((System.currentTimeMillis() - mLastTimerTimeMillis) > 1000)
				{
					mLastTimerTimeMillis += 1000;
					// run executes on the Timer thread, so the view update is posted to the
					// main-thread handler.
					mHandler.sendEmptyMessage(MSG_REFRESH_TIME);
				}
			}
		};
		// First check immediately, then every 100 ms.
		mTimer.scheduleAtFixedRate(mTimerTask, 0, 100);
	}

	/**
	 * 服务端确认
	 */
	private void confirmToService()
	{
		String phone = etPhone.getText().toString();
		// Same phone rule as the code request. Relation and then code must also be non-empty, and
		// the first failing check shows its toast and returns.
		if (phone.length() != 11 || !phone.startsWith("1"))
		{
			ToastUtils.show(R.string.toast_card_add_relative_phone_empty);
			return;
		} else if (TextUtils.isEmpty(etRelation.getText()))
		{
			ToastUtils.show(R.string.toast_card_add_relative_relation_empty);
			return;
		} else if (TextUtils.isEmpty(etValidate.getText()))
		{
			ToastUtils.show(R.string.toast_card_add_relative_validate_error);
			return;
		}

		dialogWait.show();
		tvConfirm.setEnabled(false);
		HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
		params.put("phone", etPhone.getText().toString());
		params.put("relation", etRelation.getText().toString());
		params.put("verfiyCode", etValidate.getText().toString());
		// 0 when the screen was started without a card id.
		params.put("cardId", String.valueOf(mCardId));
		VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/member-card/add-family-data", params,
				new VolleyUtils.OnResponseListener()
				{

					@Override
					public void onSuccess(String response)
					{
						try
						{
							dialogWait.dismiss();
							ItemResponseBase item = ItemResponseBase
									.parserBaseResponse(response);
							if (item.cn == 0)
							{
								finish();
							} else
							{
								tvConfirm.setEnabled(true);
								// The code button is enabled only if no countdown is running, so a
								// failed confirm does not cut a countdown short.
								tvGetValidate.setEnabled(mTimerTask == null);
							}
							// The server's message is shown on success too, after finish has been
							// requested.
							ToastUtils.show(item.message);
						} catch (JSONException e)
						{
							e.printStackTrace();
							tvConfirm.setEnabled(true);
							ToastUtils.show(R.string.toast_network_error);
						}
					}

					@Override
					public void onError(VolleyError error)
					{
						error.printStackTrace();
						dialogWait.dismiss();
						tvConfirm.setEnabled(true);
						ToastUtils.show(R.string.toast_network_error);
					}
				});
	}

	/**
	 * 取消定时器
	 */
	private void cancelTimer()
	{
		if (mTimerTask != null)
		{
			mTimerTask.cancel();
			// Clearing the field marks "no countdown" for confirmToService.
			mTimerTask = null;
		}
	}

	/**
	 * Created on the main thread during field initialisation, so handleMessage runs there.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler()
	{

		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case MSG_REFRESH_TIME:
				// Each message stands for one second: starting at 60, the first tick shows "59".
				// At 0 the task is cancelled, the button gets its label back and is enabled.
				mTimerCount--;
				if (mTimerCount <= 0)
				{
					cancelTimer();
					tvGetValidate.setEnabled(true);
					tvGetValidate.setText(R.string.txt_card_add_relative_validate);
					mTimerCount = 60;
				} else
				{
					tvGetValidate.setText(String.valueOf(Math.max(mTimerCount, 0)));
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void onClick(View v)
	{
		// Compared by identity against the three views registered in initListener.
		if (v == layBack)
		{
			finish();
		} else if (v == tvGetValidate)
		{
			getValidateCodeFromService();
		} else if (v == tvConfirm)
		{
			confirmToService();
		}
	}
}
