/*
 * Runs one phone-number screen that either registers an account or resets a password, chosen by
 * the PageType extra. The get-code button checks the number and posts a signed code request. If
 * the server accepts it, a pool thread counts down and sends one message per second to a
 * main-thread Handler, which updates the button. The confirm button posts the phone, code and
 * hashed password behind a cancellable progress dialog. On success it saves the returned user and
 * opens the home page two seconds later. The isShowTime flag is shared by the countdown thread and
 * the UI: it blocks repeated code requests and lets a back press stop the countdown.
 */
package com.drasavia.yunlehui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.drasavia.yunlehui.ActivitiesContainer;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.entity.ItemUser;
import com.drasavia.yunlehui.tools.DialogUtils;
import com.drasavia.yunlehui.tools.SPUtils;
import com.drasavia.yunlehui.tools.ThreadManager;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.tools.location.LocationUtils;
import com.drasavia.yunlehui.utils.ScreenUtils;
import com.drasavia.yunlehui.utils.StringUtils;
import com.drasavia.yunlehui.utils.ToastUtils;
import com.drasavia.yunlehui.view.BackPressEditText;

import java.util.HashMap;

import org.json.JSONException;

public class ActivityEntryRegister extends BaseActivity implements View.OnClickListener, View.OnFocusChangeListener, BackPressEditText.IBackPressListener, DialogInterface.OnDismissListener {

    /**
     * Only the register request carries this tag, so onDismiss cancels it and leaves the untagged
     * code request alone.
     */
    public static String VOLLEY_TAG_REGISTER = "tag_register";
    private BackPressEditText etPhone;
    private BackPressEditText etCode;
    private BackPressEditText etPassword;
    private TextView tvConfirm;
    private TextView tvHint;
    private ImageView ivTop;

    private View layPassword;
    private View layCode;
    private View layGetCode;
    private TextView tvCodeState;
    private View layToLogin;
    private View layProtocol;
    private View layPhone;
    /**
     * clearFocus hands focus to this view, so no input field is focused at start and the top image
     * stays visible until the user taps a field.
     */
    private View focusView;

    private RequestQueue mQueue;
    private Activity mActivity;
    private PageType mType;
    /**
     * True while the countdown runs; onClick ignores get-code taps while it is set, and clearing
     * it ends the countdown loop on its next check.
     */
    private boolean isShowTime;
    /**
     * True while the top image is at its laid-out position; onFocusChange collapses it once and
     * onBackPress restores it.
     */
    private boolean isShowTop;
    private Dialog dialogWait;

    /**
     * Captured at the first collapse and reused by onBackPress to animate the image back to where
     * it was.
     */
    private int topHeight;
    private int topMargin;

    private final int MSG_REFRESH_TIME = 0;
    private final int MSG_CHANGE_STATE = 1;
    private final int MSG_TURN_TO_HOMEPAGE = 2;

    private static final String INTENT_PAGE_TYPE = "intent_page_type";

    /**
     * The enum goes in as a Serializable extra and is read back in initVariable; the caller
     * receives the result through requestCode.
     */
    public static void redirectToActivity(Activity mActivity, PageType mType, int requestCode) {
        Intent intent = new Intent(mActivity, ActivityEntryRegister.class);
        intent.putExtra(INTENT_PAGE_TYPE, mType);
        mActivity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initVariable must run before initView, because initView reads mType to pick the button
        // label and protocol visibility.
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
        isShowTime = false;
        isShowTop = true;
        mQueue = Volley.newRequestQueue(mActivity);
        // Expects the extra written by redirectToActivity; mType then drives labels and the
        // changePwd parameter.
        mType = (PageType) getIntent().getExtras().get(INTENT_PAGE_TYPE);
    }

    private void initView() {
        setContentView(R.layout.activity_entry_register);
        tvHint = (TextView) findViewById(R.id.tv_register_hint);
        layGetCode = findViewById(R.id.lay_register_get_code);
        tvCodeState = (TextView) findViewById(R.id.tv_register_get_code);
        etPhone = (BackPressEditText) findViewById(R.id.et_register_phone);
        etCode = (BackPressEditText) findViewById(R.id.et_register_code);
        etPassword = (BackPressEditText) findViewById(R.id.et_register_password);
        layCode = findViewById(R.id.lay_register_code);
        layPassword = findViewById(R.id.lay_register_password);
        tvConfirm = (TextView) findViewById(R.id.tv_register_confirm);
        layToLogin = findViewById(R.id.tv_register_to_login);
        layProtocol = findViewById(R.id.tv_register_protocol);
        layPhone = findViewById(R.id.lay_register_phone);
        focusView = findViewById(R.id.view_register_focus);
        ivTop = (ImageView) findViewById(R.id.img_register_top);
        // Register shows the register label and the protocol link; findPassword uses the generic
        // confirm label and hides the link.
        if (mType == PageType.Register) {
            tvConfirm.setText(R.string.txt_register_confirm);
            layProtocol.setVisibility(View.VISIBLE);
        } else {
            tvConfirm.setText(R.string.btn_confirm);
            layProtocol.setVisibility(View.GONE);
        }
    }

    private void initListener() {
        layGetCode.setOnClickListener(this);
        tvConfirm.setOnClickListener(this);
        layToLogin.setOnClickListener(this);
        layProtocol.setOnClickListener(this);
        etPhone.setOnFocusChangeListener(this);
        etPassword.setOnFocusChangeListener(this);
        etCode.setOnFocusChangeListener(this);
        etPhone.setListener(this);
        etPassword.setListener(this);
        etCode.setListener(this);
        // Runs after the listeners are attached; moving focus to focusView does not trigger the
        // top-image collapse, since only the three fields are listened to.
        clearFocus();
    }

    private void bindData() {

    }

    // Counts down 60 seconds before another code can be requested
    private class GetCodeTime implements Runnable {

        /**
         * Sends 61 ticks, from 60 down to 0, one second apart. The reset message follows only if
         * the loop ran to the end with isShowTime still set. If a back press clears the flag, the
         * thread stops within a second and the button is left as it was.
         */
        @Override
        public void run() {
            isShowTime = true;
            int time = 60;
            while (time >= 0 && isShowTime) {
                Message msg = Message.obtain();
                msg.arg1 = time;
                msg.what = MSG_REFRESH_TIME;
                handler.sendMessage(msg);
                time--;
                SystemClock.sleep(1000);
            }
            if (isShowTime)
                handler.sendEmptyMessage(MSG_CHANGE_STATE);
        }
    }

    /**
     * Built on the main thread with the activity, so handleMessage runs there; the countdown
     * thread posts messages here instead of touching views.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REFRESH_TIME:
                    layGetCode.setBackgroundResource(R.drawable.shape_register_bt_gray);
                    // Appends the seconds to the get-again text; for arg1 = 45 the button shows
                    // that text followed by 45.
                    tvCodeState.setText(String.format("%s%d", getString(R.string.txt_get_again), msg.arg1));
                    break;
                case MSG_CHANGE_STATE:
                    layGetCode.setBackgroundResource(R.drawable.selector_login_bt_bg);
                    tvCodeState.setText(R.string.txt_get_code);
                    // Clearing the flag here re-enables get-code taps in onClick.
                    isShowTime = false;
                    break;
                case MSG_TURN_TO_HOMEPAGE:
                    ActivityHome.redirectToActivity(mActivity);
                    ActivitiesContainer.getInstance().finishAllActivitiesUntilHomePage(0);
                    break;
            }
            super.handleMessage(msg);
        }
    };


    /**
     * The signature is the MD5 of "1" + phone + "&time=" + time + changePwd + "&key=" + the
     * suffix. With phone 13800000000, time 1000 and changePwd 0, the input starts
     * "113800000000&time=10000&key=". The same time is also sent as a parameter, so the server can
     * rebuild the signature.
     */
    private void requestCode() {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("type", "1");
        params.put("phone", etPhone.getText().toString());
        long time = System.currentTimeMillis();
        params.put("time", time + "");
        int changePwd = mType == PageType.Register ? 0 : 1;//0注册，1忘记密码
        params.put("changePwd", String.valueOf(changePwd));
        String temp = "1" + etPhone.getText().toString() + "&time=" + time + changePwd + "&key=YOUR_SIGN_KEY";
        String key = StringUtils.md5(temp);
        params.put("key", key);
        // Both coordinates default to 0, and the coordinate parameter is sent only when at least
        // one is non-zero. The values are read before updateLocation is called, so this request
        // uses the stored ones.
        float longitude = SPUtils.getInstance().getFloat("location_longitude", 0);
        float latitude = SPUtils.getInstance().getFloat("location_latitude", 0);
        LocationUtils.getInstance().updateLocation();
        if (longitude != 0 || latitude != 0) {
            params.put("coordinate", longitude + "," + latitude);
        }
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/regsiter", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    ItemResponseBase item = ItemResponseBase.parserBaseResponse(response);
                    // A non-zero cn is treated as failure: the phone field is marked red and the
                    // server message is shown. Only cn == 0 starts the countdown.
                    if (item.cn != 0) {
                        layPhone.setBackgroundResource(R.drawable.shape_register_input_error);
                        tvHint.setText(item.message);
                    } else {
                        ThreadManager.getPoolProxy().execute(new GetCodeTime());
                        ToastUtils.show(item.message);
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
     * Runs no client-side checks before sending. The progress dialog is created once and reused;
     * its dismiss listener is this activity, so closing it cancels the tagged request. The
     * password is sent as the MD5 of its trimmed text.
     */
    private void requestRegister() {
        if (dialogWait == null)
            dialogWait = DialogUtils.createProgressDialog(mActivity, this);
        dialogWait.show();
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("type", "0");
        params.put("username", etPhone.getText().toString().trim());
        params.put("password", StringUtils.md5(etPassword.getText().toString().trim()));
        params.put("verfiyCode", etCode.getText().toString().trim());
        if (mType == PageType.Register)
            params.put("changePwd", "0");
        else
            params.put("changePwd", "1");
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/regsiter", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                // Dismissing first closes the dialog on both outcomes; this also calls onDismiss,
                // which cancels a request that has already delivered.
                dialogWait.dismiss();
                try {
                    ItemResponseBase item = ItemResponseBase.parserBaseResponse(response);
                    if (item.cn == 0) {
                        ToastUtils.show(item.message + "，2秒后转到首页");
                        // Saves the user from the same response, then delays navigation by 2000 ms
                        // so the toast stays visible.
                        parserData(response);
                        handler.sendEmptyMessageDelayed(MSG_TURN_TO_HOMEPAGE, 2000);
                    } else {
                        tvHint.setText(item.message);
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
        }, VOLLEY_TAG_REGISTER);
    }

    /**
     * Stores the user only when cn is 0. Any exception is only printed, and requestRegister
     * schedules the home-page jump regardless.
     */
    protected void parserData(String content) {
        try {
            ItemResponseBase target = ItemResponseBase.parserBaseResponse(content);
            if (target.cn == 0) {
                ItemUser item = ItemUser.parserUser(target.data);
                SPUtils.getInstance().saveCurrentUser(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Moving focus to the code field first also collapses the top image and clears the hint. The
     * phone must be 11 characters starting with '1': "13800000000" passes, while a ten-digit
     * number or one starting with '2' fails.
     */
    private void requestGetCode() {
        etCode.requestFocus();
        String phone = etPhone.getText().toString().trim();
        if (phone.length() == 11 && phone.startsWith("1")) {
            requestCode();
        } else {
            layPhone.setBackgroundResource(R.drawable.shape_register_input_error);
            tvHint.setText(R.string.txt_register_phone_error);
        }

    }

    /**
     * Only focus gains matter. The first gain saves the image's height and top margin and animates
     * it from that margin to minus its height. Every gain resets that field's border from the
     * error style and clears the hint.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            if (isShowTop) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) ivTop.getLayoutParams();
                topHeight = layoutParams.height;
                topMargin = layoutParams.topMargin;
                ScreenUtils.performAnimate(ivTop, topMargin, -topHeight);
                isShowTop = false;
            }
            switch (v.getId()) {
                case R.id.et_register_phone:
                    layPhone.setBackgroundResource(R.drawable.shape_login_input_border);
                    tvHint.setText("");
                    break;
                case R.id.et_register_code:
                    layCode.setBackgroundResource(R.drawable.shape_login_input_border);
                    tvHint.setText("");
                    break;
                case R.id.et_register_password:
                    layPassword.setBackgroundResource(R.drawable.shape_login_input_border);
                    tvHint.setText("");
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // While the countdown runs, get-code taps do nothing, so no second code request can be
        // sent.
        if (v == layGetCode) {
            if (!isShowTime)
                requestGetCode();
        } else if (v == tvConfirm) {
            requestRegister();
        } else if (v == layToLogin) {
            this.finish();
        } else if (v == layProtocol) {
            ActivityBrowser.redirectToActivity(mActivity, "http://www.app-site.example/m/yhxy", "");
        }
    }

    @Override
    public void onBackPressed() {
        // Clearing the flag makes the countdown thread exit on its next check without sending the
        // reset message.
        isShowTime = false;
        super.onBackPressed();
    }

    /**
     * Selects changePwd 0 (Register) or 1 (findPassword) in both requests, along with the button
     * label and protocol visibility.
     */
    public enum PageType {
        Register, findPassword
    }

    private void clearFocus() {
        etCode.clearFocus();
        etPassword.clearFocus();
        etPhone.clearFocus();
        focusView.requestFocus();
    }

    /**
     * Called by BackPressEditText; restores the image with the values saved at collapse, only if
     * it was collapsed.
     */
    @Override
    public void onBackPress() {
        if (!isShowTop) {
            ScreenUtils.performAnimate(ivTop, -topHeight, topMargin);
            isShowTop = true;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        dialogWait.dismiss();
        mQueue.cancelAll(VOLLEY_TAG_REGISTER);
    }
}
