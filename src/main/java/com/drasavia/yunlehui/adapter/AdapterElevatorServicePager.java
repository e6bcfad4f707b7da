package com.drasavia.yunlehui.adapter;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.drasavia.yunlehui.fragment.FragmentElevatorService;

public class AdapterElevatorServicePager extends FragmentPagerAdapter{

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
	public int getCount() {
		return mFragments.length;
	}
	
	public void refreshData(){
		for(FragmentElevatorService fes : mFragments){
			if(fes!=null){
				fes.getDataFromService(false);
			}
		}
	}
}
