/*
 * Renders the upper part of the goods detail page from the ItemGoodsDetail held by the hosting
 * ActivityMallGoodsDetail. It shows the name, description, price or chosen attribute, the coupon
 * and recommendation rows, an image pager and an optional service time view. The goods data is
 * never cached here; each refresh reads it again from the activity, so the activity redraws after
 * changes by calling bindData or refreshAttribute. Tapping either attribute row asks the activity
 * to show its attribute picker, and tapping the coupon row opens the merchant's nearby detail
 * page. The share areas and pull hint are exposed for the activity to use.
 */
package com.drasavia.yunlehui.mall.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.activity.ActivityNearbyDetail;
import com.drasavia.yunlehui.mall.activity.ActivityMallGoodsDetail;
import com.drasavia.yunlehui.mall.adapter.AdapterMallGoodsDetailImages;
import com.drasavia.yunlehui.mall.entity.ItemGoodsDetail;
import com.drasavia.yunlehui.mall.view.ViewMallGoodsDetailServiceTime;
import com.drasavia.yunlehui.utils.ScreenUtils;
import com.drasavia.yunlehui.widget.autoviewpager.AutoViewPager;
import com.drasavia.yunlehui.widget.autoviewpager.hintview.IconHintView;

import java.text.DecimalFormat;

public class FragmentMallGoodsDetail extends Fragment implements View.OnClickListener {
    private ActivityMallGoodsDetail mActivity;
    private View mView;
    //VIEW
    private View layShareTop, layShareBottom;
    private AutoViewPager vpImages;
    private TextView tvName, tvDescription, tvPrice, tvAttributeAndCount, tvRecommend, tvPull;
    private View layAttributeChoose, layAttributeAndCount, layCoupon, layRecommend;
    private ViewMallGoodsDetailServiceTime layServiceTime;

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflating with a null parent skips the layout root's XML layout params, hence the
        // suppression.
        mView = inflater.inflate(R.layout.fragment_mall_goods_detail, null);
        initVariable();
        initView();
        initListener();
        bindData();
        return mView;
    }

    private void initVariable() {
        // The cast requires the host to be ActivityMallGoodsDetail; all data and actions go
        // through it.
        mActivity = (ActivityMallGoodsDetail) getActivity();
    }

    private void initView() {
        layShareTop = mView.findViewById(R.id.lay_mall_goods_detail_share_top);
        layShareBottom = mView.findViewById(R.id.lay_mall_goods_detail_share_bottom);
        // The bottom share area is sized from the screen width, so a 1080 px wide screen gives it
        // a height of 432 px.
        layShareBottom.getLayoutParams().height = (int) (ScreenUtils.getScreenWidth(mActivity) * 0.4);
        vpImages = (AutoViewPager) mView.findViewById(R.id.vp_mall_goods_detail_images);
        tvName = (TextView) mView.findViewById(R.id.tv_mall_goods_detail_name);
        tvDescription = (TextView) mView.findViewById(R.id.tv_mall_goods_detail_description);
        tvPrice = (TextView) mView.findViewById(R.id.tv_mall_goods_detail_price);
        layAttributeChoose = mView.findViewById(R.id.lay_mall_goods_detail_attribute_choose);
        layAttributeAndCount = mView.findViewById(R.id.lay_mall_goods_detail_attribute_and_count);
        tvAttributeAndCount = (TextView) mView.findViewById(R.id.tv_mall_goods_detail_attribute_and_count);
        layCoupon = mView.findViewById(R.id.lay_mall_goods_detail_coupon);
        layRecommend = mView.findViewById(R.id.lay_mall_goods_detail_recommend);
        tvRecommend = (TextView) mView.findViewById(R.id.tv_mall_goods_detail_recommend);
        layServiceTime = (ViewMallGoodsDetailServiceTime) mView.findViewById(R.id.lay_mall_goods_detail_service_time);
        tvPull = (TextView) mView.findViewById(R.id.tv_mall_goods_detail_pull);
        // Setting the height to the screen width makes the image pager square, e.g. 1080 × 1080
        // px.
        vpImages.getLayoutParams().height = ScreenUtils.getScreenWidth(mActivity);
    }

    private void initListener() {
        layCoupon.setOnClickListener(this);
        layAttributeChoose.setOnClickListener(this);
        layAttributeAndCount.setOnClickListener(this);
    }

    /**
     * Public so the activity can redraw everything after it reloads the goods detail.
     */
    public void bindData() {
        refreshView();
    }

    private void refreshView() {
        final ItemGoodsDetail item = mActivity.getGoodsDetail();
        tvName.setText(item.name);
        tvDescription.setText(item.description);
        refreshAttribute();
        // The coupon row shows only when the goods flags it; its tap target is the merchant page.
        layCoupon.setVisibility(item.isShowCoupon ? View.VISIBLE : View.GONE);
        if (TextUtils.isEmpty(item.recommend)) {
            layRecommend.setVisibility(View.GONE);
        } else {
            layRecommend.setVisibility(View.VISIBLE);
            tvRecommend.setText(item.recommend);
        }
        // A new adapter is built on each bind, so rebinding replaces the whole image set.
        vpImages.setAdapter(new AdapterMallGoodsDetailImages(mActivity, vpImages, item.images));
        // dip2px turns the two dp sizes into pixels for the current screen density before the
        // indicator is built.
        vpImages.setHintView(new IconHintView(mActivity,
                R.drawable.ic_mall_banner_indicator_selected,
                R.drawable.ic_mall_banner_indicator_normal,
                ScreenUtils.dip2px(mActivity, 6.0F),
                ScreenUtils.dip2px(mActivity, 5.0F)));
        // Visibility is also set inside the posted runnable, so the view keeps its earlier state
        // until that runnable runs.
        if (item.isShowServiceTime) {
            // bind after layout so the view's size is known
            layServiceTime.post(new Runnable() {
                @Override
                public void run() {
                    layServiceTime.setVisibility(View.VISIBLE);
                    layServiceTime.bindDate(item.serviceStartTime, item.serviceEndTime,
                            item.serviceTimes);
                }
            });
        } else {
            layServiceTime.setVisibility(View.GONE);
        }
    }

    public void refreshAttribute() {
        // mActivity is set only in initVariable, so calls made before the view is created do
        // nothing.
        if (mActivity != null) {
            ItemGoodsDetail item = mActivity.getGoodsDetail();
            // With no attribute chosen, the choose row and the base price show. Otherwise the
            // chosen row shows "name xN" and the price of the chosen attribute.
            if (item.chosenAttribute == null) {
                layAttributeChoose.setVisibility(View.VISIBLE);
                layAttributeAndCount.setVisibility(View.GONE);
                // The pattern "#.##" keeps at most two decimals and drops trailing zeros, so 12.0
                // shows as "￥12", 12.5 as "￥12.5" and 3.456 as "￥3.46".
                tvPrice.setText(String.format("￥%s", new DecimalFormat("#.##").format(item.price)));
            } else {
                layAttributeChoose.setVisibility(View.GONE);
                layAttributeAndCount.setVisibility(View.VISIBLE);
                tvAttributeAndCount.setText(
                        item.chosenAttribute.name + " " + "x" + item.count);
                tvPrice.setText(String
                        .format("￥%s", new DecimalFormat("#.##").format(item.chosenAttribute.price)));
            }
        }
    }

    public void showPullText(boolean show) {
        // An empty string hides the hint while the view keeps its place in the layout.
        tvPull.setText(show ? getString(R.string.txt_mall_goods_detail_pull_up_for_more) : "");
    }

    public View getShareTopView() {
        return layShareTop;
    }

    public View getShareBottomView() {
        return layShareBottom;
    }

    @Override
    public void onClick(View v) {
        // Both attribute rows open the same picker, whether or not an attribute is already chosen.
        if (v == layAttributeChoose || v == layAttributeAndCount) {
            mActivity.showAttributeView();
        } else if (v == layCoupon) {
            ActivityNearbyDetail.redirectToActivity(mActivity, mActivity.getGoodsDetail().merchantId);
        }
    }
}
