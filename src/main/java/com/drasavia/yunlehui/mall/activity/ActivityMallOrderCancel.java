/*
 * Lets the user pick one of four cancel reasons for an order and submit it as a refund
 * application. Tapping a reason row records its index and redraws the check icons so only that row
 * is checked; tapping confirm posts the order id with the chosen row's displayed text and shows a
 * wait dialog until the server replies. A reply whose cn is 0 shows a success toast and closes the
 * screen; otherwise the server message or a network-error toast is shown and the user can try
 * again. The order id comes from the launching intent, and the Volley queue is stopped in
 * onDestroy.
 */
package com.drasavia.yunlehui.mall.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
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
import com.drasavia.yunlehui.utils.ToastUtils;

import java.util.HashMap;

import org.json.JSONException;

public class ActivityMallOrderCancel extends BaseActivity implements View.OnClickListener {

    /**
     * Extra key under which redirectToActivity stores the order id that initVariable reads back.
     */
    private static final String INTENT_ORDER_ID = "intent_order_id";

    private Activity mActivity;
    private int mOrderId;
    /**
     * -1 means no reason chosen yet; 0 to 3 index layReasons, tvReasons and ivReasons, which
     * initView fills in the same row order.
     */
    private int mCurrentReasonPosition = -1;
    private RequestQueue mQueue;

    private View layBack;
    private View[] layReasons;
    private View layConfirm;
    private ImageView[] ivReasons;
    private TextView[] tvReasons;
    private Dialog dialogWait;

    public static void redirectToActivity(Context context, int orderId) {
        Intent intent = new Intent(context, ActivityMallOrderCancel.class);
        intent.putExtra(INTENT_ORDER_ID, orderId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        setContentView(R.layout.activity_mall_order_cancel);
        initVariable();
        initView();
        initListener();
    }

    @Override
    protected void onDestroy() {
        if (mQueue != null) {
            mQueue.stop();
        }
        super.onDestroy();
    }

    private void initVariable() {
        mActivity = ActivityMallOrderCancel.this;
        mQueue = Volley.newRequestQueue(mActivity);
        // Falls back to 0 when the intent carries no order id.
        mOrderId = getIntent().getIntExtra(INTENT_ORDER_ID, 0);
    }

    private void initView() {
        layBack = findViewById(R.id.lay_title_back);
        layReasons = new View[4];
        layReasons[0] = findViewById(R.id.lay_mall_order_cancel_reason0);
        layReasons[1] = findViewById(R.id.lay_mall_order_cancel_reason1);
        layReasons[2] = findViewById(R.id.lay_mall_order_cancel_reason2);
        layReasons[3] = findViewById(R.id.lay_mall_order_cancel_reason3);
        tvReasons = new TextView[4];
        tvReasons[0] = (TextView) findViewById(R.id.tv_mall_order_cancel_reason0);
        tvReasons[1] = (TextView) findViewById(R.id.tv_mall_order_cancel_reason1);
        tvReasons[2] = (TextView) findViewById(R.id.tv_mall_order_cancel_reason2);
        tvReasons[3] = (TextView) findViewById(R.id.tv_mall_order_cancel_reason3);
        ivReasons = new ImageView[4];
        ivReasons[0] = (ImageView) findViewById(R.id.iv_mall_order_cancel_reason0);
        ivReasons[1] = (ImageView) findViewById(R.id.iv_mall_order_cancel_reason1);
        ivReasons[2] = (ImageView) findViewById(R.id.iv_mall_order_cancel_reason2);
        ivReasons[3] = (ImageView) findViewById(R.id.iv_mall_order_cancel_reason3);
        layConfirm = findViewById(R.id.tv_mall_order_cancel_confirm);
        // Created once and reused, shown and dismissed for each submission.
        dialogWait = DialogUtils.createMallWaitProgressDialog(mActivity, null);
    }

    private void initListener() {
        layBack.setOnClickListener(this);
        for (View layReason : layReasons) {
            layReason.setOnClickListener(this);
        }
        layConfirm.setOnClickListener(this);
    }

    /**
     * Sets the checked drawable on the icon at mCurrentReasonPosition and the unchecked one on the
     * rest; while it is -1 all four stay unchecked.
     */
    private void refreshCheck() {
        for (int i = 0; i < ivReasons.length; i++) {
            if (i == mCurrentReasonPosition) {
                ivReasons[i].setImageResource(R.drawable.ic_mall_cart_item_checked);
            } else {
                ivReasons[i].setImageResource(R.drawable.ic_mall_cart_item_not_checked);
            }
        }
    }

    private void commitCancelToService() {
        // Submitting is refused with a toast until a reason row has been tapped.
        if (mCurrentReasonPosition == -1) {
            ToastUtils.show(R.string.toast_mall_order_cancel_reason_empty);
        } else {
            dialogWait.show();
            HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
            params.put("orderId", String.valueOf(mOrderId));
            // The reason is sent as the row's visible text rather than its index, so the server
            // receives whatever label the layout shows.
            params.put("reason", tvReasons[mCurrentReasonPosition].getText().toString());
            VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/shop/refund/apply", params, new VolleyUtils.OnResponseListener() {
                @Override
                public void onSuccess(String response) {
                    // Dismissed before parsing so the dialog closes on every success path,
                    // including a JSONException.
                    dialogWait.dismiss();
                    try {
                        ItemResponseBase baseResponse = ItemResponseBase.parserBaseResponse(response);
                        if (baseResponse.cn == 0) {
                            ToastUtils.show(R.string.toast_mall_order_cancel_success);
                            // Closing on success keeps the same order from being submitted twice
                            // from this screen.
                            finish();
                        } else {
                            ToastUtils.show(baseResponse.message);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ToastUtils.show(R.string.toast_mall_network_error);
                    }
                }

                @Override
                public void onError(VolleyError error) {
                    dialogWait.dismiss();
                    ToastUtils.show(R.string.toast_mall_network_error);
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        if (v == layBack) {
            finish();
        } else if (v == layConfirm) {
            commitCancelToService();
        } else {
            // Any other clicked view is matched against the reason rows; the return stops at the
            // first match after redrawing the checks.
            for (int i = 0; i < layReasons.length; i++) {
                if (v == layReasons[i]) {
                    mCurrentReasonPosition = i;
                    refreshCheck();
                    return;
                }
            }
        }
    }
}
