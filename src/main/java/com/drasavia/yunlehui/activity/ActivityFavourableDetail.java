/*
 * Shows one coupon fetched by its ids and lets the user claim it, or go to use it when it is
 * already held. `onCreate` reads the ids from the Intent, binds the views, then posts
 * `get-coupons-one`. `bindData` fills the views and picks the visible button. A successful claim
 * via `receive-coupons` reloads the coupon, so the buttons are recomputed from the server state.
 * The page owns its own Volley queue and stops it in `onDestroy`.
 */
package com.drasavia.yunlehui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.entity.ItemListFavourable;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.tools.DialogUtils;
import com.drasavia.yunlehui.tools.ImageUtils;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.tools.parser.JsonParserFavourableList;
import com.drasavia.yunlehui.utils.TimeUtils;
import com.drasavia.yunlehui.utils.ToastUtils;

import java.util.HashMap;

import org.json.JSONException;

/**
 * 优惠详情：展示一张优惠券，未领取时可领取，已领取（我的优惠）时可去使用
 */
public class ActivityFavourableDetail extends BaseActivity implements View.OnClickListener {
    private static final String INTENT_COUPONS_ID = "couponsId";
    private static final String INTENT_MERCHANT_ID = "merchantId";
    private static final String INTENT_SERVICE_ID = "serviceId";
    private static final String INTENT_DETAILED_ID = "detailedId";
    private static final String INTENT_FROM_MINE = "fromMine";

    private Activity mActivity;
    private RequestQueue mQueue;
    private Dialog dialogWait;

    private LinearLayout layBack;
    private ImageView ivLogo;
    private TextView tvMoney, tvType, tvPlace, tvContent, tvCount, tvTime;
    private TextView tvTake, tvUse;

    private int mCouponsId, mMerchantId, mServiceId, mDetailedId;
    private boolean isFromMine;
    private ItemListFavourable mItem;

    /**
     * 商家优惠列表、推送进入
     */
    public static void redirectToActivity(Context context, int couponsId, int merchantId, int serviceId, int detailedId) {
        // NEW_TASK lets this start from a non-Activity context such as a push handler.
        Intent intent = new Intent(context, ActivityFavourableDetail.class);
        intent.putExtra(INTENT_COUPONS_ID, couponsId);
        intent.putExtra(INTENT_MERCHANT_ID, merchantId);
        intent.putExtra(INTENT_SERVICE_ID, serviceId);
        intent.putExtra(INTENT_DETAILED_ID, detailedId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * 开门结果页的优惠进入
     */
    public static void redirectToActivity(Context context, ItemListFavourable item, int merchantId, int serviceId) {
        // Uses the item's own coupon and detail ids.
        redirectToActivity(context, item.id, merchantId, serviceId, item.detailedId);
    }

    /**
     * 我的优惠进入：已领取的优惠，可去使用
     */
    public static void redirectFromMyFavourableToActivity(Context context, int couponsId, int merchantId, int serviceId, int detailedId) {
        Intent intent = new Intent(context, ActivityFavourableDetail.class);
        intent.putExtra(INTENT_COUPONS_ID, couponsId);
        intent.putExtra(INTENT_MERCHANT_ID, merchantId);
        intent.putExtra(INTENT_SERVICE_ID, serviceId);
        intent.putExtra(INTENT_DETAILED_ID, detailedId);
        // Marks the coupon as already held, so `bindData` shows the use button instead of the
        // claim button.
        intent.putExtra(INTENT_FROM_MINE, true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favourable_detail);
        initVariable();
        initView();
        initListener();
        requestData();
    }

    @Override
    protected void onDestroy() {
        if (mQueue != null) {
            // Stopping the page's own queue means no response is delivered after the page is gone.
            mQueue.stop();
        }
        super.onDestroy();
    }

    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(this);
        // Missing extras default to 0 and are sent as "0".
        mCouponsId = getIntent().getIntExtra(INTENT_COUPONS_ID, 0);
        mMerchantId = getIntent().getIntExtra(INTENT_MERCHANT_ID, 0);
        mServiceId = getIntent().getIntExtra(INTENT_SERVICE_ID, 0);
        mDetailedId = getIntent().getIntExtra(INTENT_DETAILED_ID, 0);
        isFromMine = getIntent().getBooleanExtra(INTENT_FROM_MINE, false);
    }

    private void initView() {
        layBack = (LinearLayout) findViewById(R.id.lay_favourable_detail_back);
        ivLogo = (ImageView) findViewById(R.id.iv_favourable_detail_logo);
        tvMoney = (TextView) findViewById(R.id.tv_favourable_detail_money);
        tvType = (TextView) findViewById(R.id.tv_favourable_detail_type);
        tvPlace = (TextView) findViewById(R.id.tv_favourable_detail_place);
        tvContent = (TextView) findViewById(R.id.tv_favourable_detail_content);
        tvCount = (TextView) findViewById(R.id.tv_favourable_detail_count);
        tvTime = (TextView) findViewById(R.id.tv_favourable_detail_time);
        tvTake = (TextView) findViewById(R.id.tv_favourable_detail_take);
        tvUse = (TextView) findViewById(R.id.tv_favourable_detail_use);
        dialogWait = DialogUtils.createProgressDialog(this, null);
    }

    private void initListener() {
        layBack.setOnClickListener(this);
        tvTake.setOnClickListener(this);
        tvUse.setOnClickListener(this);
    }

    /**
     * The shared base parameters plus the coupon, merchant and merchant-service ids. `requestData`
     * also adds detailedId; claiming does not.
     */
    private HashMap<String, String> getCouponsParams() {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("couponsId", "" + mCouponsId);
        params.put("merchantId", "" + mMerchantId);
        params.put("merchantServiceId", "" + mServiceId);
        return params;
    }

    /**
     * 获取一张优惠券
     */
    private void requestData() {
        dialogWait.show();
        HashMap<String, String> params = getCouponsParams();
        params.put("detailedId", "" + mDetailedId);
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/merchant/service/coupons/get-coupons-one", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                dialogWait.dismiss();
                try {
                    ItemResponseBase base = ItemResponseBase.parserBaseResponse(response);
                    // A `cn` of 0 is success; any other value shows the server's message.
                    if (base.cn == 0) {
                        mItem = JsonParserFavourableList.parserFavourable(response);
                        bindData();
                    } else {
                        ToastUtils.show(base.message);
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
        });
    }

    private void bindData() {
        tvMoney.setText(mItem.money);
        tvType.setText(mItem.type);
        tvPlace.setText(mItem.place);
        tvContent.setText(mItem.content);
        tvCount.setText(getString(R.string.coupons_favourable_detail_count, mItem.receivedCount));
        // `overDueTime` is multiplied by 1000 before formatting, so 86400 becomes 86400000.
        tvTime.setText(getString(R.string.coupons_favourable_detail_time, TimeUtils.formatDate(mItem.overDueTime * 1000, "yyyy.MM.dd")));
        ImageUtils.loadImage(mActivity, mItem.logo, ivLogo, R.drawable.default_img);
        // 我的优惠或已领取：去使用；否则领取
        boolean hasGot = isFromMine || mItem.state == 2;
        tvTake.setVisibility(hasGot ? View.GONE : View.VISIBLE);
        tvUse.setVisibility(hasGot && mItem.status != 2 && mItem.status != 255 ? View.VISIBLE : View.GONE);
    }

    /**
     * 领取优惠券
     */
    private void takeCoupons() {
        dialogWait.show();
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/merchant/service/coupons/receive-coupons", getCouponsParams(), new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                dialogWait.dismiss();
                try {
                    ItemResponseBase base = ItemResponseBase.parserBaseResponse(response);
                    ToastUtils.show(base.message);
                    if (base.cn == 0) {
                        // On success the coupon is fetched again, so the new state drives which
                        // button shows.
                        requestData();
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
        });
    }

    @Override
    public void onClick(View v) {
        if (v == layBack) {
            finish();
        } else if (v == tvTake) {
            takeCoupons();
        } else if (v == tvUse) {
            // Passes the coupon loaded by `requestData`.
            ActivityUseFavourable.redirectToActivity(mActivity, mItem);
        }
    }
}
