/*
 * Gives a pager seven fixed pages, each a service-time fragment built from its page index, 0 to 6.
 */
package com.drasavia.yunlehui.mall.adapter;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.drasavia.yunlehui.mall.fragment.FragmentMallChooseServiceTime;

public class AdapterMallChooseServiceTimePager extends FragmentPagerAdapter {

    public AdapterMallChooseServiceTimePager(FragmentManager fm) {
        super(fm);
    }

    @Override
    public FragmentMallChooseServiceTime getItem(int position) {
        return FragmentMallChooseServiceTime.getFragment(position);
    }

    @Override
    public int getCount() {
        // The count is fixed at 7, so getItem is only asked for positions 0 through 6.
        return 7;
    }

}
