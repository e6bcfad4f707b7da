/*
 * An ImageView that clips its image drawing to a rounded rectangle or an oval inside the padding,
 * with one corner radius read from attributes and applied to all four corners. The clip path is
 * rebuilt on each draw, so it follows changes in size and padding. With no radius and no oval, the
 * image draws normally.
 */
package com.drasavia.yunlehui.widget.roundedimageview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.drasavia.yunlehui.R;

/**
 * 圆角图片：按 riv_corner_radius 把四个角裁成圆角，riv_oval 为 true 时裁成椭圆（圆形头像）
 */
public class RoundedImageView extends ImageView {
    /**
     * Eight values, an x and a y radius per corner, in the order Path.addRoundRect expects.
     */
    private final float[] mRadii = new float[8];
    private final boolean mOval;
    private final Path mClipPath = new Path();
    private final RectF mRect = new RectF();

    public RoundedImageView(Context context) {
        this(context, null);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundedImageView);
        float radius = a.getDimension(R.styleable.RoundedImageView_riv_corner_radius, 0);
        mOval = a.getBoolean(R.styleable.RoundedImageView_riv_oval, false);
        a.recycle();
        // 左上、右上、右下、左下，每个角 x、y 两个半径
        for (@Corner int corner = 0; corner < 4; corner++) {
            mRadii[corner * 2] = radius;
            mRadii[corner * 2 + 1] = radius;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // All corners share one radius, so checking mRadii[0] covers every corner.
        if (!mOval && mRadii[0] == 0) {
            super.onDraw(canvas);
            return;
        }
        mRect.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        mClipPath.reset();
        if (mOval) {
            mClipPath.addOval(mRect, Path.Direction.CW);
        } else {
            mClipPath.addRoundRect(mRect, mRadii, Path.Direction.CW);
        }
        // Saving and then restoring to that count limits the clip to the image drawing.
        int save = canvas.save();
        canvas.clipPath(mClipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }
}
