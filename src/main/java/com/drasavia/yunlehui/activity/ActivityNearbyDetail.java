/*
 * Shows the detail page of one nearby merchant whose id arrives as an intent extra. onCreate binds
 * the views and click handlers, then posts the merchant id and a stored coordinate to the server
 * behind a progress dialog. A successful parse stores the result in mItem and sends a message to
 * mHandler, whose handleMessage calls refreshUI to fill the page. Clicks other than back are
 * ignored until mItem is set. When the merchant has a discount, a header image is shown and
 * scrolling fades the title bar in over it.
 */
package com.drasavia.yunlehui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.entity.ItemListNearby;
import com.drasavia.yunlehui.entity.ItemNearbyCoupon;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.tools.DialogUtils;
import com.drasavia.yunlehui.tools.ImageUtils;
import com.drasavia.yunlehui.tools.SPUtils;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.tools.location.LocationUtils;
import com.drasavia.yunlehui.utils.ScreenUtils;
import com.drasavia.yunlehui.utils.TimeUtils;
import com.drasavia.yunlehui.utils.ToastUtils;
import com.drasavia.yunlehui.widget.ObservableScrollView;

import java.io.File;
import java.net.URISyntaxException;
import java.util.HashMap;

import org.json.JSONException;

/**
 * Listens to its own clicks and to scroll offsets from the ObservableScrollView, so one onClick
 * compares the clicked view against the bound fields.
 */
public class ActivityNearbyDetail extends BaseActivity implements View.OnClickListener,
        ObservableScrollView.OnScrollListener {

    private Activity mActivity;
    private RequestQueue mQueue;
    private Dialog dialogWait;

    public static final String INTENT_NEARBY_ID = "intent_nearby_id";
    /**
     * The only message code mHandler acts on; any other message is ignored.
     */
    private final int MSG_GET_DATA_SUCCESS = 1001;

    private View layBack;
    private View layDiscount;
    /**
     * Header height in pixels, set only in the discount branch of refreshUI; it stays 0 when the
     * merchant has no discount.
     */
    private int mDiscountHeight;
    /**
     * Title bar height in pixels, read from R.dimen.height_title together with mDiscountHeight, so
     * both are 0 when there is no discount.
     */
    private float mTitleHeight;
    private ImageView ivDiscount;
    private View layTitle;
    private View layTitlePlaceHolder;
    private TextView tvDiscount;
    private TextView tvDiscountUnit;
    private TextView tvName;
    private TextView tvCategory;
    private ImageView ivPics;
    private TextView tvPicsCount;
    private View layCall;
    private View layLocation;
    private TextView tvLocation;
    private View layDerate;
    private TextView tvDerateTitle;
    private TextView tvDerateContent;
    private TextView tvDeratePay;
    private LinearLayout layCoupons;
    private View layDescription;

    private int mNearbyId;
    private ObservableScrollView svNearbyDetail;

    /**
     * Stays null until the server response has been parsed; onClick uses this to ignore clicks on
     * detail rows before the data arrives.
     */
    private ItemListNearby mItem;

    private View.OnClickListener mOnCouponItemClickListener;

    public static void redirectToActivity(Context context, int nearbyId) {
        Intent intent = new Intent(context, ActivityNearbyDetail.class);
        // The new-task flag lets this start from a Context that is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(INTENT_NEARBY_ID, nearbyId);
        context.startActivity(intent);
    }

    // ------------------------------------------- Overrides Methods -------------------------------------------
    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        setContentView(R.layout.activity_nearby_detail);
        initVariable();
        initView();
        initListener();
        // bindData only starts the request, so views are filled later through the handler, after
        // onCreate has returned.
        bindData();
    }

    @Override
    protected void onDestroy() {
        if (mQueue != null) {
            // Stops the queue's dispatchers so no request keeps running after the activity is
            // destroyed.
            mQueue.stop();
        }
        super.onDestroy();
    }

    // ------------------------------------------- Private Methods -------------------------------------------

    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);
        mOnCouponItemClickListener = new OnCouponItemClickListener();
        // A missing extra gives merchant id 0, which is still sent to the server as "0".
        mNearbyId = getIntent().getIntExtra(INTENT_NEARBY_ID, 0);
    }

    private void initView() {
        layBack = findViewById(R.id.lay_title_back);
        layTitle = findViewById(R.id.lay_title);
        layTitlePlaceHolder = findViewById(R.id.lay_nearby_detail_title_placeholder);
        svNearbyDetail = (ObservableScrollView) findViewById(R.id.scroll_nearby_detail);
        layDiscount = findViewById(R.id.lay_nearby_detail_discount);
        ivDiscount = (ImageView) findViewById(R.id.iv_nearby_detail_discount);
        tvDiscount = (TextView) findViewById(R.id.tv_nearby_detail_discount);
        tvDiscountUnit = (TextView) findViewById(R.id.tv_nearby_detail_discount_unit);
        tvName = (TextView) findViewById(R.id.tv_nearby_detail_name);
        tvCategory = (TextView) findViewById(R.id.tv_nearby_detail_category);
        ivPics = (ImageView) findViewById(R.id.iv_nearby_detail_pics);
        tvPicsCount = (TextView) findViewById(R.id.tv_nearby_detail_pics_count);
        layLocation = findViewById(R.id.lay_nearby_detail_location);
        tvLocation = (TextView) findViewById(R.id.tv_nearby_detail_location);
        layCall = findViewById(R.id.lay_nearby_detail_call);
        layDerate = findViewById(R.id.lay_nearby_detail_derate);
        tvDerateTitle = (TextView) findViewById(R.id.tv_nearby_detail_derate_title);
        tvDerateContent = (TextView) findViewById(R.id.tv_nearby_detail_derate_content);
        tvDeratePay = (TextView) findViewById(R.id.tv_nearby_detail_derate_pay);
        layCoupons = (LinearLayout) findViewById(R.id.lay_nearby_detail_coupons);

        layDescription = findViewById(R.id.lay_nearby_detail_description);
    }

    private void initListener() {
        layBack.setOnClickListener(this);
        layDiscount.setOnClickListener(this);
        ivPics.setOnClickListener(this);
        layLocation.setOnClickListener(this);
        layCall.setOnClickListener(this);
        tvDeratePay.setOnClickListener(this);
        layDescription.setOnClickListener(this);

        svNearbyDetail.setOnScrollListener(this);
    }

    private void bindData() {
        getDataFromService();
    }

    private void refreshUI() {
        // With no discount the title stays opaque and the placeholder keeps content below it; with
        // a discount the title starts fully transparent over the header image.
        if (TextUtils.isEmpty(mItem.discountNumber)) {
            // 无折扣，标题不透明
            layTitle.setAlpha(1f);
            layTitlePlaceHolder.setVisibility(View.VISIBLE);

            layDiscount.setVisibility(View.GONE);
        } else {
            // 标题为蒙板，显示图片
            layTitle.setAlpha(0f);
            layTitlePlaceHolder.setVisibility(View.GONE);

            layDiscount.setVisibility(View.VISIBLE);
            tvDiscount.setText(mItem.discountNumber);
            tvDiscountUnit.setText(mItem.discountUnit);
            ImageUtils.loadImage(mActivity, mItem.blurLogo, ivDiscount, 0);
            // The header is 70% of the screen width, for example 1080 px wide gives 756 px, and
            // this also sets the base for the fade in onScroll.
            mDiscountHeight = (int) (ScreenUtils.getScreenWidth(mActivity) * 0.7);
            layDiscount.getLayoutParams().height = mDiscountHeight;
            mTitleHeight = getResources().getDimension(R.dimen.height_title);
        }
        tvName.setText(mItem.name);
        tvCategory.setText(mItem.category);
        // Only the first image is loaded as a thumbnail; the badge shows the count and caps it, so
        // 120 images show "99+".
        if (mItem.images.size() > 0) {
            ImageUtils.loadImage(mActivity, ImageUtils.formatImageUrl(mItem.images.get(0), 100), ivPics,
                    R.drawable.default_nearby);
            tvPicsCount.setVisibility(View.VISIBLE);

            if (mItem.images.size() > 99) {
                tvPicsCount.setText("99+");
            } else {
                tvPicsCount.setText(String.valueOf(mItem.images.size()));
            }
        } else {
            tvPicsCount.setVisibility(View.INVISIBLE);
        }

        // Two spaces separate address and distance, for example "Main St  1.2km"; with an empty
        // distance only the address is shown.
        tvLocation.setText(String.format("%s%s", mItem.address, TextUtils.isEmpty(mItem.distance) ? "" : "  "
                + mItem.distance));

        if (mItem.hasDerate) {
            layDerate.setVisibility(View.VISIBLE);
            // An empty server title falls back to the string resource, while empty content hides
            // its line entirely.
            if (TextUtils.isEmpty(mItem.derateTitle)) {
                tvDerateTitle.setText(R.string.txt_nearby_derate_title);
            } else {
                tvDerateTitle.setText(mItem.derateTitle);
            }
            if (TextUtils.isEmpty(mItem.derateContent)) {
                tvDerateContent.setVisibility(View.GONE);
            } else {
                tvDerateContent.setVisibility(View.VISIBLE);
                tvDerateContent.setText(mItem.derateContent);
            }
        } else {
            layDerate.setVisibility(View.GONE);
        }

        refreshCouponsList();

        // The description row is shown only when a URL exists for onClick to open.
        if (TextUtils.isEmpty(mItem.descUrl)) {
            layDescription.setVisibility(View.GONE);
        } else {
            layDescription.setVisibility(View.VISIBLE);
        }
    }

    private void refreshCouponsList() {
        if (mItem.coupons.size() > 0) {
            layCoupons.setVisibility(View.VISIBLE);
            // Removal starts at index 1, so the first child of the coupons layout is kept and only
            // coupon rows are replaced.
            for (int i = 1; i < layCoupons.getChildCount(); i++) {
                layCoupons.removeViewAt(i);
            }
            for (int i = 0; i < mItem.coupons.size(); i++) {
                ItemNearbyCoupon coupon = mItem.coupons.get(i);
                View couponView = View.inflate(mActivity, R.layout.item_nearby_detail_coupon, null);
                ((TextView) couponView.findViewById(R.id.tv_nearby_detail_coupon_name)).setText(coupon.title);
                ((TextView) couponView.findViewById(R.id.tv_nearby_detail_coupon_value)).setText(TimeUtils.formatDate(
                        coupon.startTime, "yyyy.MM.dd - ") + TimeUtils.formatDate(coupon.endTime, "yyyy.MM.dd"));
                // The tag stores the list index, which OnCouponItemClickListener uses to look up
                // the coupon in mItem.coupons.
                couponView.setTag(i);
                couponView.setOnClickListener(mOnCouponItemClickListener);
                layCoupons.addView(couponView);
            }
        } else {
            layCoupons.setVisibility(View.GONE);
        }
    }

    // ------------------------------------------- Service Methods -------------------------------------------
    private void getDataFromService() {
        // The dialog is created once and reused if the request is made again.
        if (dialogWait == null) {
            dialogWait = DialogUtils.createProgressDialog(mActivity, null);
        }
        dialogWait.show();
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("merchantId", "" + mNearbyId);
        // Coordinates default to 0 when none were saved, giving "0.0,0.0" in the request.
        float longitude = SPUtils.getInstance().getFloat("location_longitude", 0);
        float latitude = SPUtils.getInstance().getFloat("location_latitude", 0);
        // The stored values are read before updateLocation is called, so this request sends
        // whatever coordinates were stored beforehand.
        LocationUtils.getInstance().updateLocation();
        params.put("coordinate", longitude + "," + latitude);
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/merchants/get-details", params,
                new VolleyUtils.OnResponseListener() {
                    @Override
                    public void onSuccess(String response) {
                        dialogWait.dismiss();
                        try {
                            ItemResponseBase base = ItemResponseBase.parserBaseResponse(response);
                            // A nonzero cn marks a server-side failure, and its message is shown
                            // as given while mItem stays unchanged.
                            if (base.cn != 0) {
                                // 返回错误消息
                                ToastUtils.show(base.message);
                            } else {
                                // refreshUI runs from the handler rather than directly in this
                                // callback.
                                mItem = ItemListNearby.parserDetail(base.data);
                                mHandler.sendEmptyMessage(MSG_GET_DATA_SUCCESS);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A response that fails to parse is reported the same way as a network
                            // error.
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

    // ------------------------------------------- Listener Methods -------------------------------------------
    @Override
    public void onScroll(int scrollY) {
        // Alpha is (scrollY + 2*title - header) / title, so it is 0 at scrollY = header - 2*title
        // and 1 at header - title. For example, with a 756 px header and a 150 px title bar, alpha
        // is 0 at 456 and 1 at 606. Past header + 500 no update is made.
        if (scrollY < mDiscountHeight + 500) {
            layTitle.setAlpha((scrollY + 2 * mTitleHeight - mDiscountHeight) / mTitleHeight);
        }
    }

    @Override
    public void onClick(View v) {
        // Back is checked before the null check so the page can always be closed, even while
        // loading.
        if (v == layBack) {
            finish();
        } else if (mItem == null) {
            return;
        } else if (v == layDiscount) {
            // The browser title is the discount number joined with its unit, for example "8" and
            // "折" give "8折".
            ActivityBrowser.redirectToActivityNearby(mActivity, mItem.discountUrl, mItem.discountNumber
                    + mItem.discountUnit, mItem.logo);
        } else if (v == ivPics) {
            // The album opens only when there is at least one image.
            if (mItem.images.size() > 0) {
                ActivityImageGridViewer
                        .redirectToActivity(mActivity, mItem.images, "商家相册");
            }
        } else if (v == layLocation) {
            openMap();
        } else if (v == layCall) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_DIAL);
            // ACTION_DIAL only opens the dialer with the number filled in; the user still has to
            // place the call.
            intent.setData(Uri.parse("tel:" + mItem.phone));
            startActivity(intent);
        } else if (v == tvDeratePay) {
            ActivityBrowser.redirectToActivity(mActivity, mItem.derateUrl, mItem.derateTitle);
        } else if (v == layDescription) {
            ActivityBrowser.redirectToActivity(mActivity, mItem.descUrl, getString(R.string.txt_nearby_description));
        }
    }

    @SuppressLint("SdCardPath")
    private void openMap() {
        // A coordinate of exactly 0 on either axis counts as no location, and a toast is shown
        // instead.
        if (mItem.latitude != 0.0 && mItem.longitude != 0.0) {
            // The map app is detected by checking whether its data directory exists; if found, a
            // marker intent is built with latitude,longitude and the name and address as title and
            // content.
            if (new File("/data/data/com.baidu.BaiduMap").exists()) {
                Intent intent;
                try {
                    intent = Intent.getIntent("intent://map/marker?location=" + mItem.latitude + ","
                            + mItem.longitude + "&title=" + mItem.name + "&content=" + mItem.address
                            + "&src=示例公司|示例应用#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end");
                    startActivity(intent);
                } catch (URISyntaxException e) {
                    // A malformed intent URI is only logged, so the click then does nothing.
                    e.printStackTrace();
                }
            } else {
                // Without the map app, the location URL from the server is opened with a view
                // intent.
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(mItem.locationUrl));
                startActivity(intent);
            }

        } else {
            ToastUtils.show(R.string.toast_nearby_empty_location);
        }
    }

    // ------------------------------------------- Self Defined Classes -------------------------------------------

    class OnCouponItemClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The tag set in refreshCouponsList is the index into mItem.coupons.
            int position = (Integer) v.getTag();
            ItemNearbyCoupon coupon = mItem.coupons.get(position);
            ActivityCouponDetail.redirectToActivityGet(mActivity, coupon.couponId);
        }
    }

    // ------------------------------------------- Msg Handler -------------------------------------------
    @SuppressLint("handlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_GET_DATA_SUCCESS:
                    refreshUI();
                    break;
                default:
                    break;
            }
        }
    };
}
