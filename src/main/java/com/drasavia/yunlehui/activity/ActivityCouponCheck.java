/*
 * Shows a coupon passed in the launching intent and lets the user redeem it by posting to a check
 * URL that comes from the same intent. onCreate reads both extras, finds the views, wires the
 * clicks and fills the views from the ItemCoupon, with the code split into groups of four. The use
 * button shows a wait dialog and posts through the activity's own Volley queue. A response with cn
 * equal to 0 closes the screen, and the server message is toasted in either case. The queue is
 * stopped in onDestroy.
 */
package com.drasavia.yunlehui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.entity.ItemCoupon;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.tools.DialogUtils;
import com.drasavia.yunlehui.tools.ImageUtils;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.utils.TimeUtils;
import com.drasavia.yunlehui.utils.ToastUtils;

import org.json.JSONException;

public class ActivityCouponCheck extends BaseActivity implements
        View.OnClickListener {

    public static final String INTENT_ITEM = "intent_item";
    public static final String INTENT_CHECK_URL = "intent_check_url";

    private Activity mActivity;
    private RequestQueue mQueue;

    private String mCheckUrl;
    private Dialog dialogWait;

    private ImageView ivCoupon;

    private TextView tvCouponMerchantName;
    private TextView tvCouponTitle;
    private TextView tvInstructions;
    private TextView tvUseTime;
    private TextView tvCode;
    private View layDesUrl;
    private View tvUseCoupon;
    private View layBack;

    private ItemCoupon mItem;

    /**
     * FLAG_ACTIVITY_NEW_TASK allows this to be started from a non-Activity context.
     */
    public static void redirectToActivity(Context context, ItemCoupon item, String checkUrl) {
        Intent intent = new Intent(context, ActivityCouponCheck.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(INTENT_ITEM, item);
        intent.putExtra(INTENT_CHECK_URL, checkUrl);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon_check);
        initVariable();
        initView();
        initListener();
        bindData();
    }

    @Override
    protected void onDestroy() {
        // Stops the queue's dispatchers so queued requests stop running once the screen is
        // destroyed.
        if (mQueue != null) {
            mQueue.stop();
        }
        super.onDestroy();
    }

    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);
        // The intent must carry INTENT_ITEM, because bindData reads its fields without a null
        // check.
        mItem = (ItemCoupon) getIntent().getSerializableExtra(INTENT_ITEM);
        mCheckUrl = getIntent().getStringExtra(INTENT_CHECK_URL);
    }

    private void initView() {
        layBack = findViewById(R.id.lay_title_back);
        ivCoupon = (ImageView) findViewById(R.id.iv_coupon_detail);
        tvCouponMerchantName = (TextView) findViewById(R.id.tv_coupon_detail_merchant);
        tvCouponTitle = (TextView) findViewById(R.id.tv_coupon_detail_title);
        tvUseCoupon = findViewById(R.id.tv_coupon_detail_use_coupon);
        tvCode = (TextView) findViewById(R.id.tv_coupon_detail_code);
        tvUseTime = (TextView) findViewById(R.id.tv_coupon_detail_use_time);
        tvInstructions = (TextView) findViewById(R.id.tv_coupon_detail_instructions);
        layDesUrl = findViewById(R.id.lay_coupon_detail_des_url);

        // Created once and reused for every check; it is shown in checkCouponFromService and
        // dismissed in both callbacks.
        dialogWait = DialogUtils.createProgressDialog(mActivity, null);
    }

    private void initListener() {
        layBack.setOnClickListener(this);
        tvUseCoupon.setOnClickListener(this);
        layDesUrl.setOnClickListener(this);
    }

    private void bindData() {

        ImageUtils.loadImage(mActivity, mItem.merchantLogo, ivCoupon,
                R.drawable.default_img);

        tvCouponMerchantName.setText(mItem.merchantName);

        tvCouponTitle.setText(mItem.title);

        // Both dates are formatted with the same pattern and fill the resource string's two
        // placeholders.
        tvUseTime.setText(getString(
                R.string.txt_coupon_detail_use_time,
                TimeUtils.formatDate(mItem.startTime, "yyyy.MM.dd"),
                TimeUtils.formatDate(mItem.endTime, "yyyy.MM.dd")));

        tvInstructions.setText(mItem.instructions);

        // The description row shows only for a non-empty descUrl, so the layDesUrl click branch is
        // reached only when a URL is present.
        layDesUrl.setVisibility(TextUtils.isEmpty(mItem.descUrl) ? View.GONE
                : View.VISIBLE);

        // Starts with a space and adds a space after every fourth character; for example,
        // "12345678" becomes " 1234 5678 ". A null password leaves just " ".
        String editPassword = " ";

        for (int i = 0; mItem.password != null && i < mItem.password.length(); i++) {
            editPassword = editPassword + mItem.password.charAt(i);
            if (i % 4 == 3) {
                editPassword += " ";
            }
        }

        tvCode.setText(editPassword);

    }

    private void checkCouponFromService() {
        dialogWait.show();
        // No parameters are sent; the request relies on mCheckUrl alone.
        VolleyUtils.post(mQueue, mCheckUrl, null,
                new VolleyUtils.OnResponseListener() {
                    @Override
                    public void onSuccess(String response) {
                        dialogWait.dismiss();
                        try {
                            ItemResponseBase item = ItemResponseBase
                                    .parserBaseResponse(response);
                            // A cn of 0 counts as success and closes the screen; any other value
                            // keeps it open. The server message is shown either way.
                            if (item.cn == 0) {
                                ActivityCouponCheck.this.finish();
                            }
                            ToastUtils.show(item.message);
                        } catch (JSONException e) {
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

    @Override
    public void onClick(View v) {
        // Clicks are dispatched by comparing the view reference with the stored views.
        if (v == layBack) {
            finish();
        } else if (v == tvUseCoupon) {
            checkCouponFromService();
        } else if (v == layDesUrl) {
            ActivityBrowser.redirectToActivity(mActivity, mItem.descUrl, null);
        }
    }
}
