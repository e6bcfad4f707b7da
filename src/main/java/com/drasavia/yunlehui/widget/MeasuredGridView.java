/*
 * Measures a GridView at the full height of all its rows instead of the height its parent offers,
 * so a scrolling parent sizes it to its content and the grid never scrolls itself.
 */
package com.drasavia.yunlehui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * 放在 ScrollView 里的 GridView：高度按全部内容测量，不自己滚动
 */
public class MeasuredGridView extends GridView {

    public MeasuredGridView(Context context) {
        super(context);
    }

    public MeasuredGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Integer.MAX_VALUE >> 2 is the largest size the size bits of a MeasureSpec can hold, so
        // AT_MOST with it lets the grid report its whole content height.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
