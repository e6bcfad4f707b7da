/*
 * Measures a ListView to the full height of all its rows, so an enclosing scroll container does
 * the scrolling.
 */
package com.drasavia.yunlehui.mall.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 商店首页放在 ScrollView 里的列表：高度按全部内容测量，不自己滚动
 */
public class ViewMallMeasuredListView extends ListView {

    public ViewMallMeasuredListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // MeasureSpec keeps the mode in the top two bits, so the size is shifted down by two to
        // fit the 30-bit size field; with AT_MOST and a bound this large, ListView measures every
        // row and takes their summed height.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
