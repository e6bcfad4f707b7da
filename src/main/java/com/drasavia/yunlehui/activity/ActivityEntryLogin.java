/*
 * Login screen that checks the phone and password fields, posts an MD5-hashed password to the
 * server's login endpoint and, on success, saves the returned user and session and opens the home
 * screen. onCreate runs initVariable, initView, initListener and bindData in that order, because
 * initView reads the server flag set in initVariable. A header image slides out of view when
 * either field gains focus, and slides back on back press or on submit. Tapping that header
 * repeatedly in debug mode toggles between the development and production servers. Dismissing the
 * progress dialog cancels the tagged login request.
 */
package com.drasavia.yunlehui.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.tools.parser.JsonParserBase;
import com.drasavia.yunlehui.utils.ScreenUtils;
import com.drasavia.yunlehui.utils.StringUtils;
import com.drasavia.yunlehui.utils.ToastUtils;
import com.drasavia.yunlehui.view.BackPressEditText;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance listens for clicks, focus changes, back presses inside the edit texts, and
 * dismissal of its own progress dialog.
 */
public class ActivityEntryLogin extends BaseActivity implements View.OnClickListener, View.OnFocusChangeListener, BackPressEditText.IBackPressListener, DialogInterface.OnDismissListener {
    public static final String VOLLEY_TAG_LOGIN = "tag_login";
    public static final String INTENT_USER_PHONE = "intent_user_phone";
    /**
     * Request codes sent to the register and find-password screens; onActivityResult matches on
     * them to know a phone number may be returned.
     */
    private final int REQUEST_CODE_REGISTER = 1001;
    private final int REQUEST_CODE_FIND_PASSWORD = 1002;
    private TextView layLogin;
    private BackPressEditText etPassword;
    private BackPressEditText etPhone;
    private TextView tvHint;
    private TextView tvToRegister;
    private TextView tvToFindPassword;
    private RequestQueue mQueue;
    private Dialog dialogWait;
    /**
     * Plain view that takes focus so neither edit text starts focused, which would collapse the
     * header at launch.
     */
    private View focusView;
    private ImageView ivTop;
    /**
     * True while the header is shown; topHeight and topMargin are captured when it collapses and
     * are used to animate it back.
     */
    private boolean isShowTop;
    private int topHeight;
    private int topMargin;
    /**
     * Time of the last header tap, used to decide whether the next tap continues the current
     * streak.
     */
    private long mSwitchServiceClickLastTime;
    private int mSwitchServiceClickCount;
    /**
     * In-memory copy of the stored server flag; switchServiceAddress flips it and writes it back.
     */
    private boolean mNowIsDevServer;
    //--------------------------------------------------------------------------------------------
    public static void redirectToActivity(Context context) {
        Intent intent = new Intent(context, ActivityEntryLogin.class);
        // NEW_TASK lets this start from a non-activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
    //--------------------------------------------------------------------------------------------
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_REGISTER:
                case REQUEST_CODE_FIND_PASSWORD:
                    // Both screens return the phone number they used, so the user only needs to
                    // type the password.
                    etPhone.setText(data.getStringExtra(INTENT_USER_PHONE));
                    break;
            }
        }
    }
    //--------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initVariable();
        initView();
        initListener();
        bindData();
    }
    //--------------------------------------------------------------------------------------------
    @Override
    protected void onDestroy() {
        if (mQueue != null) {
            // Stops the queue's dispatch threads so no login callback runs after the activity is
            // gone.
            mQueue.stop();
        }
        super.onDestroy();
    }
    //--------------------------------------------------------------------------------------------
    private void initVariable() {
        mQueue = Volley.newRequestQueue(this);
        isShowTop = true;
        // Must be read before initView, which adds the "(DEV)" suffix to the button based on it.
        mNowIsDevServer = SPUtils.getInstance().getIsDevServer();
    }
    //--------------------------------------------------------------------------------------------
    private void initView() {
        setContentView(R.layout.activity_entry_login);
        tvHint = (TextView) findViewById(R.id.tv_login_hint);
        etPhone = (BackPressEditText) findViewById(R.id.et_login_phone);
        etPassword = (BackPressEditText) findViewById(R.id.et_login_password);
        layLogin = (TextView) findViewById(R.id.tv_login_commit);
        tvToRegister = (TextView) findViewById(R.id.tv_login_to_register);
        tvToFindPassword = (TextView) findViewById(R.id.tv_login_to_find_password);
        focusView = findViewById(R.id.view_login_focus);
        ivTop = (ImageView) findViewById(R.id.img_login_top);
        if (mNowIsDevServer) {
            layLogin.setText(getString(R.string.txt_login) + "(DEV)");
        } else layLogin.setText(R.string.txt_login);
    }
    //--------------------------------------------------------------------------------------------
    private void initListener() {
        ivTop.setOnClickListener(this);
        tvToRegister.setOnClickListener(this);
        layLogin.setOnClickListener(this);
        tvToFindPassword.setOnClickListener(this);
        etPassword.setOnFocusChangeListener(this);
        etPhone.setOnFocusChangeListener(this);
        etPassword.setListener(this);
        etPhone.setListener(this);
        // Done after the focus listeners are attached; focus moves to focusView, and the header
        // stays shown because hasFocus is false for the edit texts.
        clearFocus();
    }
    //--------------------------------------------------------------------------------------------
    private void bindData() {
        // When Constants.isTestIn() is true, login starts right away with fixed credentials, and
        // onClick ignores every tap.
        if (Constants.isTestIn()) {
            requestLogin();
        }
    }
    //--------------------------------------------------------------------------------------------
    private boolean checkInput() {
        boolean result = false;
        ScreenUtils.closeEdit(this);
        // Closes the keyboard and brings the header back before validating, so the hint text is
        // visible.
        if (!isShowTop) {
            ScreenUtils.performAnimate(ivTop, -topHeight, topMargin);
            isShowTop = true;
        }
        // The phone is checked first, so only one hint shows at a time; both values are trimmed,
        // so whitespace-only input counts as empty.
        if (TextUtils.isEmpty(etPhone.getText().toString().trim())) {
            tvHint.setText(R.string.txt_login_phone_empty);
        } else {
            if (TextUtils.isEmpty(etPassword.getText().toString().trim())) {
                tvHint.setText(R.string.txt_login_password_empty);
            } else result = true;
        }
        return result;
    }
    //--------------------------------------------------------------------------------------------
    private void requestLogin() {
        if (!Constants.isTestIn()) {
            // Created once and reused, with this activity as its dismiss listener, so closing the
            // dialog cancels the request.
            if (dialogWait == null) dialogWait = DialogUtils.createProgressDialog(this, this);
            dialogWait.show();
        }
        final HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        if (Constants.isTestIn()) {
            params.put("username", "110");
            params.put("password", StringUtils.md5("12345"));
        } else {
            params.put("username", etPhone.getText().toString().trim());
            // Only the MD5 of the trimmed password is sent.
            params.put("password", StringUtils.md5(etPassword.getText().toString().trim()));
        }
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/login", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String str) {
                if (dialogWait != null) dialogWait.dismiss();
                try {
                    ItemResponseBase base = ItemResponseBase.parserBaseResponse(str);
                    // cn 0 means success; 1 and 2 show the user-not-found and wrong-password
                    // hints; any other code leaves the hint unchanged.
                    if (base.cn == 0) parserSuccessData(base.data);
                    else if (base.cn == 1) tvHint.setText(R.string.txt_login_user_not_exist);
                    else if (base.cn == 2) tvHint.setText(R.string.txt_login_password_error);
                } catch (JSONException e) {
                    // A response that cannot be parsed, or a success body missing its fields, is
                    // reported the same way as a network failure.
                    ToastUtils.show(R.string.toast_network_error);
                }
            }

            @Override
            public void onError(VolleyError error) {
                if (dialogWait != null) dialogWait.dismiss();
                ToastUtils.show(R.string.toast_network_error);
            }
        }, VOLLEY_TAG_LOGIN);
    }
    //--------------------------------------------------------------------------------------------
    private void parserSuccessData(JSONObject data) throws JSONException {
        // The response's "user" object becomes the saved user, with the "sess" value and the
        // hashed password attached so they are stored alongside it.
        ItemUser user = ItemUser.parserUser(data.getJSONObject("user"));
        user.sess = JsonParserBase.getString(data, "sess");
        user.password = StringUtils.md5(etPassword.getText().toString().trim());
        SPUtils.getInstance().saveCurrentUser(user);
        ActivityHome.redirectToActivity(this);
        // Finishing removes the login screen, so back from home does not return here.
        finish();
    }

    //--------------------------------------------------------------------------------------------
    private void clearFocus() {
        etPassword.clearFocus();
        etPhone.clearFocus();
        focusView.requestFocus();
    }
    //--------------------------------------------------------------------------------------------
    @SuppressLint("SetTextI18n")
    private void switchServiceAddress() {
        if (Constants.isDebugMode()) {
            // A tap more than 2000 ms after the previous one starts a new streak at 1. For
            // example, taps at 0 ms, 1500 ms and 4000 ms give counts 1, 2 and then 1 again.
            if (System.currentTimeMillis() > mSwitchServiceClickLastTime + 2 * 1000) {
                mSwitchServiceClickCount = 1;
            } else {
                mSwitchServiceClickCount++;
            }
            mSwitchServiceClickLastTime = System.currentTimeMillis();
            // Taps 5 through 9 show how many remain: at 5 the toast says 5 more, at 9 it says 1
            // more. The tenth tap switches servers.
            if (mSwitchServiceClickCount >= 5) {
                String desc = "开发";
                if (mNowIsDevServer) desc = "正式";
                if (mSwitchServiceClickCount == 10) {
                    ToastUtils.show("已切换到" + desc + "服务器,请登录");
                    mNowIsDevServer = !mNowIsDevServer;
                    // The count resets to 0, so a further quick tap counts as 1 and another full
                    // streak is needed to switch back.
                    mSwitchServiceClickCount = 0;
                    if (mNowIsDevServer) {
                        layLogin.setText(getString(R.string.txt_login) + "(DEV)");
                    } else layLogin.setText(R.string.txt_login);
                    SPUtils.getInstance().setIsDevServer(mNowIsDevServer);
                    // Both root URLs are recomputed after the new flag is saved, so later
                    // requests, including the next login, use the chosen server.
                    Constants.URL_ROOT = Constants.getRootUrl();
                    Constants.URL_SMART = Constants.getSmartUrl();
                } else {
                    ToastUtils.show("再点" + (10 - mSwitchServiceClickCount) + "次，可以切换到" + desc + "服务器");
                }
            }
        }
    }
    //--------------------------------------------------------------------------------------------
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            if (isShowTop) {
                // The current height and top margin are read only while the header is shown, so
                // the values stored are its expanded layout. Animating the margin to -height moves
                // it fully out of view.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) ivTop.getLayoutParams();
                topHeight = params.height;
                topMargin = params.topMargin;
                ScreenUtils.performAnimate(ivTop, topMargin, -topHeight);
                isShowTop = false;
            }
        }
    }
    //--------------------------------------------------------------------------------------------
    @Override
    public void onClick(View v) {
        // Register, login, find-password and header taps are handled only outside the isTestIn
        // mode.
        if (!Constants.isTestIn()) {
            if (v == tvToRegister) {
                ActivityEntryRegister.redirectToActivity(this, ActivityEntryRegister.PageType.Register, REQUEST_CODE_REGISTER);
            } else if (layLogin == v) {
                if (checkInput()) requestLogin();
            } else if (v == tvToFindPassword) {
                ActivityEntryRegister.redirectToActivity(this, ActivityEntryRegister.PageType.findPassword, REQUEST_CODE_FIND_PASSWORD);
            } else if (v == ivTop) {
                switchServiceAddress();
            }
        }
    }
    //--------------------------------------------------------------------------------------------
    @Override
    public void onBackPress() {
        // Only runs when the header is collapsed. It reverses the collapse using the captured
        // height and margin.
        if (!isShowTop) {
            ScreenUtils.performAnimate(ivTop, -topHeight, topMargin);
            isShowTop = true;
        }
    }
    //--------------------------------------------------------------------------------------------
    @Override
    public void onDismiss(DialogInterface dialog) {
        // Also fires when onSuccess or onError dismisses the dialog; by then the request has
        // finished, so the cancel has no effect.
        mQueue.cancelAll(VOLLEY_TAG_LOGIN);
    }
    //--------------------------------------------------------------------------------------------
}
