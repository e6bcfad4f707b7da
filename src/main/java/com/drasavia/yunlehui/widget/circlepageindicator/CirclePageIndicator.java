/*
 * Draws one circle per ViewPager page in the normal color, then a circle in the selected color
 * whose x follows the page plus the scroll offset, so it glides between dots during a swipe. It
 * registers itself as a page listener on the pager and moves to a new pager when setViewPager is
 * called again. It reads the page count from the pager's adapter on every measure and draw.
 */
package com.drasavia.yunlehui.widget.circlepageindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.drasavia.yunlehui.R;

/**
 * 圆点页码指示：一排圆点，当前页的圆点高亮，跟着 ViewPager 滑动
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {
    private final Paint mPaintNormal = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintSelected = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mRadius;
    private ViewPager mViewPager;
    private int mCurrentPage;
    private float mPageOffset;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A 4 dp radius in pixels; for example, density 2 gives 8 px.
        mRadius = 4 * getResources().getDisplayMetrics().density;
        mPaintNormal.setColor(ContextCompat.getColor(context, R.color.widget_indicator_normal));
        mPaintSelected.setColor(ContextCompat.getColor(context, R.color.widget_accent));
    }

    public void setViewPager(ViewPager viewPager) {
        // Unregisters from the previous pager so that only the current pager moves the dot.
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(this);
        }
        mViewPager = viewPager;
        // viewPager must not be null, because it is dereferenced here.
        mViewPager.addOnPageChangeListener(this);
        mCurrentPage = viewPager.getCurrentItem();
        // requestLayout is needed because the measured width depends on the new page count.
        requestLayout();
        invalidate();
    }

    private int getCount() {
        // Returns 0 when there is no pager or adapter, which leaves the drawing empty.
        return mViewPager == null || mViewPager.getAdapter() == null ? 0 : mViewPager.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getCount();
        // Each dot takes 2r and each gap 2r, plus 1 px for rounding. Example: 3 dots with r = 8
        // give 48 + 32 + 1 = 81 px, plus padding.
        int width = (int) (getPaddingLeft() + getPaddingRight() + count * 2 * mRadius + Math.max(0, count - 1) * mRadius * 2 + 1);
        int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * mRadius + 1);
        // resolveSize uses an exact parent size when one is given and caps the wanted size at an
        // AT_MOST limit.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = getCount();
        if (count == 0) {
            return;
        }
        // 圆心间距为 4 倍半径，整排居中
        float step = 4 * mRadius;
        float totalWidth = (count - 1) * step;
        // The row of centers spans (count - 1) * step, and half of the leftover inner width
        // centers it. Example: 3 dots with r = 8 give step 32 and a total of 64, so in a 100 px
        // view without padding the first center is at 18.
        float startX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - totalWidth) / 2;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(startX + i * step, cy, mRadius, mPaintNormal);
        }
        // Example: on page 1 with offset 0.5 the highlight sits halfway between dots 1 and 2, at
        // startX + 1.5 * step.
        canvas.drawCircle(startX + (mCurrentPage + mPageOffset) * step, cy, mRadius, mPaintSelected);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // During a swipe, position is the page on the left and the offset runs from 0 to 1, so the
        // dot moves smoothly.
        mCurrentPage = position;
        mPageOffset = positionOffset;
        invalidate();
    }

    @Override
    public void onPageSelected(int position) {
        mCurrentPage = position;
        // Resets the offset so the dot snaps onto the chosen page.
        mPageOffset = 0;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
