/*
 * Slides an indicator view sideways as a ViewPager scrolls by rewriting its left margin from a
 * page's scroll offset. Each page must hold a view whose tag is its Integer page index. The
 * indicator must sit in a LinearLayout, because its params are cast once and reused.
 */
package com.drasavia.yunlehui.view;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;

/**
 * ViewPager 指示器的滚动效果
 */
public class PagerIndicatorTransformer implements ViewPager.PageTransformer {
    private View mIndicator;
    private int mWidth;
    private LinearLayout.LayoutParams mParams;
    private int mTaggedPositionViewRes;

    /**
     * @param indicator 指示器
     * @param width 每两个点的距离
     * @param taggedPositionViewRes 标记页码的viewId
     */
    public PagerIndicatorTransformer(View indicator, int width, int taggedPositionViewRes) {
        mIndicator = indicator;
        mWidth = width;
        mParams = (LinearLayout.LayoutParams) indicator.getLayoutParams();
        mTaggedPositionViewRes = taggedPositionViewRes;
    }

    @Override
    public void transformPage(View view, float position) {
        int pagePosition = (Integer) view.findViewById(mTaggedPositionViewRes).getTag();
        // Only pages with an odd tag index move the indicator; for index 1 at position 0.25 with
        // width 40, the margin becomes (1 - 0.25) * 40 = 30.
        if (pagePosition % 2 == 1) {
            mParams.leftMargin = (int) ((pagePosition - position) * mWidth);
            mIndicator.setLayoutParams(mParams);
        }
    }
}
