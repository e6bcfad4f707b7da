/*
 * A ViewPager that catches an IllegalArgumentException thrown while intercepting touch events and
 * then reports no interception. The event is left for the child instead of ending in a crash.
 */
package com.drasavia.yunlehui.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 看大图用的ViewPager：PhotoView 双指缩放时 ViewPager 可能抛出 pointerIndex out of range，这里吞掉该异常
 */
public class HackyViewPager extends ViewPager {

    public HackyViewPager(Context context) {
        super(context);
    }

    public HackyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // Only the intercept step is guarded; onTouchEvent is not overridden here.
            return false;
        }
    }
}
