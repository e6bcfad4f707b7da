/*
 * A ListView that enables an attached SwipeRefreshLayout only while the list sits at its very top.
 * It re-checks this on each scroll change, so a pull in the middle of the list scrolls the list
 * instead of starting a refresh.
 */
package com.drasavia.yunlehui.widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * 与下拉刷新共存的ListView：只有列表滚到顶部时才允许下拉刷新
 */
public class SwipeFreeListView extends ListView {
    private SwipeRefreshLayout mSwipeRefreshLayout;

    public SwipeFreeListView(Context context) {
        super(context);
    }

    public SwipeFreeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Until a layout is set, scrolling changes nothing.
     */
    public void setSwipeRefreshLayout(SwipeRefreshLayout swipeRefreshLayout) {
        mSwipeRefreshLayout = swipeRefreshLayout;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mSwipeRefreshLayout != null) {
            View first = getChildAt(0);
            // Being at the top needs position 0 as the first visible item and its view not shifted
            // above the top padding. With no child views, as in an empty list, refresh stays
            // enabled.
            mSwipeRefreshLayout.setEnabled(getFirstVisiblePosition() == 0
                    && (first == null || first.getTop() >= getPaddingTop()));
        }
    }
}
