/*
 * Styles a text view as a fixed-height, wrap-width chip inside a FlowLayout. initTag captures the
 * layout params assigned by the parent, then sets text, horizontal padding, margins, a selector
 * background, color and size. initMargin writes into those captured params, so it works only after
 * initTag has run.
 */
package com.drasavia.yunlehui.mall.view;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.AppCompatTextView;
import android.view.Gravity;
import android.view.ViewGroup;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.utils.ScreenUtils;
import com.drasavia.yunlehui.widget.FlowLayout;

/**
 * @describe 商城首页商品分类子标签
 */
public class TagMallCategorySubItem extends AppCompatTextView {
    /**
     * Params taken from the parent; null until initTag runs.
     */
    private FlowLayout.LayoutParams mLayoutParams;

    public TagMallCategorySubItem(Context context) {
        super(context);
    }

    public void initTag(String tagName) {
        // The cast needs the view already added to a FlowLayout; without params, the margin and
        // height writes below fail.
        mLayoutParams = (FlowLayout.LayoutParams) getLayoutParams();

        setText(tagName);
        initPadding(ScreenUtils.dip2px(getContext(), 10), 0, ScreenUtils.dip2px(getContext(), 10), 0);
        // 15dp left gap between chips and 5dp above and below; no right margin.
        initMargin(ScreenUtils.dip2px(getContext(), 15), ScreenUtils.dip2px(getContext(), 5), 0, ScreenUtils.dip2px(getContext(), 5));
        setBackgroundResource(R.drawable.selector_mall_home_category_sub_tag);
        setTextColor(Color.parseColor("#333333"));
        setGravity(Gravity.CENTER);
        // TextView reads this value as 14sp.
        setTextSize(14);
        // The captured params object is changed in place.
        mLayoutParams.height = ScreenUtils.dip2px(getContext(), 27);
        mLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    public void initPadding(int left, int top, int right, int bottom) {
        setPadding(left, top, right, bottom);
    }

    public void initMargin(int left, int top, int right, int bottom) {
        mLayoutParams.setMargins(left, top, right, bottom);
    }
}
