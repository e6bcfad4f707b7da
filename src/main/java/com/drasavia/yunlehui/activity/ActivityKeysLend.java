/*
 * Lets the user lend a key chain to a phone number, which is either typed or picked from a contact
 * chooser. A text watcher enables the confirm button only for an 11-character entry that starts
 * with "1". Confirming shows a dialog that repeats the number, and only after that dialog is
 * confirmed is the number posted with the key chain id to the interim-authority endpoint. The id
 * comes from the launch intent and is read once in initVariable. While the request runs, the
 * button is disabled and a wait dialog blocks the form; a failure restores the button, and a
 * success shows the server message and closes the screen when that alert is dismissed.
 */
package com.drasavia.yunlehui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.tools.DialogUtils;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.tools.YLHZhugeStatisticalTools;
import com.drasavia.yunlehui.utils.ToastUtils;

import java.util.HashMap;

import org.json.JSONException;

/**
 * 钥匙外借
 * <br>客户端根据需求做输入的手机号码规则判断 长度11以1开头
 */
public class ActivityKeysLend extends BaseActivity implements View.OnClickListener,TextWatcher {

    /**
     * Extra key under which redirectToActivity stores the key chain id and initVariable reads it
     * back.
     */
    private static final String 				INTENT_KEY_CHAIN_ID 						= "INTENT_KEY_CHAIN_ID";

    /**
     * Request code that onActivityResult matches to recognise the number returned by the contact
     * chooser.
     */
    private final int							REQUEST_CODE_PICK_CONTACT					=1001;

    private Activity							mActivity;
    private RequestQueue						mQueue;

    private View								layBack;									//返回按钮
    private EditText							etLend;										//电话号码
    private View								btnContact;									//通过系统联系人选择号码按钮
    private View								btnConfirm;									//外借确定按钮

    private Dialog								dialogWait;									//等待对话框
    /**
     * Sent as the "id" parameter of the lend request; it falls back to 0 when the launch intent
     * carries no id.
     */
    private int									mKeyChainId;								//钥匙串id





    public static void redirectToActivity(Context context, int keyChainId) {
        Intent intent = new Intent(context, ActivityKeysLend.class);
        intent.putExtra(INTENT_KEY_CHAIN_ID, keyChainId);
        // NEW_TASK lets callers start this screen from a non-Activity context such as an
        // application context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }


    //联系人返回的是手机号码
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results are ignored, so whatever number is already typed stays unchanged.
        if(resultCode==RESULT_OK){
            switch(requestCode){
                //选择联系人
                case REQUEST_CODE_PICK_CONTACT:
                    String phoneNumber = data.getStringExtra("INTENT_NUMBER");
                    if (!TextUtils.isEmpty(phoneNumber)) {
                        // Spaces are stripped before the number is shown, so "123 4567 8901"
                        // becomes an 11-character entry starting with 1. Setting the text runs
                        // afterTextChanged, so the confirm button is re-checked right away.
                        etLend.setText(phoneNumber.replace(" ", ""));
                    }
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_keys_lend);
        // The init steps run in this order because initView needs mActivity from initVariable, and
        // initListener needs the views found by initView.
        initVariable();
        initView();
        initListener();
        bindData();
    }

    @Override
    protected void onDestroy() {
        if (mQueue != null) {
            // Stops the queue's dispatchers so no further requests from this screen are processed
            // after it is destroyed.
            mQueue.stop();
        }
        super.onDestroy();
    }

    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);
        mKeyChainId = getIntent().getIntExtra(INTENT_KEY_CHAIN_ID, 0);
    }

    private void initView() {
        layBack = findViewById(R.id.lay_title_back);
        etLend = (EditText) findViewById(R.id.et_keys_lend);
        btnContact = findViewById(R.id.btn_keys_lend_contact);
        btnConfirm = findViewById(R.id.btn_keys_lend_confirm);

        //输入合法号码前不可提交
        btnConfirm.setEnabled(false);

        dialogWait = DialogUtils.createProgressDialog(mActivity, null);
        // Outside touches cannot close the wait dialog, so the form stays blocked while the lend
        // request is running.
        dialogWait.setCanceledOnTouchOutside(false);
    }

    private void initListener() {
        layBack.setOnClickListener(this);
        btnContact.setOnClickListener(this);
        btnConfirm.setOnClickListener(this);
        etLend.addTextChangedListener(this);
    }

    private void bindData() {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lay_title_back:
                finish();
                break;
            case R.id.btn_keys_lend_contact:
                ActivityContactChoose.redirectToActivity(mActivity,REQUEST_CODE_PICK_CONTACT);
                break;
            case R.id.btn_keys_lend_confirm:
                showLendDialog();
                break;
        }
    }

    private void showLendDialog() {

        // The current field text is formatted into the message, so the user confirms the exact
        // number that will be sent.
        String content = getString(R.string.txt_keys_lend_dialog_content,etLend.getText().toString());
        Dialog dialog = DialogUtils.createConfirmDialogWithTitle(mActivity, null, content, getString(R.string.txt_keys_lend_dialog_cancel), getString(R.string.txt_keys_lend_dialog_confirm), new DialogUtils.OnDialogButtonClickListener() {
            @Override
            public void onConfirm() {
                // Only a confirm sends the request; cancelling leaves the form and the button
                // state untouched.
                lend();
            }

            @Override
            public void onCancel() {
            }
        });
        dialog.show();
    }

    private void lend() {
        // Disabling the button before posting stops a second lend request from being sent while
        // the first is pending.
        btnConfirm.setEnabled(false);
        dialogWait.show();
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("id", "" + mKeyChainId);
        params.put("phone", etLend.getText().toString());
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/community/door/interim-authority", params, new VolleyUtils.OnResponseListener() {

            @Override
            public void onSuccess(String json) {
                try {
                    ItemResponseBase baseResponse = ItemResponseBase.parserBaseResponse(json);
                    // A cn of 0 marks success; any other value is a refusal, and its message is
                    // shown as a toast.
                    if (baseResponse.cn == 0) {
                        Dialog dialog = DialogUtils.createAlertDialog(mActivity, baseResponse.message ,null);
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // Finishing from the dismiss listener keeps the screen open until
                                // the user has closed the server's message.
                                finish();
                            }
                        });
                        dialog.show();
                        //统计钥匙外借
                        YLHZhugeStatisticalTools.setUserLendKeyBagsEvent(mActivity, etLend.getText().toString());
                    } else {
                        ToastUtils.show(baseResponse.message);
                        // The text watcher does not fire here, so the button is re-enabled
                        // directly to allow a retry with the same number.
                        btnConfirm.setEnabled(true);
                        dialogWait.dismiss();
                    }
                } catch (JSONException e) {
                    // A reply that cannot be parsed is reported with the same network-error toast
                    // as a transport failure.
                    ToastUtils.show(getString(R.string.toast_network_error));
                    btnConfirm.setEnabled(true);
                    dialogWait.dismiss();
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError volleyError) {
                ToastUtils.show(getString(R.string.toast_network_error));
                btnConfirm.setEnabled(true);
                dialogWait.dismiss();
            }
        });
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * 是否能够提交
     * @param s
     */
    @Override
    public void afterTextChanged(Editable s) {
        // Runs after every edit, including the setText from the contact result. Only the first
        // character and the length are checked. "12345678901" enables the button, while a
        // ten-character entry, a twelve-character entry or one starting with "2" disables it.
        String editString = s.toString();
        if (editString.startsWith("1") && editString.length() == 11) {
            btnConfirm.setEnabled(true);
        } else {
            btnConfirm.setEnabled(false);
        }
    }
}
