/*
 * Collects a six-character payment password twice through an EditText mirrored by six dot views,
 * then posts its MD5 hash to the server. afterTextChanged drives the flow: it copies the typed
 * length onto the dots and, once six characters are in, either records the first entry or compares
 * the second one against it. switchInputStatus moves between the two passes, storing the first
 * entry and clearing the field. A mismatch or any failed submit sends the user back to the first
 * pass. The first entry is hashed and sent only after the second entry matches it.
 */
package com.drasavia.yunlehui.mall.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.activity.BaseActivity;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.tools.DialogUtils;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.utils.StringUtils;
import com.drasavia.yunlehui.utils.ToastUtils;

import java.util.HashMap;

import org.json.JSONException;

public class ActivityMallSafePassword extends BaseActivity implements View.OnClickListener, TextWatcher {
    private Activity mActivity;
    private RequestQueue mQueue;

    private View layBack;
    private EditText etPassword;
    private TextView tvTip;
    private View layChars;
    /**
     * Declared as View[] although it is filled with the six dot views; only their visibility is
     * changed.
     */
    private View[] ivChars;

    /**
     * True while the first of the two entries is being typed; initVariable sets it to true.
     */
    private boolean mIsFirst;
    /**
     * The first entry, kept until the second entry is checked against it and, on a match,
     * submitted.
     */
    private String mFirstPassword;

    private Dialog dialogWait;

    public static void redirectToActivity(Context context) {
        Intent intent = new Intent(context, ActivityMallSafePassword.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mall_safe_password);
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
        mIsFirst = true;
    }

    private void initView() {
        layBack = findViewById(R.id.lay_title_back);
        etPassword = (EditText) findViewById(R.id.et_mall_safe_password);
        tvTip = (TextView) findViewById(R.id.tv_mall_safe_password_tip);

        layChars = findViewById(R.id.lay_mall_safe_password_chars);
        // Six slots, matching the fixed length that afterTextChanged waits for.
        ivChars = new ImageView[6];
        ivChars[0] = findViewById(R.id.iv_mall_safe_password_char0);
        ivChars[1] = findViewById(R.id.iv_mall_safe_password_char1);
        ivChars[2] = findViewById(R.id.iv_mall_safe_password_char2);
        ivChars[3] = findViewById(R.id.iv_mall_safe_password_char3);
        ivChars[4] = findViewById(R.id.iv_mall_safe_password_char4);
        ivChars[5] = findViewById(R.id.iv_mall_safe_password_char5);

        dialogWait = DialogUtils.createMallWaitProgressDialog(mActivity, null);
    }

    private void initListener() {
        layBack.setOnClickListener(this);
        layChars.setOnClickListener(this);
        etPassword.addTextChangedListener(this);
    }

    private void bindData() {

    }

    private void commitDateToService() {

        dialogWait.show();
        // Disabling the dot row during the request stops taps on it from toggling the keyboard
        // until a reply or error re-enables it.
        layChars.setEnabled(false);

        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        // Only the MD5 of the password is sent; the plain text is never put into the params.
        params.put("password", StringUtils.md5(mFirstPassword));
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/recharge/member/setPassword", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String result) {
                layChars.setEnabled(true);
                dialogWait.dismiss();
                try {
                    ItemResponseBase item = ItemResponseBase.parserBaseResponse(result);

                    ToastUtils.show(item.message);

                    // On success the screen closes; on any other code the user starts the two
                    // entries over.
                    if (item.cn == 0) {
                        ToastUtils.show(R.string.toast_mall_safe_password_success);
                        finish();
                    } else {
                        ToastUtils.show(item.message);
                        // mIsFirst is false at this point, so this goes back to the first-entry
                        // prompt and clears the field.
                        switchInputStatus();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtils.show("数据提交失败，请检查网络后重试");
                    switchInputStatus();
                }
            }

            @Override
            public void onError(VolleyError error) {
                dialogWait.dismiss();
                layChars.setEnabled(true);
                ToastUtils.show("数据提交失败，请检查网络后重试");
                switchInputStatus();
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v == layBack) {
            finish();
        } else if (v == layChars) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // Tapping the dots opens or hides the soft keyboard so typing can continue into
            // etPassword.
            imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // One dot per typed character; for example, a length of 4 makes dots 0 to 3 visible and
        // hides dots 4 and 5.
        for (int i = 0; i < 6; i++) {
            ivChars[i].setVisibility(i < s.length() ? View.VISIBLE : View.GONE);
        }
        // Acts only at exactly six characters; the setText("") in switchInputStatus calls back
        // into this method with length 0, which just hides every dot.
        if (s.length() == 6) {
            if (mIsFirst) {
                switchInputStatus();
            } else {
                // The field and s hold the same second entry here; it must match the stored first
                // entry exactly.
                if (!etPassword.getText().toString().equals(mFirstPassword)) {
                    ToastUtils.show(R.string.toast_mall_safe_password_wrong_input);
                    switchInputStatus();
                } else {
                    commitDateToService();
                }
            }
        }
    }

    /**
     * With mIsFirst true, it saves the current text as the first entry and prompts for the repeat;
     * with mIsFirst false, it returns to the first prompt. In both cases the field is cleared
     * last, after mFirstPassword has been read from it.
     */
    private void switchInputStatus() {
        if (mIsFirst) {
            mFirstPassword = etPassword.getText().toString();
            tvTip.setText(R.string.txt_mall_safe_password_second_input);
            mIsFirst = false;
        } else {
            tvTip.setText(R.string.txt_mall_safe_password_first_input);
            mIsFirst = true;
        }
        etPassword.setText("");
    }

}
