/*
 * A horizontal row of square ImageViews, one per page, where the current page shows the focus
 * image and the others the normal one. initView rebuilds the row only when the page count changes,
 * and sets the images again only when the current page changes. The DecorView annotation lets a
 * ViewPager lay it out as an overlay instead of as a page.
 */
package com.drasavia.yunlehui.widget.autoviewpager.hintview;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * 轮播页码指示：一排小图标，当前页用选中图标
 */
@ViewPager.DecorView
public class IconHintView extends LinearLayout {
    private final int mFocusRes;
    private final int mNormalRes;
    private final int mSize;
    private final int mMargin;
    /**
     * -1 means no page is drawn as current yet, which forces the next initView to set the images.
     */
    private int mCurrent = -1;

    /**
     * @param focusRes  当前页图标
     * @param normalRes 其他页图标
     * @param size      图标边长(px)
     * @param margin    图标间距(px)，也是离底边的距离
     */
    public IconHintView(Context context, int focusRes, int normalRes, int size, int margin) {
        super(context);
        mFocusRes = focusRes;
        mNormalRes = normalRes;
        mSize = size;
        mMargin = margin;
        setOrientation(HORIZONTAL);
        setPadding(0, 0, 0, margin);
    }

    /** 共 count 页，当前第 current 页 */
    public void initView(int count, int current) {
        // Example: going from 3 pages to 4 removes all three icons and adds four. mCurrent is then
        // reset so the images below are applied.
        if (getChildCount() != count) {
            removeAllViews();
            for (int i = 0; i < count; i++) {
                ImageView iv = new ImageView(getContext());
                LayoutParams lp = new LayoutParams(mSize, mSize);
                // The first icon has no left margin, so margins fall only between icons.
                lp.leftMargin = i == 0 ? 0 : mMargin;
                addView(iv, lp);
            }
            mCurrent = -1;
        }
        // A single page or none hides the whole row.
        setVisibility(count > 1 ? VISIBLE : GONE);
        // With count 0 the loop does nothing. A current value outside 0 to count - 1 leaves every
        // icon with the normal image.
        if (current != mCurrent) {
            for (int i = 0; i < count; i++) {
                ((ImageView) getChildAt(i)).setImageResource(i == current ? mFocusRes : mNormalRes);
            }
            mCurrent = current;
        }
    }
}
