/*
 * Draws a 270-degree arc inside the padding. In indeterminate mode, once startAnimation is called,
 * each frame sets the arc's start angle from the time elapsed and schedules the next frame,
 * turning once per ROTATE_DURATION. Determinate mode draws nothing, and changing the mode stops
 * the rotation until startAnimation is called again.
 */
package com.drasavia.yunlehui.widget.circularprogressview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.drasavia.yunlehui.R;

/**
 * 圆形加载进度：不确定进度时转动的圆弧
 */
public class CircularProgressView extends View {
    /** 转一圈的时间 */
    private static final long ROTATE_DURATION = 1000;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBounds = new RectF();
    private boolean mIndeterminate = true;
    private boolean mAnimating;
    private long mStartTime;

    public CircularProgressView(Context context) {
        this(context, null);
    }

    public CircularProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        // A 2 dp stroke width in pixels.
        mPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        mPaint.setColor(ContextCompat.getColor(context, R.color.widget_accent));
    }

    /** 圆弧两端是否画成圆头 */
    public void setCapRound(boolean capRound) {
        mPaint.setStrokeCap(capRound ? Paint.Cap.ROUND : Paint.Cap.BUTT);
        invalidate();
    }

    /** 是否为不确定进度（转动的圆弧） */
    public void setIndeterminate(boolean indeterminate) {
        if (mIndeterminate != indeterminate) {
            mIndeterminate = indeterminate;
            // Any mode change stops rotation; startAnimation must be called again to resume.
            mAnimating = false;
            invalidate();
        }
    }

    /** 开始转动 */
    public void startAnimation() {
        // Animates only in indeterminate mode. It resets the start time so the rotation begins
        // again from the top.
        mAnimating = mIndeterminate;
        mStartTime = AnimationUtils.currentAnimationTimeMillis();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!mIndeterminate) {
            return;
        }
        // Inset by the full stroke width so the stroke, which is centred on the oval's edge, stays
        // inside the view.
        float inset = mPaint.getStrokeWidth();
        mBounds.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        long elapsed = AnimationUtils.currentAnimationTimeMillis() - mStartTime;
        // Example: 250 ms into a turn gives 360 * 250 / 1000 = 90 degrees. The -90 below moves 0
        // degrees from 3 o'clock to 12 o'clock, and the last quarter of the circle stays open.
        float start = mAnimating ? 360f * (elapsed % ROTATE_DURATION) / ROTATE_DURATION : 0;
        canvas.drawArc(mBounds, start - 90, 270, false, mPaint);
        if (mAnimating) {
            // The next frame is requested only while animating, so a stopped view redraws only
            // when invalidated.
            postInvalidateOnAnimation();
        }
    }
}
