/*
 * Hands three cached elevator-service fragments to a pager and lets refreshData reload every one
 * created so far.
 */
package com.drasavia.yunlehui.adapter;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.drasavia.yunlehui.fragment.FragmentElevatorService;

public class AdapterElevatorServicePager extends FragmentPagerAdapter{

	/**
	 * The array length fixes getCount at three, and slots stay null until built or restored.
	 */
	private FragmentElevatorService[] mFragments = new FragmentElevatorService[3];
	
	public AdapterElevatorServicePager(FragmentManager fm) {
		super(fm);
	}

	@Override
	public FragmentElevatorService getItem(int position) {
		if(mFragments[position]==null){
			mFragments[position] = FragmentElevatorService.getFragment(position);
		}
		return mFragments[position];
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		FragmentElevatorService fragment = (FragmentElevatorService) super.instantiateItem(container, position);
		// Records the instance actually attached, possibly a restored one, so refreshData reaches
		// it.
		mFragments[position] = fragment;
		return fragment;
	}

	@Override
	public int getCount() {
		return mFragments.length;
	}
	
	public void refreshData(){
		for(FragmentElevatorService fes : mFragments){
			// Pages never created are skipped.
			if(fes!=null){
				fes.getDataFromService(false);
			}
		}
	}
}
