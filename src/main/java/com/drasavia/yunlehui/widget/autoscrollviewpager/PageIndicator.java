package com.drasavia.yunlehui.widget.autoscrollviewpager;

import android.support.v4.view.ViewPager;

/**
 * A page indicator that is bound to a ViewPager.
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener {

	/**
	 * Bind the indicator to the ViewPager.
	 */
	void setViewPager(ViewPager view);

	/**
	 * Set the current page of both the ViewPager and indicator.
	 */
	void setCurrentItem(int item);

	/**
	 * Bind the indicator to the ViewPager with an initial position.
	 *
	 * @param initialPosition
	 *            : setCurrentItem(initialPosition)
	 */
	void setViewPager(ViewPager view, int initialPosition);

	/**
	 * Set a page change listener which will receive forwarded events.
	 */
	void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

	/**
	 * Notify the indicator that the fragment list has changed.
	 */
	void notifyDataSetChanged();

}
