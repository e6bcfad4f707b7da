/*
 * Wraps the caller's adapter so every row becomes a MenuLayout whose menu buttons sit just past
 * its right edge. dispatchTouchEvent sees each gesture before the list; once a mostly horizontal
 * move passes touch slop it cancels the list's own handling and scrolls the row left by scrollX,
 * clamped to the menu width. On release the row snaps open or closed at half width, and mOpenRow
 * remembers an open row so the next down elsewhere closes it and swallows that gesture. Without a
 * menu creator both rows and touches pass through unchanged.
 */
package com.drasavia.yunlehui.widget.swipemenulistview;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

import java.util.List;

/**
 * 可左滑出菜单的ListView：设置 SwipeMenuCreator 后，每一项向左滑露出菜单按钮
 */
public class SwipeMenuListView extends ListView {

    public interface OnMenuItemClickListener {
        /**
         * @param position 数据位置
         * @param index    菜单里第几个按钮
         * @return true 时菜单保持打开
         */
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    public interface OnSwipeListener {
        void onSwipeStart(int position);

        void onSwipeEnd(int position);

        /** 正在滑动，moveX 为菜单露出的宽度 */
        void onSwiping(int position, int moveX);
    }

    private SwipeMenuCreator mMenuCreator;
    private OnMenuItemClickListener mOnMenuItemClickListener;
    private OnSwipeListener mOnSwipeListener;
    private final int mTouchSlop;
    private float mDownX, mDownY;
    /**
     * Row scrollX at touch down, so a drag on an already open row continues from where its menu
     * was instead of jumping closed.
     */
    private int mDownScrollX;
    private boolean mSwiping;
    /**
     * True for the rest of a gesture whose down only closed another row's menu; its moves and up
     * are swallowed.
     */
    private boolean mIgnoreGesture;
    /**
     * Swipeable row under the current down, or null; while null no swipe can start.
     */
    private MenuLayout mTouchRow;
    /**
     * Row left open after the last swipe, or null.
     */
    private MenuLayout mOpenRow;
    /**
     * The caller's adapter, kept unwrapped so findRow can check per-position swipe permission.
     */
    private ListAdapter mSourceAdapter;

    public SwipeMenuListView(Context context) {
        this(context, null);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        mMenuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        mOnMenuItemClickListener = listener;
    }

    public void setOnSwipeListener(OnSwipeListener listener) {
        mOnSwipeListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        mSourceAdapter = adapter;
        // Passing null clears the list's adapter instead of wrapping null.
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Without a menu creator rows carry no menu, so the list handles touch as usual.
        if (mMenuCreator == null) {
            return super.dispatchTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mSwiping = false;
                mTouchRow = findRow(pointToPosition((int) ev.getX(), (int) ev.getY()));
                if (mOpenRow != null && mOpenRow != mTouchRow) {
                    // 点到别处时先收起已打开的菜单，这次触摸不再处理
                    smoothScroll(mOpenRow, 0);
                    mOpenRow = null;
                    mIgnoreGesture = true;
                    // Returning true without calling super means the list never sees this down, so
                    // the touch cannot also press or click a row.
                    return true;
                }
                mIgnoreGesture = false;
                // A down outside any swipeable row records 0.
                mDownScrollX = mTouchRow == null ? 0 : mTouchRow.getScrollX();
                break;
            case MotionEvent.ACTION_MOVE:
                if (mIgnoreGesture) {
                    return true;
                }
                if (mTouchRow != null && !mSwiping) {
                    float dx = ev.getX() - mDownX;
                    float dy = ev.getY() - mDownY;
                    // Only a mostly horizontal move beyond touch slop starts a swipe: with slop 8,
                    // dx = -20 and dy = 5 starts one, while dx = 20, dy = 30 is left to the list
                    // for vertical scrolling. Once a swipe has started this check is skipped.
                    if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
                        mSwiping = true;
                        MotionEvent cancel = MotionEvent.obtain(ev);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        // The list receives a cancel copied from this event so its own press,
                        // click and scroll tracking stop before the row takes over.
                        super.dispatchTouchEvent(cancel);
                        cancel.recycle();
                        if (mOnSwipeListener != null) {
                            mOnSwipeListener.onSwipeStart(mTouchRow.position);
                        }
                    }
                }
                if (mSwiping) {
                    // Example: on a closed row (scroll 0) a finger 60 px left of the down gives
                    // scrollX 60; moving right from closed gives a negative value, clamped to 0,
                    // and scrollX never passes menuWidth.
                    int x = mDownScrollX - (int) (ev.getX() - mDownX);
                    x = Math.max(0, Math.min(mTouchRow.menuWidth, x));
                    mTouchRow.scrollTo(x, 0);
                    if (mOnSwipeListener != null) {
                        mOnSwipeListener.onSwiping(mTouchRow.position, x);
                    }
                    // Moves during a swipe never reach the list.
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mIgnoreGesture) {
                    mIgnoreGesture = false;
                    return true;
                }
                if (mSwiping) {
                    mSwiping = false;
                    // Snaps open only when more than half the menu shows: with menuWidth 240,
                    // scrollX 130 opens and 120 closes.
                    boolean open = mTouchRow.getScrollX() > mTouchRow.menuWidth / 2;
                    smoothScroll(mTouchRow, open ? mTouchRow.menuWidth : 0);
                    mOpenRow = open ? mTouchRow : null;
                    if (mOnSwipeListener != null) {
                        mOnSwipeListener.onSwipeEnd(mTouchRow.position);
                    }
                    return true;
                }
                break;
        }
        // Taps, vertical drags and the down of every gesture not swallowed above go to the list
        // normally.
        return super.dispatchTouchEvent(ev);
    }

    /** 列表位置上可滑动的一行，没有则返回 null */
    private MenuLayout findRow(int listPosition) {
        // Visible children are indexed from the first visible position, so list position 12 with
        // 10 first visible is child 2.
        View v = listPosition == INVALID_POSITION ? null : getChildAt(listPosition - getFirstVisiblePosition());
        if (!(v instanceof MenuLayout)) {
            return null;
        }
        MenuLayout row = (MenuLayout) v;
        // When the source adapter is a BaseSwipListAdapter, a row for which
        // getSwipEnableByPosition returns false is treated as not swipeable.
        if (mSourceAdapter instanceof BaseSwipListAdapter && !((BaseSwipListAdapter) mSourceAdapter).getSwipEnableByPosition(row.position)) {
            return null;
        }
        return row;
    }

    private static void smoothScroll(View row, int x) {
        // Animates the row's scrollX to x over 200 ms through View.setScrollX.
        ObjectAnimator.ofInt(row, "scrollX", x).setDuration(200).start();
    }

    /** 把每一项包进 MenuLayout 的适配器 */
    private class MenuAdapter implements WrapperListAdapter {
        private final ListAdapter mAdapter;

        MenuAdapter(ListAdapter adapter) {
            mAdapter = adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Without a creator the wrapped adapter's views come back unwrapped, matching the
            // pass-through in dispatchTouchEvent.
            if (mMenuCreator == null) {
                return mAdapter.getView(position, convertView, parent);
            }
            MenuLayout row;
            if (convertView instanceof MenuLayout) {
                row = (MenuLayout) convertView;
                // The recycled row's content is offered to the wrapped adapter as its convertView;
                // if a different view comes back it replaces the old one at index 0, keeping the
                // menu at index 1. The menu built when the row was created is kept.
                View content = mAdapter.getView(position, row.getChildAt(0), parent);
                if (content != row.getChildAt(0)) {
                    row.removeViewAt(0);
                    row.addView(content, 0);
                }
            } else {
                // A menu is created only for a new row view, so the creator runs once per row view
                // rather than once per position.
                SwipeMenu menu = new SwipeMenu();
                mMenuCreator.create(menu);
                row = new MenuLayout(getContext(), mAdapter.getView(position, null, parent), menu);
            }
            // Row views move between positions, so the data position is set on every bind for
            // click and swipe callbacks.
            row.position = position;
            // A recycled row always starts closed.
            row.scrollTo(0, 0);
            // The open row has just been closed, so it is forgotten and no later down tries to
            // close it again.
            if (mOpenRow == row) {
                mOpenRow = null;
            }
            return row;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return mAdapter;
        }

        /**
         * This and the methods below delegate to the wrapped adapter, so counts, ids, view types
         * and observers are the caller's own.
         */
        @Override
        public boolean areAllItemsEnabled() {
            return mAdapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return mAdapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            mAdapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mAdapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return mAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mAdapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return mAdapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return mAdapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return mAdapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return mAdapter.isEmpty();
        }
    }

    /** 一行：内容占满宽度，菜单排在右边界外，向左滚动时露出 */
    private class MenuLayout extends ViewGroup {
        /**
         * Data position last bound; passed to the menu click and swipe listeners.
         */
        int position;
        /**
         * Sum of the item widths in pixels, which is also the row's scroll range.
         */
        int menuWidth;
        private final LinearLayout mMenuView;

        MenuLayout(Context context, View content, final SwipeMenu menu) {
            super(context);
            addView(content);
            mMenuView = new LinearLayout(context);
            List<SwipeMenuItem> items = menu.getMenuItems();
            for (int i = 0; i < items.size(); i++) {
                SwipeMenuItem item = items.get(i);
                ImageView iv = new ImageView(context);
                iv.setBackground(item.getBackground());
                iv.setImageDrawable(item.getIcon());
                iv.setScaleType(ImageView.ScaleType.CENTER);
                final int index = i;
                iv.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The menu closes after a click unless a listener exists and returns true;
                        // with no listener it always closes.
                        boolean keepOpen = mOnMenuItemClickListener != null
                                && mOnMenuItemClickListener.onMenuItemClick(position, menu, index);
                        if (!keepOpen) {
                            smoothScroll(MenuLayout.this, 0);
                            if (mOpenRow == MenuLayout.this) {
                                mOpenRow = null;
                            }
                        }
                    }
                });
                mMenuView.addView(iv, new LinearLayout.LayoutParams(item.getWidth(), LinearLayout.LayoutParams.MATCH_PARENT));
                menuWidth += item.getWidth();
            }
            addView(mMenuView);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            View content = getChildAt(0);
            // Under an unspecified width the content measures itself; otherwise it is forced to
            // the row's full width.
            if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
                measureChild(content, widthMeasureSpec, heightMeasureSpec);
            } else {
                // 内容占满整行宽度
                content.measure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY),
                        getChildMeasureSpec(heightMeasureSpec, 0, content.getLayoutParams().height));
            }
            int width = content.getMeasuredWidth();
            int height = content.getMeasuredHeight();
            // The menu is measured at its total width and the content's height, so each button
            // fills the row's height.
            mMenuView.measure(MeasureSpec.makeMeasureSpec(menuWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            // The measured width leaves out the menu, so the menu lies past the right edge and
            // shows only as scrollX grows.
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int width = r - l;
            int height = b - t;
            getChildAt(0).layout(0, 0, width, height);
            // Example: a 1080 px row with menuWidth 240 places the menu from 1080 to 1320.
            mMenuView.layout(width, 0, width + menuWidth, height);
        }
    }
}
