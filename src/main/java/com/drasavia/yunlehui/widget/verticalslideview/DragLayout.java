/*
 * Stacks its children as full-size pages, child i laid out i heights below the first and all
 * shifted up by mOffset. Children handle touches until a vertical drag passes touch slop where the
 * current page cannot scroll further that way; then this layout intercepts, moves every child with
 * the finger and, on release, animates to page 0 or 1 by distance and fling speed. mPage and
 * mOffset are shared by layout, dragging and the animator, and the notifier hears of each page
 * change as its animation starts.
 */
package com.drasavia.yunlehui.widget.verticalslideview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * 上下两页的布局：第一页滑到底后继续上拉，翻到第二页；第二页在顶部时下拉，回到第一页
 */
public class DragLayout extends ViewGroup {

    /** 翻页的通知 */
    public interface PageChangeNotifier {
        /** 翻到了第 toIndex 页（0 或 1） */
        void changePage(int toIndex);
    }

    private final int mTouchSlop;
    /**
     * Four times the system minimum, so only a deliberate fling turns the page without a long
     * drag.
     */
    private final int mMinFlingVelocity;
    private PageChangeNotifier mNotifier;
    /**
     * Current page, 0 or 1; it changes only in settleTo.
     */
    private int mPage;
    /** 两页整体向上移动的距离 */
    private int mOffset;
    /**
     * mLastY is the y of the last applied move, so each move shifts the pages by its own step.
     */
    private float mDownX, mDownY, mLastY;
    private boolean mDragging;
    private VelocityTracker mVelocityTracker;
    private ValueAnimator mAnimator;

    public DragLayout(Context context) {
        this(context, null);
    }

    public DragLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration vc = ViewConfiguration.get(context);
        mTouchSlop = vc.getScaledTouchSlop();
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 4;
    }

    public void setPageChangeListener(PageChangeNotifier notifier) {
        mNotifier = notifier;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int childWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int childHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childWidth, childHeight);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int height = b - t;
        if (!mDragging && (mAnimator == null || !mAnimator.isRunning())) {
            // The offset is reset from the page only when idle, so a layout pass during a drag or
            // animation does not snap the pages back; page 1 with height 1000 gives 1000.
            mOffset = mPage * height;
        }
        for (int i = 0; i < getChildCount(); i++) {
            // With height 1000 and offset 300, child 0 is placed at top -300 and child 1 at 700.
            int top = i * height - mOffset;
            getChildAt(i).layout(0, top, r - l, top + height);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With fewer than two pages there is nothing to turn to, so all touches go to the
        // children.
        if (getChildCount() < 2) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mLastY = mDownY;
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                checkDrag(ev);
                break;
        }
        // Once this returns true the child gets a cancel and the later events come to
        // onTouchEvent.
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Created lazily and released on up or cancel, so each gesture gets its own tracker.
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mLastY = mDownY;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging) {
                    // Also reached when no child took the down and events come here directly, so
                    // the drag check still runs.
                    checkDrag(ev);
                }
                if (mDragging) {
                    // A finger moving up lowers y, which raises the offset: offset 0 and a move of
                    // -30 px give 30.
                    int offset = mOffset - (int) (ev.getY() - mLastY);
                    // Clamped so the first page never leaves a gap above it and the second never
                    // moves past the top.
                    setOffset(Math.max(0, Math.min(getHeight(), offset)));
                    mLastY = ev.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mVelocityTracker.computeCurrentVelocity(1000);
                    float velocity = mVelocityTracker.getYVelocity();
                    int target = mPage;
                    // moved is positive when dragged up from the page's rest position. Example
                    // with height 1000: on page 0 a 250 px drag up exceeds 200 and turns the page,
                    // and so does a shorter drag with an upward velocity beyond mMinFlingVelocity.
                    int moved = mOffset - mPage * getHeight();
                    // 拖过五分之一高度或快速甩动时翻页
                    if (mPage == 0 && (moved > getHeight() / 5 || velocity < -mMinFlingVelocity)) {
                        target = 1;
                    } else if (mPage == 1 && (-moved > getHeight() / 5 || velocity > mMinFlingVelocity)) {
                        target = 0;
                    }
                    // Also called when no turn is due, which animates back to the current page.
                    settleTo(target);
                }
                // Reset on both up and cancel, so the next gesture starts fresh.
                mDragging = false;
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                break;
        }
        return true;
    }

    /** 竖直滑动超过阈值时判断是否由本布局接管 */
    private void checkDrag(MotionEvent ev) {
        float dx = ev.getX() - mDownX;
        float dy = ev.getY() - mDownY;
        // Small or mostly horizontal moves are left to the children.
        if (getChildCount() < 2 || Math.abs(dy) <= mTouchSlop || Math.abs(dy) <= Math.abs(dx)) {
            return;
        }
        View page = getChildAt(mPage);
        int x = (int) ev.getX();
        // y is converted into the page's own coordinates for the hit test; x needs no shift
        // because pages start at left 0.
        int y = (int) ev.getY() - page.getTop();
        // 第一页上拉且内容已到底，或第二页下拉且内容已到顶，由本布局接管
        if (mPage == 0 && dy < 0 && !canScroll(page, 1, x, y)
                || mPage == 1 && dy > 0 && !canScroll(page, -1, x, y)) {
            mDragging = true;
            mLastY = ev.getY();
        }
    }

    private void setOffset(int offset) {
        // offsetTopAndBottom moves the children by the change without a layout pass; delta is
        // positive when the offset shrinks, which moves the pages down.
        int delta = mOffset - offset;
        mOffset = offset;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).offsetTopAndBottom(delta);
        }
        invalidate();
    }

    private void settleTo(final int page) {
        // mAnimator is kept so onLayout can tell that an animation is running.
        mAnimator = ValueAnimator.ofInt(mOffset, page * getHeight());
        mAnimator.setDuration(250);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setOffset((Integer) animation.getAnimatedValue());
            }
        });
        mAnimator.start();
        // mPage and the notifier change when the animation starts, not when it ends.
        if (page != mPage) {
            mPage = page;
            if (mNotifier != null) {
                mNotifier.changePage(page);
            }
        }
    }

    /** 触点 (x, y) 下的View能否向 direction 方向（1 向下，-1 向上）滚动 */
    private static boolean canScroll(View v, int direction, int x, int y) {
        // Checks the view itself first, then recursively the visible children under the point,
        // with coordinates shifted by scroll and child position.
        if (v.canScrollVertically(direction)) {
            return true;
        }
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            // Children are tried from last to first, and any visible child under the point that
            // can scroll is enough.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                if (child.getVisibility() == VISIBLE
                        && x + v.getScrollX() >= child.getLeft() && x + v.getScrollX() < child.getRight()
                        && y + v.getScrollY() >= child.getTop() && y + v.getScrollY() < child.getBottom()
                        && canScroll(child, direction, x + v.getScrollX() - child.getLeft(), y + v.getScrollY() - child.getTop())) {
                    return true;
                }
            }
        }
        return false;
    }
}
