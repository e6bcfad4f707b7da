/*
 * Extends ScrollView so a single listener hears each new vertical scroll position after the base
 * class has updated it. Horizontal offsets and old positions are dropped.
 */
package com.drasavia.yunlehui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * 能监听滚动位置的 ScrollView
 */
public class ObservableScrollView extends ScrollView {

    public interface OnScrollListener {
        /** 滚动到了 scrollY */
        void onScroll(int scrollY);
    }

    private OnScrollListener mOnScrollListener;

    public ObservableScrollView(Context context) {
        super(context);
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollListener(OnScrollListener listener) {
        mOnScrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mOnScrollListener != null) {
            // t is the new vertical scroll offset in pixels, for example 0 when the content is at
            // its top.
            mOnScrollListener.onScroll(t);
        }
    }
}
