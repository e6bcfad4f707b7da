/*
 * Displays one coupon in one of two modes: Get, for a merchant coupon the user can claim, or Use,
 * for a coupon the user already holds. onCreate reads the mode and id from the intent, finds the
 * views and attaches listeners. Every onResume sends a POST whose endpoint and id parameter depend
 * on the mode. A successful reply is parsed into mItem, and a message to mHandler then runs
 * refreshUI, which sets colours, visibility, the redeem code or QR image and the list of other
 * coupons. Clicks that need coupon data do nothing until mItem is set, and the title bar fades in
 * as the content scrolls.
 */
package com.drasavia.yunlehui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.entity.ItemCoupon;
import com.drasavia.yunlehui.entity.ItemNearbyCoupon;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.mall.activity.ActivityMallHome;
import com.drasavia.yunlehui.tools.DialogUtils;
import com.drasavia.yunlehui.tools.ImageUtils;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.utils.ScreenUtils;
import com.drasavia.yunlehui.utils.TimeUtils;
import com.drasavia.yunlehui.utils.ToastUtils;
import com.drasavia.yunlehui.widget.ObservableScrollView;
import com.google.zxing.WriterException;
import com.zbar.lib.encode.EncodingHandler;

import java.util.HashMap;

import org.json.JSONException;

/**
 * Serves as its own click and scroll listener. initVariable reads the mode and id from intent
 * extras, so the screen should be started through the two redirect helpers below.
 */
public class ActivityCouponDetail extends BaseActivity implements View.OnClickListener, ObservableScrollView.OnScrollListener {
    public static final String INTENT_TYPE = "intent_type";
    public static final String INTENT_COUPON_ID = "intent_coupon_id";

    /**
     * Selects the request endpoint, the name of the id parameter, the background colour and which
     * action button can appear.
     */
    public enum Type {Get, Use}

    private Activity mActivity;
    private RequestQueue mQueue;
    private View.OnClickListener mOnCouponItemClickListener;

    private View layBack;
    private View layTitleBg;
    private ObservableScrollView svCoupon;

    private ImageView ivCoupon;
    private TextView tvCouponMerchantName;
    private View layMallFlag;
    private TextView tvCouponTitle;
    private View tvGetCoupon;
    private View tvUseCoupon;
    private ImageView ivQRCode;
    private View layCode;
    private TextView tvCode;
    private TextView tvStatus;
    private TextView tvUseTime;
    private TextView tvInstructions;
    private View layDesUrl;
    private View layMerchant;
    private ImageView ivMerchant;
    private TextView tvMerchant;
    private TextView tvMerchantDetail;
    private LinearLayout layOtherCoupons;

    private Dialog dialogWait;

    private Type mType;
    /**
     * Its meaning depends on the mode: it is sent as "couponId" in Get mode and as "id" in Use
     * mode. It is 0 when the extra is missing.
     */
    private int mCouponId;
    /**
     * Stays null until the first successful fetch. onClick and refreshUI check it before reading
     * any field.
     */
    private ItemCoupon mItem;

    /**
     * The what-code sent from the fetch callback to mHandler to ask for a UI refresh.
     */
    private final int MSG_GET_DATA_SUCCESS = 1001;

    /**
     * FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start the screen. The other-coupon rows
     * also use this helper to open a nearby coupon in Get mode.
     */
    public static void redirectToActivityGet(Context context, int couponId) {
        Intent intent = new Intent(context, ActivityCouponDetail.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(INTENT_TYPE, Type.Get);
        intent.putExtra(INTENT_COUPON_ID, couponId);
        context.startActivity(intent);
    }

    /**
     * Opens a held coupon. The id is sent to the server under the "id" parameter, not "couponId".
     */
    public static void redirectToActivityUse(Context context, int id) {
        Intent intent = new Intent(context, ActivityCouponDetail.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(INTENT_TYPE, Type.Use);
        intent.putExtra(INTENT_COUPON_ID, id);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon_detail);
        // initVariable must run first: initView passes mActivity to the progress dialog, and
        // initListener needs the views that initView finds.
        initVariable();
        initView();
        initListener();
    }

    @Override
    public void onResume() {
        // The fetch runs on every resume, not just on create, so coming back to the screen reloads
        // the coupon and redraws it.
        bindData();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Stops the queue's dispatch threads so that no further requests are handled after the
        // screen is gone.
        if (mQueue != null) {
            mQueue.stop();
        }
        super.onDestroy();
    }

    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);
        mOnCouponItemClickListener = new OnCouponItemClickListener();
        // When the extra is absent, mType is null. refreshUI then applies neither colour branch,
        // and getDataFromService takes its non-Get path (Use endpoint and "id" parameter).
        mType = (Type) getIntent().getSerializableExtra(INTENT_TYPE);
        mCouponId = getIntent().getIntExtra(INTENT_COUPON_ID, 0);
    }

    private void initView() {
        layTitleBg = findViewById(R.id.lay_title_bg);
        layBack = findViewById(R.id.lay_title_back);
        svCoupon = (ObservableScrollView) findViewById(R.id.sv_coupon_detail);
        ivCoupon = (ImageView) findViewById(R.id.iv_coupon_detail);
        layMallFlag = findViewById(R.id.lay_coupon_detail_mall_flag);
        tvCouponMerchantName = (TextView) findViewById(R.id.tv_coupon_detail_merchant);
        tvCouponTitle = (TextView) findViewById(R.id.tv_coupon_detail_title);
        tvGetCoupon = findViewById(R.id.tv_coupon_detail_get_coupon);
        tvUseCoupon = findViewById(R.id.tv_coupon_detail_use_coupon);
        ivQRCode = (ImageView) findViewById(R.id.iv_coupon_detail_qr_code);
        layCode = findViewById(R.id.lay_coupon_detail_code);
        tvCode = (TextView) findViewById(R.id.tv_coupon_detail_code);
        tvStatus = (TextView) findViewById(R.id.tv_coupon_detail_status);
        tvUseTime = (TextView) findViewById(R.id.tv_coupon_detail_use_time);
        tvInstructions = (TextView) findViewById(R.id.tv_coupon_detail_instructions);
        layDesUrl = findViewById(R.id.lay_coupon_detail_des_url);
        layMerchant = findViewById(R.id.lay_coupon_detail_merchant);
        ivMerchant = (ImageView) findViewById(R.id.iv_coupon_detail_merchant);
        tvMerchant = (TextView) findViewById(R.id.tv_coupon_detail_merchant_name);
        tvMerchantDetail = (TextView) findViewById(R.id.tv_coupon_detail_merchant_detail);
        layOtherCoupons = (LinearLayout) findViewById(R.id.lay_coupon_detail_other_coupons);
        // One dialog is created and shared. Each request shows it and dismisses it in both its
        // success and error callbacks.
        dialogWait = DialogUtils.createProgressDialog(mActivity, null);
    }

    private void initListener() {
        layBack.setOnClickListener(this);
        tvGetCoupon.setOnClickListener(this);
        tvUseCoupon.setOnClickListener(this);
        layDesUrl.setOnClickListener(this);
        layMerchant.setOnClickListener(this);

        svCoupon.setOnScrollListener(this);
    }

    private void bindData() {
        getDataFromService();
    }

    private void refreshUI() {
        // Mode styling runs before the null check on mItem. In Use mode only the get button is
        // hidden here; the other widgets are set from the coupon status below.
        if (mType == Type.Get) {
            layTitleBg.setBackgroundColor(Color.parseColor("#ffb618"));
            svCoupon.setBackgroundColor(Color.parseColor("#ffb618"));
            tvGetCoupon.setVisibility(View.VISIBLE);
            tvUseCoupon.setVisibility(View.GONE);
            ivQRCode.setVisibility(View.GONE);
            layDesUrl.setVisibility(View.GONE);
            tvStatus.setVisibility(View.GONE);
        } else if (mType == Type.Use) {
            layTitleBg.setBackgroundColor(Color.parseColor("#4da5e9"));
            svCoupon.setBackgroundColor(Color.parseColor("#4da5e9"));
            tvGetCoupon.setVisibility(View.GONE);
        }

        // With no coupon data, the use-time line is hidden and the merchant section and
        // other-coupon rows are left as they were.
        if (mItem == null) {
            tvUseTime.setVisibility(View.GONE);
            return;
        }
        {
            // Top information
            tvUseTime.setVisibility(View.VISIBLE);
            ImageUtils.loadImage(mActivity, mItem.merchantLogo, ivCoupon, R.drawable.default_img);
            tvCouponMerchantName.setText(mItem.merchantName);
            tvCouponTitle.setText(mItem.title);
            tvUseTime.setText(getString(R.string.txt_coupon_detail_use_time, TimeUtils.formatDate(mItem.startTime, "yyyy.MM.dd"), TimeUtils.formatDate(mItem.endTime, "yyyy.MM.dd")));
            layMallFlag.setVisibility(mItem.isFromMall ? View.VISIBLE : View.INVISIBLE);
            // bottom information
            tvInstructions.setText(mItem.instructions);
            layDesUrl.setVisibility(TextUtils.isEmpty(mItem.descUrl) ? View.GONE : View.VISIBLE);
            // For a claimed coupon, a mall coupon shows the use button, which opens the store. Any
            // other coupon shows its password as a QR image.
            if (mItem.status == ItemCoupon.Status.Got) {
                if (mItem.isFromMall) {
                    tvUseCoupon.setVisibility(View.VISIBLE);
                    ivQRCode.setVisibility(View.GONE);
                } else {
                    tvUseCoupon.setVisibility(View.GONE);
                    ivQRCode.setVisibility(View.VISIBLE);
                    int screenWidth = ScreenUtils.getScreenWidth(mActivity);
                    // The QR view and bitmap are both half the screen width. For example, a 1080
                    // px screen gives a 540 by 540 view and a 540 px bitmap.
                    ivQRCode.getLayoutParams().width = screenWidth / 2;
                    ivQRCode.getLayoutParams().height = screenWidth / 2;
                    // An empty password leaves the QR view showing whatever image it had. An
                    // encoding failure is only logged.
                    if (!TextUtils.isEmpty(mItem.password)) {
                        try {
                            Bitmap bitmap = EncodingHandler.createQRCode(mItem.password, screenWidth / 2);
                            ivQRCode.setImageBitmap(bitmap);
                        } catch (WriterException e) {
                            e.printStackTrace();
                        }
                    }
                }
                tvGetCoupon.setVisibility(View.GONE);
                layCode.setVisibility(View.VISIBLE);
                // The code starts with a space and gets a space after every fourth character. For
                // "12345678": i=0..3 gives " 1234", i=3 adds a space, i=4..7 gives "5678", and i=7
                // adds a final space, so the result is " 1234 5678 ". A null password leaves just
                // " ".
                String code = " ";
                for (int i = 0; mItem.password != null && i < mItem.password.length(); i++) {
                    code += mItem.password.charAt(i);
                    if (i % 4 == 3)
                        code += " ";
                }
                tvCode.setText(code);
                tvStatus.setVisibility(View.GONE);
            } else if (mItem.status != ItemCoupon.Status.Normal) {
                tvGetCoupon.setVisibility(View.GONE);
                tvUseCoupon.setVisibility(View.GONE);
                layCode.setVisibility(View.GONE);
                ivQRCode.setVisibility(View.GONE);
                tvStatus.setVisibility(View.VISIBLE);
                if (mItem.status == ItemCoupon.Status.Used) {
                    tvStatus.setText(R.string.txt_coupon_detail_status_used);
                } else if (mItem.status == ItemCoupon.Status.Overdue) {
                    tvStatus.setText(R.string.txt_coupon_detail_status_overdue);
                } else if (mItem.status == ItemCoupon.Status.Disable) {
                    tvStatus.setText(R.string.txt_coupon_detail_status_disable);
                }
            }
        }
        {
            // Merchant
            ImageUtils.loadImage(mActivity, mItem.merchantLogo, ivMerchant, R.drawable.default_img);
            tvMerchant.setText(mItem.merchantName);
            tvMerchantDetail.setText(mItem.merchantDes);
            refreshMerchant();
        }
    }

    @SuppressLint("InflateParams")
    private void refreshMerchant() {
        // refreshUI runs after every successful fetch, so the old rows are cleared first. Without
        // this, each resume would add the rows again.
        layOtherCoupons.removeAllViews();
        // The derate row, when there is one, always comes first, and clicking it opens derateUrl
        // in the in-app browser.
        if (mItem.hasDerate) {
            View view = LayoutInflater.from(mActivity).inflate(R.layout.item_coupon_detail_other_coupon, null);
            ImageView iv = (ImageView) view.findViewById(R.id.iv_coupon_detail_other_coupon);
            TextView tvTitle = (TextView) view.findViewById(R.id.tv_coupon_detail_other_title);
            TextView tvDetail = (TextView) view.findViewById(R.id.tv_coupon_detail_other_detail);
            iv.setImageResource(R.drawable.ic_nearby_detail_derate);
            tvTitle.setText(mItem.derateTitle);
            tvDetail.setText(mItem.derateContent);
            view.setOnClickListener(new OnDerateClickListener());
            layOtherCoupons.addView(view);
        }
        // Each nearby coupon gets a row tagged with its list index, and the shared listener uses
        // that index to look the coupon up. The detail text is cleared on purpose, since nearby
        // coupons fill only the title.
        for (int i = 0; i < mItem.nearbyCoupons.size(); i++) {
            View view = LayoutInflater.from(mActivity).inflate(R.layout.item_coupon_detail_other_coupon, null);
            ImageView iv = (ImageView) view.findViewById(R.id.iv_coupon_detail_other_coupon);
            TextView tvTitle = (TextView) view.findViewById(R.id.tv_coupon_detail_other_title);
            TextView tvDetail = (TextView) view.findViewById(R.id.tv_coupon_detail_other_detail);
            iv.setImageResource(R.drawable.ic_nearby_detail_coupon);
            ItemNearbyCoupon coupon = mItem.nearbyCoupons.get(i);
            tvTitle.setText(coupon.title);
            tvDetail.setText("");
            view.setTag(i);
            view.setOnClickListener(mOnCouponItemClickListener);
            layOtherCoupons.addView(view);
        }
    }

    private void getDataFromService() {
        dialogWait.show();
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        // The mode picks both the parameter name and the endpoint. Get sends "couponId" to the
        // merchant service, and any other mode sends "id" to the user service.
        if (mType == Type.Get)
            params.put("couponId", String.valueOf(mCouponId));
        else
            params.put("id", String.valueOf(mCouponId));
        String url = Constants.URL_ROOT + (mType == Type.Get ? "/app/merchant/service/coupon/getOneCoupon" : "/app/users/getOneCoupon");
        VolleyUtils.post(mQueue, url, params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                dialogWait.dismiss();
                try {
                    ItemResponseBase base = ItemResponseBase.parserBaseResponse(response);
                    // A non-zero cn is a server-side rejection: its message is shown and mItem
                    // keeps its previous value.
                    if (base.cn != 0)
                        ToastUtils.show(base.message);
                    else {
                        mItem = ItemCoupon.parserDetail(base.data);
                        // The UI is refreshed through mHandler. The handler was built on the
                        // thread that created the activity, so refreshUI runs on that thread's
                        // looper.
                        mHandler.sendEmptyMessage(MSG_GET_DATA_SUCCESS);
                    }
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

    /**
     * Claims the coupon named by mCouponId. On success it only shows the server's message; it does
     * not reload mItem or change the buttons.
     */
    private void getCouponFromService() {
        dialogWait.show();
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("couponId", String.valueOf(mCouponId));
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/merchant/service/coupon/receiveCoupon", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                dialogWait.dismiss();
                try {
                    ItemResponseBase base = ItemResponseBase.parserBaseResponse(response);
                    ToastUtils.show(base.message);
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

    @SuppressLint("handlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_GET_DATA_SUCCESS:
                    refreshUI();
                    break;
            }
        }
    };

    @Override
    public void onScroll(int scrollY) {
        // Opacity is the scroll offset divided by 78 dp in pixels. At density 3 that is 234 px, so
        // a scrollY of 117 gives 0.5 and the bar is fully opaque from 234 px on.
        layTitleBg.setAlpha((float) scrollY / ScreenUtils.dip2px(mActivity, 78));
    }

    @Override
    public void onClick(View v) {
        // Back and get work before any data arrives. Every branch after the mItem null check reads
        // coupon fields, so their clicks are ignored until the first fetch succeeds.
        if (v == layBack) {
            finish();
        } else if (v == tvGetCoupon) {
            getCouponFromService();
        } else if (mItem == null) {
            return;
        } else if (v == tvUseCoupon) {
            // A non-zero storeId sends the user to that mall store's home; otherwise the merchant
            // detail screen opens.
            if (mItem.storeId != 0)
                ActivityMallHome.redirectToActivity(mActivity, mItem.storeId, mItem.storeName, mItem.storePhone);
            else
                ActivityNearbyDetail.redirectToActivity(mActivity, mItem.merchantId);
        } else if (v == layDesUrl) {
            ActivityBrowser.redirectToActivity(mActivity,mItem.descUrl,null);
        } else if (v == layMerchant) {
            ActivityNearbyDetail.redirectToActivity(mActivity,mItem.merchantId);
        }
    }

    class OnCouponItemClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The tag is the row index set in refreshMerchant, so it indexes the nearbyCoupons
            // list the rows were built from. The chosen coupon opens in a new detail screen in Get
            // mode.
            int position = (int) v.getTag();
            ItemNearbyCoupon item = mItem.nearbyCoupons.get(position);
            redirectToActivityGet(mActivity, item.couponId);
        }
    }

    class OnDerateClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Opens the derate page for the current coupon in the in-app browser without a title.
            ActivityBrowser.redirectToActivity(mActivity,mItem.derateUrl,null);
        }
    }
}
