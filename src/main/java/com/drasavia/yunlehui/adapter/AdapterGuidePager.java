/*
 * Builds the guide pager's pages: one fragment per image resource, paired with the text at the
 * same index, and flagged as first or last.
 */
package com.drasavia.yunlehui.adapter;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.drasavia.yunlehui.fragment.FragmentGuidePager;

public class AdapterGuidePager extends FragmentPagerAdapter {
	private int[] mImageRes;
	private int[] mTextRes;
	
	public AdapterGuidePager(FragmentManager fm, int[] imageRes,
			int[] textRes) {
		super(fm);
		mImageRes = imageRes;
		mTextRes = textRes;
	}

	@Override
	public FragmentGuidePager getItem(int position) {
		// mTextRes must be at least as long as mImageRes, since the count comes from the images.
		// With 3 pages, position 0 is flagged first and position 2 last.
		return FragmentGuidePager.getFragment(mImageRes[position], mTextRes[position], position == getCount() - 1, position == 0);
	}

	@Override
	public int getCount() {
		return mImageRes.length;
	}

}
