/*
 * Draws one horizontal dashed stroke along the top edge of the view, spanning its full width.
 * Color, thickness, dash length and gap length come from the DashedLine XML attributes.
 */
package com.drasavia.yunlehui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.drasavia.yunlehui.R;

public class DashedLine extends View {

    private int mColor;
    private float mWidth;
    private float mDashWidth;
    private float mDashGapWidth;

    /**
     * This is the only constructor, so the view is meant to be inflated from XML. Missing
     * attributes fall back to black, a 1 px stroke, 10 px dashes and 5 px gaps, because
     * getDimension defaults are raw pixels.
     */
    public DashedLine(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.DashedLine, 0, 0);
        mColor = ta.getColor(R.styleable.DashedLine_lineColor, ContextCompat.getColor(context, android.R.color.black));
        mWidth = ta.getDimension(R.styleable.DashedLine_lineWidth, 1);
        mDashWidth = ta.getDimension(R.styleable.DashedLine_dashWidth, 10);
        mDashGapWidth = ta.getDimension(R.styleable.DashedLine_dashGap, 5);
        ta.recycle();
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint firModePaint = new Paint();
        firModePaint.setStyle(Paint.Style.STROKE);
        firModePaint.setColor(mColor);
        firModePaint.setStrokeWidth(mWidth);
        Path path = new Path();
        // The path runs along y = 0 and the stroke is centred on it, so half of a thick stroke
        // lies above the view's top edge.
        path.moveTo(0, 0);
        path.lineTo(getWidth(), 0);
        // The intervals are {on, off} with phase 0, so a dash starts at x = 0. With a 100 px
        // width, 10 on and 5 off, dashes begin at 0, 15 … 90, giving seven dashes.
        PathEffect pathEffect = new DashPathEffect(new float[]{mDashWidth, mDashGapWidth}, 0);
        firModePaint.setPathEffect(pathEffect);
        canvas.drawPath(path, firModePaint);
    }
}
