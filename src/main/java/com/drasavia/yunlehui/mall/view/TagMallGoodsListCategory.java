/*
 * Goods-list category tag for a FlowLayout that fits three to a row and switches between stored
 * normal, checked and disabled backgrounds and text colours. initTag reads the
 * FlowLayout.LayoutParams the view must already have, and it sets size, margins, zero padding,
 * 14sp text and the normal style. Unlike the other tags, it starts out enabled, so setChecked
 * works as soon as the styles are set. setTagEnable disables it and applies the stored disabled
 * style.
 */
package com.drasavia.yunlehui.mall.view;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.view.Gravity;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.utils.ScreenUtils;
import com.drasavia.yunlehui.widget.FlowLayout;

/**
 * @describe 商城商品列表商品分类标签
 */
public class TagMallGoodsListCategory extends AppCompatTextView {
    private FlowLayout.LayoutParams mLayoutParams;

    private boolean mIsChecked;
    /**
     * Defaults to true here, so setChecked takes effect without any call to setTagEnable first.
     */
    private boolean mIsTagEnable = true;
    private int mNormalBgRes;
    private int mCheckedBgRes;
    private int mNotEnableBgRes;
    private int mNormalTextColor;
    private int mCheckedTextColor;
    private int mNotEnableTextColor;

    public TagMallGoodsListCategory(Context context) {
        super(context);
    }

    /**
     * Throws if the view has no FlowLayout.LayoutParams yet, either from the cast or, when they
     * are null, inside initMargin.
     */
    public void initTag(String tagName) {
        mLayoutParams = (FlowLayout.LayoutParams) getLayoutParams();

        setText(tagName);
        initMargin(ScreenUtils.dip2px(getContext(), 10), ScreenUtils.dip2px(getContext(), 10), 0, 0);
        // Clears all padding so the text centres in the fixed-size box.
        initPadding(0, 0, 0, 0);
        setBackground(R.drawable.shape_mall_goods_detail_attribute_normal,
                R.drawable.shape_mall_goods_detail_attribute_checked,
                R.drawable.shape_mall_goods_detail_attribute_not_enable);
        setTextColor(Color.parseColor("#808080"),
                ContextCompat.getColor(getContext(), R.color.mall_base_red),
                Color.parseColor("#cccccc"));
        setGravity(Gravity.CENTER);
        setTextSize(14);
        mLayoutParams.height = ScreenUtils.dip2px(getContext(), 32);
        // Three per row: with a 1080px screen and 40dp converting to 120px, each tag is (1080 -
        // 120) / 3 = 320px wide.
        mLayoutParams.width = (ScreenUtils.getScreenWidth(getContext()) - ScreenUtils.dip2px(getContext(), 40)) / 3;
    }

    public void initPadding(int left, int top, int right, int bottom) {
        setPadding(left, top, right, bottom);
    }

    /**
     * Needs mLayoutParams from initTag and throws a NullPointerException before that.
     */
    public void initMargin(int left, int top, int right, int bottom) {
        mLayoutParams.setMargins(left, top, right, bottom);
    }

    public void setBackground(int normalRes, int checkedRes, int notEnableRes) {
        this.mNormalBgRes = normalRes;
        this.mCheckedBgRes = checkedRes;
        this.mNotEnableBgRes = notEnableRes;
        setBackgroundResource(mNormalBgRes);
    }

    public void setTextColor(int normalColor, int checkedColor, int notEnableColor) {
        this.mNormalTextColor = normalColor;
        this.mCheckedTextColor = checkedColor;
        this.mNotEnableTextColor = notEnableColor;
        setTextColor(mNormalTextColor);
    }

    public boolean isChecked() {
        return mIsChecked;
    }

    public boolean isTagEnable() {
        return mIsTagEnable;
    }

    /**
     * Ignored while the tag is disabled, so mIsChecked and the look stay unchanged.
     */
    public void setChecked(boolean isChecked) {
        if (isTagEnable()) {
            if (isChecked) {
                setTextColor(mCheckedTextColor);
                setBackgroundResource(mCheckedBgRes);
            } else {
                setTextColor(mNormalTextColor);
                setBackgroundResource(mNormalBgRes);
            }

            mIsChecked = isChecked;
        }
    }

    /**
     * mIsChecked is kept, so after re-enabling the normal style shows even when isChecked() is
     * true.
     */
    public void setTagEnable(boolean isEnable) {
        if (isEnable) {
            setEnabled(true);
            setTextColor(mNormalTextColor);
            setBackgroundResource(mNormalBgRes);
        } else {
            setEnabled(false);
            setTextColor(mNotEnableTextColor);
            setBackgroundResource(mNotEnableBgRes);
        }

        mIsTagEnable = isEnable;
    }
}
