/*
 * Collects an express tracking number, a courier company and a phone number, then posts them for a
 * merchant service and closes the screen on success. Callers start it through redirectToActivity,
 * and initVariable reads those extras once; onCreate then builds the views, the listeners and the
 * prefilled data, in that order. The chosen courier comes back through onActivityResult. It is
 * kept in SPUtils under the same keys used for the result extras, so bindData can restore its
 * label on the next visit and addExpressInfo can send its stored value rather than the label on
 * screen.
 */
package com.drasavia.yunlehui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.tools.DialogUtils;
import com.drasavia.yunlehui.tools.SPUtils;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.utils.ToastUtils;

import java.util.HashMap;

import org.json.JSONException;

public class ActivityExpressInputNumber extends BaseActivity implements View.OnClickListener {

    /**
     * Request code for picking a courier; onActivityResult ignores any result whose request code
     * differs.
     */
    private static final int REQUEST_CODE_TO_EXPRESS_COMPANY = 100;
    /**
     * The courier screen must finish with this result code and put the name and value extras under
     * the two keys below; these keys are also reused as preference keys in SPUtils.
     */
    public static final int RESULT_CODE_SELECTED_EXPRESS_COMPANY = 101;
    public static final String KEY_CURRENT_EXPRESS_COMPANY_NAME = "key_current_express_company_name";
    public static final String KEY_CURRENT_EXPRESS_COMPANY_VALUE = "key_current_express_company_value";

    private static final String INTENT_MERCHANT_ID = "intent_merchant_id";
    private static final String INTENT_MERCHANT_SERVICE_ID = "intent_merchant_service_id";
    private static final String INTENT_EXPRESS_NUMBER = "intent_express_number";

    private Activity mActivity;
    private EditText etExpressNumber;
    private EditText etInputPhone;
    private TextView tvExpressCompany;
    private int mMerchantId;
    private int mMerchantServiceId;
    private Dialog mWaitDialog;
    private RequestQueue mQueue;

    /**
     * Number passed in by the caller; when it is non-empty it prefills the number field and locks
     * that field against touch editing.
     */
    private String mExpressNumber;
    /**
     * 键盘现实管理者
     */
    private InputMethodManager mInputManager;
    /**
     * Used only to post the delayed keyboard call in bindData.
     */
    private Handler mHandler = new Handler();

    public static void redirectToActivity(Context from, int merchantId, int serviceId) {
        redirectToActivity(from, merchantId, serviceId, null);
    }

    /**
     * Passing a null number leaves the field empty and editable. The new-task flag lets callers
     * start this screen from a Context that is not an Activity.
     */
    public static void redirectToActivity(Context from, int merchantId, int serviceId, String expressNumber) {
        Intent intent = new Intent(from, ActivityExpressInputNumber.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(INTENT_MERCHANT_ID, merchantId);
        intent.putExtra(INTENT_MERCHANT_SERVICE_ID, serviceId);
        intent.putExtra(INTENT_EXPRESS_NUMBER, expressNumber);
        from.startActivity(intent);
    }

    private TextView tvExpressList;
    private Button btnSaveExpressInfo;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A null or empty name leaves both the label and the stored courier untouched, so a blank
        // selection keeps the previous choice.
        if (requestCode == REQUEST_CODE_TO_EXPRESS_COMPANY && resultCode == RESULT_CODE_SELECTED_EXPRESS_COMPANY) {
            String name = intent.getStringExtra(KEY_CURRENT_EXPRESS_COMPANY_NAME);
            String value = intent.getStringExtra(KEY_CURRENT_EXPRESS_COMPANY_VALUE);
            if (!TextUtils.isEmpty(name)) {
                tvExpressCompany.setText(name);
                SPUtils.getInstance().putString(KEY_CURRENT_EXPRESS_COMPANY_NAME, name);
                SPUtils.getInstance().putString(KEY_CURRENT_EXPRESS_COMPANY_VALUE, value);
            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input_express_number);
        // initVariable must run first, because the later steps use the input manager and
        // mExpressNumber that it sets up.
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

        // Each screen owns its own Volley queue, which onDestroy stops again.
        mQueue = Volley.newRequestQueue(mActivity);
        // Missing extras fall back to 0, and that 0 is then sent as is in the request.
        mMerchantId = getIntent().getIntExtra(INTENT_MERCHANT_ID, 0);
        mMerchantServiceId = getIntent().getIntExtra(INTENT_MERCHANT_SERVICE_ID, 0);
        mExpressNumber = getIntent().getStringExtra(INTENT_EXPRESS_NUMBER);

        // One progress dialog is reused for every submit; addExpressInfo shows it and both
        // response callbacks dismiss it.
        mWaitDialog = DialogUtils.createProgressDialog(mActivity, null);

        mInputManager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    private void initView() {
        tvExpressList = (TextView) findViewById(R.id.tv_express_list);
        btnSaveExpressInfo = (Button) findViewById(R.id.btn_save_express_info);

        etExpressNumber = (EditText) findViewById(R.id.et_express_number);
        etInputPhone = (EditText) findViewById(R.id.et_input_phone_number);
        tvExpressCompany = (TextView) findViewById(R.id.tv_select_express_company);
    }

    private void initListener() {
        findViewById(R.id.lay_title_back).setOnClickListener(this);
        findViewById(R.id.iv_scan_express).setOnClickListener(this);
        tvExpressList.setOnClickListener(this);
        btnSaveExpressInfo.setOnClickListener(this);
        tvExpressCompany.setOnClickListener(this);
    }

    private void bindData() {
        // Restores the courier picked on an earlier visit; with nothing stored, the label keeps
        // its layout text.
        String name = SPUtils.getInstance().getString(KEY_CURRENT_EXPRESS_COMPANY_NAME, "");
        if (!TextUtils.isEmpty(name)) {
            tvExpressCompany.setText(name);
        }

        if (!TextUtils.isEmpty(mExpressNumber)) {
            etExpressNumber.setText(mExpressNumber);
            // Turning off touch focus keeps a number handed in by the caller from being edited.
            etExpressNumber.setFocusableInTouchMode(false);
        }

        // Runs 400 ms later, after onCreate has finished, to bring up the keyboard for the phone
        // field.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showKeyboard(etInputPhone);
            }
        },400);


    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lay_title_back:
                finish();
                break;
            case R.id.tv_express_list:
                ActivityExpressList.redirectToActivity(mActivity);
                break;
            case R.id.iv_scan_express:
                // The scan icon only closes this screen.
                finish();
                break;
            case R.id.btn_save_express_info:
                // The checks run in the order number, courier, phone; the first blank one shows
                // its toast and stops the submit.
                String expressNumber = etExpressNumber.getText().toString();
                if (TextUtils.isEmpty(expressNumber)) {
                    ToastUtils.show("快递单号不能为空");
                    return;
                }
                String company = tvExpressCompany.getText().toString();
                // "请选择" is the placeholder label shown before any courier is chosen, so it counts
                // as no selection.
                if (TextUtils.isEmpty(company) || company.equals("请选择")) {
                    ToastUtils.show("请选择快递公司");
                    return;
                }
                String phone = etInputPhone.getText().toString();
                if (TextUtils.isEmpty(phone)) {
                    ToastUtils.show("手机号不能为空");
                    return;
                }
                addExpressInfo(phone, expressNumber);
                break;
            case R.id.tv_select_express_company:
                // The result of this pick arrives in onActivityResult under
                // REQUEST_CODE_TO_EXPRESS_COMPANY.
                ActivityExpressCompanyList.redirectToActivity(mActivity, REQUEST_CODE_TO_EXPRESS_COMPANY);
                break;
        }
    }

    //提交快递信息
    private void addExpressInfo(String phone, String expressNumber) {
        mWaitDialog.show();
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("merchantId", String.valueOf(mMerchantId));
        params.put("serviceId", String.valueOf(mMerchantServiceId));
        params.put("phone", phone);
        params.put("expressNumber", expressNumber);
        // Sends the stored courier value, not the visible name; if none was ever stored, an empty
        // string goes out.
        params.put("expressCompany", SPUtils.getInstance().getString(KEY_CURRENT_EXPRESS_COMPANY_VALUE, ""));
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/merchant/service/express/add-express-order", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                mWaitDialog.dismiss();
                try {
                    ItemResponseBase itemResponseBase = ItemResponseBase.parserBaseResponse(response);
                    // Only a cn of 0 closes the screen; any other cn, or a parse error, leaves the
                    // form open with no message.
                    if (itemResponseBase.cn == 0) {
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError error) {
                mWaitDialog.dismiss();
            }
        });
    }


    public void hideKeyboard() {
        // Skips hiding when the window's soft input mode is SOFT_INPUT_STATE_HIDDEN or when no
        // view holds focus.
        if (mActivity.getWindow().getAttributes().softInputMode != WindowManager.LayoutParams
                .SOFT_INPUT_STATE_HIDDEN) {
            if (mActivity.getCurrentFocus() != null)
                //隐藏键盘
                mInputManager.hideSoftInputFromWindow(mActivity.getCurrentFocus()
                        .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * toggleSoftInput switches the keyboard between shown and hidden; this method does not move
     * focus to editText.
     */
    private void showKeyboard(EditText editText) {
        //设置可获得焦点
        editText.setFocusable(true);
        //调用系统输入法
        mInputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }
}
