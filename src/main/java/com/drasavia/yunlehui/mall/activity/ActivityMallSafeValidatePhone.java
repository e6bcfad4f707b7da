/*
 * Verifies the signed-in user with an SMS code before letting them set the payment password. The
 * get-code button posts a send request. On success it starts a once-per-second countdown that
 * keeps the button disabled and relabels it until the count reaches zero; every other outcome
 * re-enables the button right away. The confirm button posts the typed code, and when the server
 * accepts it, opens the password entry screen and closes this one. mTimer and
 * mRemainingGetCodeTime are shared between startGetValidCodeTimer and the timer task, which posts
 * each tick to the UI thread before reading or changing them.
 */
package com.drasavia.yunlehui.mall.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.activity.BaseActivity;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.tools.DialogUtils;
import com.drasavia.yunlehui.tools.SPUtils;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.utils.ToastUtils;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

public class ActivityMallSafeValidatePhone extends BaseActivity implements View.OnClickListener {
    private Activity mActivity;
    private RequestQueue mQueue;

    private View layBack;
    private TextView tvPhone;
    private EditText etCode;
    private TextView tvGetCode;
    private TextView tvCommit;

    /**
     * Null whenever no countdown is running; startGetValidCodeTimer creates one when it needs one.
     */
    private Timer mTimer;
    /**
     * Seconds left before another code can be requested; each tick shows this value and then
     * decrements it.
     */
    private int mRemainingGetCodeTime;

    private Dialog dialogWait;

    public static void redirectToActivity(Context context) {
        Intent intent = new Intent(context,ActivityMallSafeValidatePhone.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mall_safe_validate_phone);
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
    }

    private void initView() {
        layBack = findViewById(R.id.lay_title_back);
        tvPhone = (TextView) findViewById(R.id.tv_mall_safe_validate_phone_phone);
        etCode = (EditText) findViewById(R.id.et_mall_safe_validate_phone_code);
        tvGetCode = (TextView) findViewById(R.id.tv_mall_safe_validate_phone_get_code);
        tvCommit = (TextView) findViewById(R.id.tv_mall_safe_validate_phone_confirm);

        dialogWait = DialogUtils.createMallWaitProgressDialog(mActivity, null);
    }

    private void initListener() {
        layBack.setOnClickListener(this);
        tvGetCode.setOnClickListener(this);
        tvCommit.setOnClickListener(this);
    }

    private void bindData() {
        // The phone number comes from the stored current user and is shown with a note that it
        // cannot be changed here.
        tvPhone.setText(SPUtils.getInstance().getCurrentUser().phone + " " + getString(R.string.txt_mall_safe_validate_phone_cant_change));
    }

    private void getValidCode() {
        // Disabled before the request so repeated taps cannot send several code requests at once.
        tvGetCode.setEnabled(false);
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/recharge/member/sendVerificationCode", null, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String result) {
                try {
                    ItemResponseBase item = ItemResponseBase.parserBaseResponse(result);
                    if (item.cn == 0) {
                        // Returns early so the button stays disabled; the countdown re-enables it
                        // when it reaches zero.
                        startGetValidCodeTimer();
                        return;
                    } else {
                        ToastUtils.show(item.message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtils.show("发送验证码失败，请检查网络后重试");
                }
                tvGetCode.setEnabled(true);
            }

            @Override
            public void onError(VolleyError error) {
                ToastUtils.show("发送验证码失败，请检查网络后重试");
                tvGetCode.setEnabled(true);
            }
        });
    }


    private void commitDateToService() {
        // A blank or whitespace-only code is rejected locally without a request; a non-blank code
        // is sent as typed, without trimming.
        if (etCode.getText().toString().trim().length() <= 0) {
            ToastUtils.show("请输入验证码");
            return;
        }

        dialogWait.show();
        tvCommit.setEnabled(false);

        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("smscode", etCode.getText().toString());
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/recharge/member/validateVerificationCode", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String result) {
                tvCommit.setEnabled(true);
                dialogWait.dismiss();

                try {
                    ItemResponseBase item = ItemResponseBase.parserBaseResponse(result);
                    ToastUtils.show(item.message);
                    // On success the password screen is opened and this one is finished, so it is
                    // not left behind on the back stack.
                    if (item.cn == 0) {
                        ActivityMallSafePassword.redirectToActivity(mActivity);
                        finish();
                    } else {
                        ToastUtils.show(item.message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtils.show("数据提交失败，请检查网络后重试");
                }

            }

            @Override
            public void onError(VolleyError error) {
                dialogWait.dismiss();
                ToastUtils.show("数据提交失败，请检查网络后重试");
                tvCommit.setEnabled(true);
            }
        });
    }

    private void startGetValidCodeTimer() {
        // Sixty ticks one second apart: the first tick runs with no delay and shows 60, the next
        // shows 59, and so on down to 1. The tick after that finds 0 and ends the countdown, about
        // 60 seconds after the send succeeded.
        mRemainingGetCodeTime = 60;
        if (mTimer == null) {
            mTimer = new Timer();
        }
        mTimer.schedule(new TaskUpdateGetValidCodeTime(), 0, 1000);
    }

    class TaskUpdateGetValidCodeTime extends TimerTask {
        @Override
        public void run() {
            // A TimerTask runs on the Timer's own thread, so the counter and view updates are
            // moved onto the UI thread.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mRemainingGetCodeTime == 0) {
                        mTimer.cancel();
                        // a cancelled Timer cannot be reused
                        mTimer = null;
                        tvGetCode.setEnabled(true);
                        tvGetCode.setText("获取验证码");
                    } else {
                        // The post-decrement shows the current value and then lowers it; for
                        // example, it shows 1 and leaves 0 for the next tick to end on.
                        tvGetCode.setText(String.format("重试 %ss", mRemainingGetCodeTime--));
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        if (v == layBack) {
            finish();
        } else if (v == tvGetCode) {
            getValidCode();
        } else if (v == tvCommit) {
            commitDateToService();
        }
    }

}
