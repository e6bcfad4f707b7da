/*
 * A zxing-based barcode scanner screen that runs in one of two modes, chosen by whether a nonzero
 * merchant id arrived in the launch intent. With a merchant id, a scan or the manual-entry button
 * forwards to the number-input screen with the merchant and service ids. Without one, a scan
 * returns the text to the caller, and manual entry just closes. onCreate runs initVariable before
 * initView and initListener because the mode flag and the permission dialog they use are set
 * there.
 */
package com.drasavia.yunlehui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.tools.DialogUtils;
import com.zxing.CaptureActivity;

public class ActivityExpressScan extends CaptureActivity implements View.OnClickListener {
    private static final String INTENT_MERCHANT_ID = "intent_merchant_id";
    private static final String INTENT_MERCHANT_SERVICE_ID = "intent_merchant_service_id";
    /**
     * Extra key under which the scanned text goes back to the caller in result mode.
     */
    public static final String INTENT_RESULT = "intent_result";

    private Activity mActivity;
    /**
     * True when the merchant id read from the intent is 0, which selects result mode.
     */
    private boolean mIsForResult;
    private View inputExpressNumber;
    private TextView tvExpressList;
    private int mMerchantId;
    private int mMerchantServiceId;

    private Dialog dialogNoPermission;

    /**
     * Starts forwarding mode; NEW_TASK lets a non-Activity context launch it. A merchantId of 0 is
     * treated like no id and switches to result mode.
     */
    public static void redirectToActivity(Context from, int merchantId, int merchantServiceId) {
        Intent intent = new Intent(from, ActivityExpressScan.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(INTENT_MERCHANT_ID, merchantId);
        intent.putExtra(INTENT_MERCHANT_SERVICE_ID, merchantServiceId);
        from.startActivity(intent);
    }

    /**
     * Puts no ids in the intent, so both read back as 0 and the screen runs in result mode.
     */
    public static void redirectToActivityForResult(Activity from, int requestCode) {
        Intent intent = new Intent(from, ActivityExpressScan.class);
        from.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_scan_express);
        initVariable();
        initView();
        initListener();
    }

    private void initView() {
        inputExpressNumber = findViewById(R.id.ly_input_express_number_by_hand);
        tvExpressList = (TextView) findViewById(R.id.tv_express_list);

        // Hides the express-list link in result mode.
        if (mIsForResult) {
            tvExpressList.setVisibility(View.INVISIBLE);
        }
    }

    private void initVariable() {
        mActivity = this;
        mMerchantId = getIntent().getIntExtra(INTENT_MERCHANT_ID, 0);
        mMerchantServiceId = getIntent().getIntExtra(INTENT_MERCHANT_SERVICE_ID, 0);

        // Built once here so openCameraFailed only has to show it; confirm opens the help tutorial
        // in the in-app browser, and cancel does nothing extra.
        dialogNoPermission = DialogUtils.createConfirmDialog(this, getString(R.string.txt_camera_dialog_content_no_permission), new DialogUtils.OnDialogButtonClickListener() {
            @Override
            public void onConfirm() {
                ActivityBrowser.redirectToActivityWithoutShare(ActivityExpressScan.this, "http://www.app-help.example/m/kqxj", getString(R.string.txt_camera_see_tutorial));
            }

            @Override
            public void onCancel() {

            }
        });

        if (mMerchantId == 0) {
            mIsForResult = true;
        }
    }

    private void initListener() {
        findViewById(R.id.lay_title_back).setOnClickListener(this);
        inputExpressNumber.setOnClickListener(this);
        tvExpressList.setOnClickListener(this);
        // Every dismissal, after confirm or cancel, closes the scanner, since the camera could not
        // be opened.
        dialogNoPermission.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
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
            case R.id.ly_input_express_number_by_hand:
                // Finishing without setResult gives the caller RESULT_CANCELED.
                if (mIsForResult) {
                    finish();
                } else {
                    ActivityExpressInputNumber.redirectToActivity(mActivity, mMerchantId, mMerchantServiceId);
                }
                break;
        }
    }

    @Override
    public void onScanSuccess(String result) {
        // Result mode hands the text back and closes; otherwise the number-input screen is opened
        // with the scanned number prefilled and this screen stays open.
        if (mIsForResult) {
            Intent intent = new Intent();
            intent.putExtra(INTENT_RESULT, result);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            ActivityExpressInputNumber.redirectToActivity(mActivity, mMerchantId, mMerchantServiceId, result);
        }
    }

    /**
     * 打开相机失败
     */
    @Override
    public void openCameraFailed() {
        // Closing this dialog finishes the activity through the dismiss listener set in
        // initListener.
        dialogNoPermission.show();
    }
}
