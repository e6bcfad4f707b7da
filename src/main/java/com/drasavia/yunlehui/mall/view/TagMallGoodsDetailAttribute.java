/*
 * Product-attribute choice tag for a FlowLayout that switches between three stored backgrounds and
 * text colours (normal, checked, disabled) as its state changes. Unlike the fixed-width tags, it
 * takes its width from its text and pads 11dp on each side. initTag must run first, once the view
 * already has FlowLayout.LayoutParams, because it reads them and initMargin changes them.
 * setChecked and setTagEnable only choose among the values that setBackground and setTextColor
 * have saved.
 */
package com.drasavia.yunlehui.mall.view;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.view.Gravity;
import android.view.ViewGroup;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.utils.ScreenUtils;
import com.drasavia.yunlehui.widget.FlowLayout;

/**
 * @describe 商城商品详情页商品属性选择标签
 */
public class TagMallGoodsDetailAttribute extends AppCompatTextView {
    private FlowLayout.LayoutParams mLayoutParams;

    /**
     * Kept apart from isEnabled(), and only setChecked reads it.
     */
    private boolean mIsChecked;
    /**
     * Defaults to false, so setChecked is ignored until setTagEnable(true) runs.
     */
    private boolean mIsTagEnable;
    private int mNormalBgRes;
    private int mCheckedBgRes;
    private int mNotEnableBgRes;
    private int mNormalTextColor;
    private int mCheckedTextColor;
    private int mNotEnableTextColor;

    public TagMallGoodsDetailAttribute(Context context) {
        super(context);
    }

    /**
     * getLayoutParams() must already return FlowLayout.LayoutParams. A null value makes initMargin
     * throw, and another type makes the cast throw.
     */
    public void initTag(String tagName) {
        mLayoutParams = (FlowLayout.LayoutParams) getLayoutParams();
        setText(tagName);
        // The right and bottom margins space the tags apart as the FlowLayout wraps them into
        // rows.
        initMargin(0, 0, ScreenUtils.dip2px(getContext(), 15), ScreenUtils.dip2px(getContext(), 10));
        initPadding(ScreenUtils.dip2px(getContext(), 11), 0, ScreenUtils.dip2px(getContext(), 11), 0);
        setBackground(R.drawable.shape_mall_goods_detail_attribute_normal,
                R.drawable.shape_mall_goods_detail_attribute_checked,
                R.drawable.shape_mall_goods_detail_attribute_not_enable);
        setTextColor(Color.parseColor("#808080"),
                ContextCompat.getColor(getContext(), R.color.mall_base_red),
                Color.parseColor("#cccccc"));
        setGravity(Gravity.CENTER);
        setTextSize(12);
        mLayoutParams.height = ScreenUtils.dip2px(getContext(), 35);
        // Width follows the text plus the 11dp side padding, and the height stays fixed at 35dp.
        mLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    public void initPadding(int left, int top, int right, int bottom) {
        setPadding(left, top, right, bottom);
    }

    /**
     * Changes the stored params object in place, so it needs initTag to have run first.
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
     * Has no effect while the tag is disabled, so the checked style is never shown on a disabled
     * tag.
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
     * Does not reset mIsChecked, so re-enabling shows the normal style whatever isChecked()
     * returns.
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
