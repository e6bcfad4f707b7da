/*
 * A ViewPager that moves one page forward every PLAY_DELAY milliseconds through a posted Runnable,
 * and pauses while a finger is down or the view is detached. Setting an adapter registers a data
 * observer and, for a LoopPagerAdapter, jumps without animation to its middle start page. Data
 * changes and page selections refresh an optional IconHintView, which is added as a decor child at
 * the bottom. Each step reschedules itself through startPlay, which first removes any pending post
 * so that at most one is queued.
 */
package com.drasavia.yunlehui.widget.autoviewpager;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;

import com.drasavia.yunlehui.widget.autoviewpager.adapter.LoopPagerAdapter;
import com.drasavia.yunlehui.widget.autoviewpager.hintview.IconHintView;

/**
 * 自动轮播的ViewPager：配合 LoopPagerAdapter 无限循环，每隔几秒翻到下一页，手指按住时暂停；
 * 底部可放一个页码指示 IconHintView
 */
public class AutoViewPager extends ViewPager {
    /** 翻页间隔 */
    private static final long PLAY_DELAY = 4000;

    /**
     * Null when no hint is shown; updateHint then does nothing.
     */
    private IconHintView mHintView;

    /**
     * One autoplay step. It calls startPlay at the end, so playing continues only while the
     * adapter has more than one page.
     */
    private final Runnable mPlayNext = new Runnable() {
        @Override
        public void run() {
            PagerAdapter adapter = getAdapter();
            if (adapter != null && adapter.getCount() > 1) {
                int next = getCurrentItem() + 1;
                // Example: 3 real pages give a loop adapter of 600 pages starting at 300. Reaching
                // next = 600 jumps to 300 + 600 % 3 = 300, the same real page 0, without
                // animation.
                if (next >= adapter.getCount() && adapter instanceof LoopPagerAdapter) {
                    // 到了最后一页，无动画地跳回中间同一位置
                    setCurrentItem(((LoopPagerAdapter) adapter).getStartItem() + next % ((LoopPagerAdapter) adapter).getRealCount(), false);
                } else {
                    // For a plain adapter the modulo wraps the last page back to 0 with animation,
                    // e.g. 5 pages and current 4 give next 0. For a loop adapter next is already
                    // in range and the modulo leaves it unchanged.
                    setCurrentItem(next % adapter.getCount(), true);
                }
            }
            startPlay();
        }
    };

    /**
     * Keeps the hint and the timer in step with adapter data. It is registered on each adapter in
     * setAdapter.
     */
    private final DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            updateHint();
            startPlay();
        }
    };

    /**
     * Added once in the constructor, so every page selection, whether by swipe or by autoplay,
     * updates the hint.
     */
    private final OnPageChangeListener mHintListener = new SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            updateHint();
        }
    };

    public AutoViewPager(Context context) {
        this(context, null);
    }

    public AutoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        addOnPageChangeListener(mHintListener);
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        // Unregisters from the old adapter first, so its later changes no longer reach this pager.
        if (getAdapter() != null) {
            getAdapter().unregisterDataSetObserver(mDataObserver);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerDataSetObserver(mDataObserver);
        }
        // Comes after super.setAdapter because setCurrentItem works against the new adapter's page
        // count.
        if (adapter instanceof LoopPagerAdapter) {
            setCurrentItem(((LoopPagerAdapter) adapter).getStartItem(), false);
        }
        // Both also run for a null adapter: updateHint returns early and startPlay only cancels
        // the pending step.
        updateHint();
        startPlay();
    }

    /** 设置页码指示，null 时去掉 */
    public void setHintView(IconHintView hintView) {
        // The previous hint is removed, so at most one hint child exists.
        if (mHintView != null) {
            removeView(mHintView);
        }
        mHintView = hintView;
        if (hintView != null) {
            LayoutParams lp = new LayoutParams();
            lp.width = LayoutParams.WRAP_CONTENT;
            lp.height = LayoutParams.WRAP_CONTENT;
            // ViewPager lays out children marked with the DecorView annotation, as IconHintView
            // is, by their gravity rather than as pages.
            lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            addView(hintView, lp);
            updateHint();
        }
    }

    private void updateHint() {
        PagerAdapter adapter = getAdapter();
        if (mHintView == null || adapter == null) {
            return;
        }
        // A loop adapter uses the real page count, so the position modulo count maps, for example,
        // item 302 of a 3-page loop to dot 2. The zero check avoids division by zero.
        int count = adapter instanceof LoopPagerAdapter ? ((LoopPagerAdapter) adapter).getRealCount() : adapter.getCount();
        mHintView.initView(count, count == 0 ? 0 : getCurrentItem() % count);
    }

    private void startPlay() {
        // Cancelling first means that repeated calls from data changes, touch-up and attach never
        // stack several pending steps.
        removeCallbacks(mPlayNext);
        // Nothing is scheduled while detached; onAttachedToWindow starts playing again.
        if (isAttachedToWindow() && getAdapter() != null && getAdapter().getCount() > 1) {
            postDelayed(mPlayNext, PLAY_DELAY);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        // Pressing removes the pending step so the page does not turn under the finger. Lifting or
        // cancelling restarts the full delay.
        if (action == MotionEvent.ACTION_DOWN) {
            removeCallbacks(mPlayNext);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            startPlay();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startPlay();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops autoplay while detached; it resumes in onAttachedToWindow.
        removeCallbacks(mPlayNext);
        super.onDetachedFromWindow();
    }
}
