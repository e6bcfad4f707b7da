/*
 * A vertical scroll view that shows a list of strings in a fixed window of 2*offset+1 rows and
 * treats the middle row as the selection. setItems builds one TextView per item plus offset blank
 * rows above and below, all sized to one measured row height, and onMeasure fixes the view's
 * height to that window. When a touch is released, a delayed task polls the scroll position every
 * 50 ms until it stops, then snaps to the nearest row and reports it through select. Colors are
 * refreshed on every scroll, so the row at the center is highlighted.
 */
package com.drasavia.yunlehui.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚轮选择器：上下滑动，停下时对齐到最近的一项，中间那项即选中项
 */
public class WheelView extends ScrollView {

    public interface OnWheelViewListener {
        void onSelected(int selectedIndex, String item);
    }

    private static final int COLOR_SELECTED = Color.parseColor("#333333");
    private static final int COLOR_NORMAL = Color.parseColor("#bbbbbb");

    /**
     * The single container holding all rows, since a ScrollView takes one direct child.
     */
    private final LinearLayout mViews;
    private List<String> mItems = new ArrayList<>();
    /** 选中项上下各显示几项 */
    private int mOffset = 1;
    /**
     * Row height in px, measured once from the first row built; it stays 0 until setItems runs.
     * Later setItems calls keep the first measured value.
     */
    private int mItemHeight;
    private int mSelectedIndex;
    /**
     * Set by setSelectionByItem so onLayout repeats the scroll once the rows are laid out, because
     * a scroll before layout may be clamped.
     */
    private boolean mScrollPending;
    private int mLastScrollY;
    private OnWheelViewListener mListener;

    /** 手指离开后，等滚动停下再对齐 */
    private final Runnable mScrollerTask = new Runnable() {
        @Override
        public void run() {
            // Still moving: remember the position and check again after 50 ms.
            if (getScrollY() != mLastScrollY) {
                mLastScrollY = getScrollY();
                postDelayed(this, 50);
                return;
            }
            if (mItemHeight == 0 || mItems.isEmpty()) {
                return;
            }
            // Because of the blank offset rows, scroll 0 puts item 0 at the center. With 60 px
            // rows, a scroll of 95 gives round(1.58) = 2, which is then clamped to the item range.
            int index = Math.round(getScrollY() / (float) mItemHeight);
            index = Math.max(0, Math.min(mItems.size() - 1, index));
            smoothScrollTo(0, index * mItemHeight);
            select(index);
        }
    };

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVerticalScrollBarEnabled(false);
        setOverScrollMode(OVER_SCROLL_NEVER);
        mViews = new LinearLayout(context);
        mViews.setOrientation(LinearLayout.VERTICAL);
        addView(mViews, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setOnWheelViewListener(OnWheelViewListener listener) {
        mListener = listener;
    }

    public void setOffset(int offset) {
        mOffset = offset;
    }

    public void setItems(List<String> items) {
        mItems = new ArrayList<>(items);
        mViews.removeAllViews();
        // 15 dp of horizontal padding, and half that vertically.
        int padding = (int) (15 * getResources().getDisplayMetrics().density);
        int total = mItems.size() + mOffset * 2;
        for (int i = 0; i < total; i++) {
            TextView tv = new TextView(getContext());
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            tv.setGravity(Gravity.CENTER);
            tv.setSingleLine(true);
            tv.setPadding(padding, padding / 2, padding, padding / 2);
            int itemIndex = i - mOffset;
            // Rows outside the item range are the empty padding rows.
            tv.setText(itemIndex >= 0 && itemIndex < mItems.size() ? mItems.get(itemIndex) : "");
            mViews.addView(tv);
            if (mItemHeight == 0) {
                // Measured with unspecified specs, so the height depends only on the text size and
                // padding.
                tv.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                mItemHeight = tv.getMeasuredHeight();
            }
            tv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mItemHeight));
        }
        // Resets the selection without scrolling and without calling the listener.
        mSelectedIndex = 0;
        refreshColors();
        requestLayout();
    }

    /** 选中内容为 item 的一项 */
    public void setSelectionByItem(String item) {
        // indexOf uses equals, so with duplicates the first match wins.
        int index = mItems.indexOf(item);
        if (index < 0) {
            return;
        }
        mScrollPending = true;
        // Because pending is set first, onLayout reapplies the same offset after the requested
        // layout.
        scrollTo(0, index * mItemHeight);
        select(index);
        requestLayout();
    }

    private void select(int index) {
        mSelectedIndex = index;
        refreshColors();
        if (mListener != null) {
            // select needs a valid index; both callers check it or clamp it first.
            mListener.onSelected(index, mItems.get(index));
        }
    }

    private void refreshColors() {
        // Before rows are measured, the stored index is used. After that, the center row comes
        // from the current scroll, so the highlight follows the finger before any snap.
        int center = mItemHeight == 0 ? mSelectedIndex : Math.round(getScrollY() / (float) mItemHeight);
        for (int i = 0; i < mViews.getChildCount(); i++) {
            ((TextView) mViews.getChildAt(i)).setTextColor(i - mOffset == center ? COLOR_SELECTED : COLOR_NORMAL);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is forced to exactly 2*offset+1 rows; for example, 3 rows of 60 px gives 180
        // px. Before setItems has run, it is 0.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(mItemHeight * (mOffset * 2 + 1), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (mScrollPending) {
            mScrollPending = false;
            // Applies the scroll requested by setSelectionByItem now that the child has its full
            // height.
            scrollTo(0, mSelectedIndex * mItemHeight);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        refreshColors();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
            // Only the release starts snapping. Any queued check is dropped, so a new fling
            // restarts polling from this position.
            mLastScrollY = getScrollY();
            removeCallbacks(mScrollerTask);
            postDelayed(mScrollerTask, 50);
        }
        return super.onTouchEvent(ev);
    }
}
