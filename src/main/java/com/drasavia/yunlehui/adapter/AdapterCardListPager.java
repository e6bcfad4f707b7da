/*
 * Pages two FragmentCardList instances: position 0 gets true, position 1 gets false. Each live
 * page is cached in an array so refreshData can reload both.
 */
package com.drasavia.yunlehui.adapter;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.drasavia.yunlehui.fragment.FragmentCardList;

public class AdapterCardListPager extends FragmentPagerAdapter {

	/**
	 * getCount() is constant, so sizing here during field setup yields two slots.
	 */
	private FragmentCardList[] mFragments = new FragmentCardList[getCount()];

	public AdapterCardListPager(FragmentManager fm) {
		super(fm);
	}

	@Override
	public FragmentCardList getItem(int position) {
		if (mFragments[position] == null) {
			mFragments[position] = FragmentCardList.getFragment(position == 0 ? true : false);
		}
		return mFragments[position];
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// A restored fragment can come back here without getItem running, so the cache is
		// overwritten to track the live instance.
		Object item = super.instantiateItem(container, position);
		mFragments[position] = (FragmentCardList) item;
		return item;
	}

	@Override
	public int getCount() {
		return 2;
	}

	public void refreshData() {
		// Pages not yet created stay null and are skipped.
		for (FragmentCardList fragment : mFragments) {
			if (fragment != null) {
				fragment.getDataFromService();
			}
		}
	}

}
