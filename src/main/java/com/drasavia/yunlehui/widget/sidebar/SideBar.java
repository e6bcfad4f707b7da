/*
 * Draws a vertical index of ☆, A to Z and # and maps a finger's y position to one entry. Touch
 * handling stores the chosen index, redraws so that entry takes the accent color, and reports it
 * to the listener; lifting or cancelling clears the highlight and reports the stop. onMeasure asks
 * for a size per entry, but drawing and hit testing both split whatever height the view finally
 * gets into equal slots, so they stay in step.
 */
package com.drasavia.yunlehui.widget.sidebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.drasavia.yunlehui.R;

/**
 * 字母索引条：手指按住/滑过时回调当前字母，抬起时回调结束
 */
public class SideBar extends View {

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s);

        void onTouchingLetterStop();
    }

    /** ☆ 表示列表顶部，# 表示非字母开头 */
    private static final String[] LETTERS = {"\u2606", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

    /**
     * Shared by measuring and drawing, so the text size and alignment set in the constructor feed
     * both.
     */
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int mSelectedColor;
    private OnTouchingLetterChangedListener mListener;
    /**
     * Index into LETTERS of the highlighted entry; -1 means none.
     */
    private int mChoose = -1;

    public SideBar(Context context) {
        this(context, null);
    }

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 12sp converted to pixels, so the letters follow the user's font scale.
        mPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mSelectedColor = ContextCompat.getColor(context, R.color.widget_accent);
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        mListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Paint.FontMetrics fm = mPaint.getFontMetrics();
        // One slot is the font's ascent-to-descent height plus 20% spacing, rounded up.
        int letterHeight = (int) Math.ceil((fm.descent - fm.ascent) * 1.2f);
        // Width is two text sizes plus horizontal padding; resolveSize lets the parent's spec cap
        // or override both values.
        int width = (int) Math.ceil(mPaint.getTextSize() * 2) + getPaddingLeft() + getPaddingRight();
        int height = letterHeight * LETTERS.length + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float letterHeight = (getHeight() - getPaddingTop() - getPaddingBottom()) / (float) LETTERS.length;
        float x = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        Paint.FontMetrics fm = mPaint.getFontMetrics();
        for (int i = 0; i < LETTERS.length; i++) {
            mPaint.setColor(i == mChoose ? mSelectedColor : Color.parseColor("#666666"));
            // The slot middle minus half of (ascent + descent) is the baseline that centres the
            // glyph box vertically in slot i, since ascent is negative.
            float y = getPaddingTop() + letterHeight * i + letterHeight / 2 - (fm.ascent + fm.descent) / 2;
            canvas.drawText(LETTERS[i], x, y, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mChoose = -1;
            invalidate();
            if (mListener != null) {
                mListener.onTouchingLetterStop();
            }
            return true;
        }
        float letterHeight = (getHeight() - getPaddingTop() - getPaddingBottom()) / (float) LETTERS.length;
        // Example: 560 px of content height gives 20 px slots, so a touch at y = 45 yields index
        // 2, "B".
        int index = (int) ((event.getY() - getPaddingTop()) / letterHeight);
        // Clamping keeps a finger dragged above or below the bar on the first or last entry
        // instead of going out of range.
        index = Math.max(0, Math.min(LETTERS.length - 1, index));
        if (index != mChoose) {
            mChoose = index;
            invalidate();
            if (mListener != null) {
                mListener.onTouchingLetterChanged(LETTERS[index]);
            }
        }
        // Returning true for every event, including the first down, keeps the later moves coming
        // to this view.
        return true;
    }
}
