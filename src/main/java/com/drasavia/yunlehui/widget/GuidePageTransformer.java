/*
 * Gives a ViewPager parallax: while a page is within one page of centre, its guide image shifts
 * against the swipe by a share of its width set through setSpeed.
 */
package com.drasavia.yunlehui.widget;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.drasavia.yunlehui.R;

public class GuidePageTransformer implements ViewPager.PageTransformer {
	private float mSpeed = 0.6f;

	public void setSpeed(float speed) {
		mSpeed = speed;
	}

	@Override
	public void transformPage(View view, float position) {
		ImageView iv = (ImageView) view.findViewById(R.id.iv_guide_page);

		// Pages without that image view are left untouched.
		if (iv == null) return;
		if (position > -1.0f && position < 1.0f) {
			int w = iv.getWidth();
			// With position 0.5, image width 1000 and speed 0.6, translationX becomes -300.
			iv.setTranslationX(-position * w * mSpeed);
			float a = view.getWidth();
			float b = view.getWidth();
			float scaleFactor = a / b;
			if (position == 0.0f) {
				view.setScaleX(1);
				view.setScaleY(1);
			} else {
				view.setScaleX(scaleFactor);
				view.setScaleY(scaleFactor);
			}
		}
	}
}
