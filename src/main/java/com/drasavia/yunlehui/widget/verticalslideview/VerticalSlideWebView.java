/*
 * A WebView that, on each touch down, forbids its ancestors to intercept while the page is
 * scrolled below its top, so an enclosing DragLayout can take over only at the top.
 */
package com.drasavia.yunlehui.widget.verticalslideview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * DragLayout 第二页里的WebView：网页没滚到顶时自己处理滑动，不让 DragLayout 拦截下拉
 */
public class VerticalSlideWebView extends WebView {

    public VerticalSlideWebView(Context context) {
        super(context);
    }

    public VerticalSlideWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && getParent() != null) {
            // Decided once at the down, so the choice holds for the whole gesture.
            getParent().requestDisallowInterceptTouchEvent(getScrollY() > 0);
        }
        return super.dispatchTouchEvent(ev);
    }
}
