/*
 * A touch listener that turns a SwipeRefreshLayout off while the touched view gets move events,
 * and back on when the gesture ends with up or cancel.
 */
package com.drasavia.yunlehui.widget;

import android.annotation.SuppressLint;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;

/**
 * 子控件滑动时禁用SwipeRefreshLayout，抬起或取消时恢复。
 * <p/>
 * {@link #onTouch(View, MotionEvent)} 避免ScrollView、ListView、GridView在滚动时触发下拉刷新。
 */
public class OnTouchWithoutSwipeRefreshLayout implements View.OnTouchListener {
    private SwipeRefreshLayout mSwipeRefreshLayout;

    public OnTouchWithoutSwipeRefreshLayout(SwipeRefreshLayout swipeRefreshLayout) {
        this.mSwipeRefreshLayout = swipeRefreshLayout;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (mSwipeRefreshLayout != null) {
                    mSwipeRefreshLayout.setEnabled(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mSwipeRefreshLayout != null) {
                    mSwipeRefreshLayout.setEnabled(false);
                }
                break;
        }
        // Returning false leaves the event unconsumed, so the view still scrolls as usual; with a
        // null layout every case does nothing.
        return false;
    }
}
