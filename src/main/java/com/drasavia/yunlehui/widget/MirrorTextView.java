/*
 * A TextView whose text is painted with a vertical gradient; MirrorSwitcherTextView uses it for
 * its mirrored characters.
 */
package com.drasavia.yunlehui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.widget.TextView;

public class MirrorTextView extends TextView {
    public MirrorTextView(Context context) {
        super(context);
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
            /* 获得控件高度，以便进行渐变 */
        if (getMeasuredHeight() > 0) {
            // The gradient spans the measured height: clear over the upper half, then rising to
            // mostly opaque white at the bottom; it is rebuilt on every draw.
            Shader mShader = new LinearGradient(0, 0, 0, getMeasuredHeight(), new int[]{0x00000000, 0x00000000, 0x33ffffff, 0xDDffffff}, new float[]{0, 0.5f, 0.8f, 1}, Shader.TileMode.CLAMP);
            getPaint().setShader(mShader);
        }
        super.onDraw(canvas);
    }
}
