/*
 * Gives guide pages a parallax effect by shifting each page's iv_guide_page image against the
 * scroll direction. The shift is a fraction mSpeed of the image width.
 */
package com.drasavia.yunlehui.view;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.drasavia.yunlehui.R;

/**
 * 引导页视差动画
 */

public class GuidePageTransformer implements ViewPager.PageTransformer {
    private float mSpeed = 0.6f;

    @Override
    public void transformPage(View view, float v) {
        ImageView iv = (ImageView) view.findViewById(R.id.iv_guide_page);
        if (iv != null) {
            // Only pages partly on screen are moved. Pages at or beyond ±1, and pages lacking the
            // image id, are left untouched.
            if (v > -1.0f && v < 1.0f) {
                int width = iv.getWidth();
                // With v = 0.5, an image width of 1000 and speed 0.6, translationX becomes −300.
                iv.setTranslationX(-(v * width * mSpeed));

                float sc = (float) view.getWidth() / view.getWidth();
                if (v == 0.0f) {
                    view.setScaleX(1.0f);
                    view.setScaleY(1.0f);
                } else {
                    view.setScaleX(sc);
                    view.setScaleY(sc);
                }
            }
        }
    }

    /**
     * Affects only later transformPage calls.
     */
    public void setSpeed(float s) {
        mSpeed = s;
    }
}
