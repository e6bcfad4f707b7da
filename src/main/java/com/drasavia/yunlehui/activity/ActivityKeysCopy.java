/*
 * Confirms copying a key card package from the phone number passed in the intent and sends that
 * request to the server. The phone is read in initVariable, shown in a sentence in bindData, and
 * sent by copy when the confirm button is tapped. While a request is pending the button is
 * disabled and a wait dialog is shown. The refusal, parse-error and network-error paths undo both
 * so the user can retry, while success shows the server message and closes the page once that
 * dialog is dismissed.
 */
package com.drasavia.yunlehui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.tools.DialogUtils;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.tools.YLHZhugeStatisticalTools;
import com.drasavia.yunlehui.utils.ScreenUtils;
import com.drasavia.yunlehui.utils.ToastUtils;

import java.util.HashMap;

import org.json.JSONException;

/**
 * 复制钥匙卡包.
 */
public class ActivityKeysCopy extends BaseActivity implements View.OnClickListener {
    /**
     * Intent extra key for the phone number, written by redirectToActivity and read in
     * initVariable.
     */
    private static final String INTENT_FROM_PHONE = "intent_from_phone";

    private Activity mActivity;
    private RequestQueue mQueue;

    private View layBack;
    private TextView tvFrom;
    private View btnConfirm;
    private Dialog dialogWait;

    private String mPhone;

    /**
     * 页面跳转.
     *
     * @param context
     * @param phone   申请人电话
     */
    public static void redirectToActivity(Context context, String phone) {
        Intent intent = new Intent(context, ActivityKeysCopy.class);
        intent.putExtra(INTENT_FROM_PHONE, phone);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_keys_copy);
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

        mPhone = getIntent().getStringExtra(INTENT_FROM_PHONE);
    }

    private void initView() {
        layBack = findViewById(R.id.lay_title_back);
        tvFrom = (TextView) findViewById(R.id.tv_keys_copy_from);
        btnConfirm = findViewById(R.id.btn_keys_copy_confirm);
        dialogWait = DialogUtils.createProgressDialog(mActivity, null);
        // Touching outside cannot close the wait dialog, so it stays up while a copy request is
        // running.
        dialogWait.setCanceledOnTouchOutside(false);

        View layCopy = findViewById(R.id.lay_keys_copy);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) layCopy.getLayoutParams();
        // Sizes the copy panel from the screen width: 80% wide and as tall as the screen is wide,
        // e.g. a 1080 px wide screen gives 864 by 1080.
        lp.width = (int) (ScreenUtils.getScreenWidth(mActivity) * 0.8);
        lp.height = ScreenUtils.getScreenWidth(mActivity);
    }

    private void initListener() {
        layBack.setOnClickListener(this);
        btnConfirm.setOnClickListener(this);
    }


    private void bindData() {
        tvFrom.setText(getString(R.string.txt_keys_copy_come_from, mPhone));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lay_title_back:
                finish();
                break;
            case R.id.btn_keys_copy_confirm:
                copy();
                break;
        }
    }

    private void copy() {
        // Disabling the button and showing the dialog before posting keeps a second tap from
        // sending a duplicate request.
        btnConfirm.setEnabled(false);
        dialogWait.show();
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("phone", "" + mPhone);
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/community/door/delegation", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    ItemResponseBase base = ItemResponseBase.parserBaseResponse(response);
                    // Only cn 0 counts as success. The statistics event is recorded after the
                    // success dialog is shown.
                    if (base.cn == 0) {
                        Dialog dialog = DialogUtils.createAlertDialog(mActivity, base.message, null);
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // Closing the success dialog by any means ends this page.
                                finish();
                            }
                        });
                        dialog.show();
                        YLHZhugeStatisticalTools.setUserCopyKeyBagsEvent(mActivity, mPhone);
                    } else {
                        // A server refusal shows its message and re-enables the button for another
                        // try.
                        ToastUtils.show(base.message);
                        btnConfirm.setEnabled(true);
                        dialogWait.dismiss();
                    }
                } catch (JSONException e) {
                    ToastUtils.show(getString(R.string.toast_network_error));
                    btnConfirm.setEnabled(true);
                    dialogWait.dismiss();
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError error) {
                ToastUtils.show(getString(R.string.toast_network_error));
                btnConfirm.setEnabled(true);
                dialogWait.dismiss();
            }
        });
    }
}
