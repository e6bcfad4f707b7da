/*
 * Lets the user activate a membership card by entering the card number, password and a
 * four-character code drawn locally as a bitmap, with the agreement box ticked. Only the number
 * and password are then posted to the server, together with the shared base parameters. onCreate
 * runs initVariable, initView, initListener and bindData in that order, and a single onClick
 * dispatches every tap by comparing view references. On a success code the screen closes, first
 * opening the card list unless that list is the screen underneath. The private Volley queue lives
 * as long as the activity and is stopped in onDestroy.
 */
package com.drasavia.yunlehui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.drasavia.yunlehui.ActivitiesContainer;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.tools.DialogUtils;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.utils.ScreenUtils;
import com.drasavia.yunlehui.utils.ToastUtils;
import com.drasavia.yunlehui.utils.ValidateCode;

import java.util.HashMap;
import java.util.List;

public class ActivityCardActivate extends BaseActivity implements View.OnClickListener {

    private View layBack;
    private EditText etNumber;
    private EditText etPassword;
    private EditText etValidate;
    private ImageView ivValidate;
    private View tvConfirm;
    /**
     * Always held in lower case; confirmToService compares the typed text against it exactly.
     */
    private String mValidateCode;
    private ImageView ivAgreement;
    private View tvAgreement;

    /**
     * Starts true, so the agreement counts as accepted until the user taps the box.
     */
    private boolean mIsChecked = true;

    private Activity mActivity;
    private RequestQueue mQueue;
    private Dialog dialogWait;

    public static void redirectToActivity(Context context) {
        Intent intent = new Intent(context, ActivityCardActivate.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_activate);
        initVariable();
        initView();
        initListener();
        bindData();
    }

    @Override
    protected void onDestroy() {
        // Stopping halts the dispatcher threads of the queue that Volley.newRequestQueue created
        // for this activity alone.
        if (mQueue != null) {
            mQueue.stop();
        }
        super.onDestroy();
    }

    /**
     * Must run before initView, because the progress dialog built there takes mActivity as its
     * context.
     */
    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);
    }

    private void initView() {
        layBack = findViewById(R.id.lay_title_back);
        etNumber = (EditText) findViewById(R.id.et_card_activate_number);
        etPassword = (EditText) findViewById(R.id.et_card_activate_password);
        etValidate = (EditText) findViewById(R.id.et_card_activate_validate);
        ivValidate = (ImageView) findViewById(R.id.iv_card_activate_validate);
        tvConfirm = findViewById(R.id.tv_card_activate_confirm);
        ivAgreement = (ImageView) findViewById(R.id.iv_card_activate_agreement_check);
        tvAgreement = findViewById(R.id.tv_card_activate_agreement);
        dialogWait = DialogUtils.createProgressDialog(mActivity, null);
    }

    private void initListener() {
        layBack.setOnClickListener(this);
        ivValidate.setOnClickListener(this);
        tvConfirm.setOnClickListener(this);
        ivAgreement.setOnClickListener(this);
        tvAgreement.setOnClickListener(this);
    }

    private void bindData() {
        setValidateCode();
    }

    private void switchAgreementCheckStatus() {
        mIsChecked = !mIsChecked;
        ivAgreement.setImageResource(mIsChecked ?
                R.drawable.ic_card_activate_agreement_checked : R.drawable.ic_card_activate_agreement_not_check);
    }

    private void setValidateCode() {
        // The code is lower-cased before it is stored and drawn, so the typed answer must be in
        // lower case to match. The image is 80 by 44 dp, converted to pixels for this screen.
        mValidateCode = ValidateCode.createCode(4, true).toLowerCase();
        ivValidate.setImageBitmap(ValidateCode.getInstance(
                ScreenUtils.dip2px(mActivity, 80),
                ScreenUtils.dip2px(mActivity, 44)).createBitmap(mValidateCode));
    }

    private void confirmToService() {
        // The checks run in order and stop at the first failure, so each tap shows one toast; for
        // example, an empty number hides a wrong code.
        if (TextUtils.isEmpty(etNumber.getText())) {
            ToastUtils.show(R.string.toast_card_activate_number_empty);
        } else if (TextUtils.isEmpty(etPassword.getText())) {
            ToastUtils.show(R.string.toast_card_activate_password_empty);
        } else if (TextUtils.isEmpty(etValidate.getText())
                || !etValidate.getText().toString().equals(mValidateCode)) {
            ToastUtils.show(R.string.toast_card_activate_validate_error);
        } else if (!mIsChecked) {
            ToastUtils.show(R.string.toast_card_activate_agreement_not_check);
        } else {
            // A new code is drawn before the request is sent, so each code serves one submission
            // only, and a retry after a server refusal needs the new code.
            setValidateCode();
            dialogWait.show();
            HashMap<String, String> pa = VolleyUtils.getBaseHttpParams();
            pa.put("cardNumber", etNumber.getText().toString());
            pa.put("passwd", etPassword.getText().toString());
            VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/member-card/active-card",
                    pa, new VolleyUtils.OnResponseListener() {
                        @Override
                        public void onSuccess(String response) {
                            try {
                                // The dialog is dismissed before parsing, so it is already closed
                                // if the parse throws and the catch below runs.
                                dialogWait.dismiss();
                                ItemResponseBase item = ItemResponseBase.parserBaseResponse(response);
                                // The server message is shown for every parsed reply. Only cn 0
                                // counts as success; any other value leaves the form open for
                                // another try.
                                ToastUtils.show(item.message);
                                if (item.cn == 0) {
                                    if (!checkLastActivityIsCardList()) { // 如果上一个页面不是我的会员卡页面，跳转到我的会员卡页面
                                        ActivityCardList.redirectToActivity(mActivity);
                                    }
                                    finish();
                                }
                            } catch (Exception e) {
                                // A reply that cannot be parsed is reported to the user with the
                                // same toast as a network failure.
                                e.printStackTrace();
                                ToastUtils.show(R.string.toast_network_error);
                            }
                        }
                        @Override
                        public void onError(VolleyError error) {
                            dialogWait.dismiss();
                            ToastUtils.show(R.string.toast_network_error);
                        }
                    });
        }
    }

    private boolean checkLastActivityIsCardList() {
        List<Activity> activities = ActivitiesContainer.getInstance().getActivityStack();
        // Looks at the second-to-last activity in the app's tracked stack. With three entries
        // whose middle one is an ActivityCardList, index 1 is that list and the result is true; a
        // stack shorter than two gives false.
        return activities.size() >= 2 && activities.get(activities.size() - 2) instanceof ActivityCardList;
    }

    @Override
    public void onClick(View v) {
        if (v == layBack) {
            finish();
        } else if (v == tvConfirm) {
            confirmToService();
        } else if (v == ivValidate) {
            // Tapping the code image draws a fresh code and discards the old one.
            setValidateCode();
        } else if (v == ivAgreement) {
            switchAgreementCheckStatus();
        } else if (v == tvAgreement) {
            // The agreement page opens in the in-app browser with an empty title and sharing left
            // on.
            ActivityBrowser.redirectToActivity(mActivity, "http://www.member-portal.example/m/hykxy", "");
        }
    }

}
