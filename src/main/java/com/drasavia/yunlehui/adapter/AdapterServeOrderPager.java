/*
 * Supplies the three pages of the service order screen. Each page's fragment is created on its
 * first request and cached in a fixed array.
 */
package com.drasavia.yunlehui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.drasavia.yunlehui.fragment.FragmentServeOrderFinishedList;
import com.drasavia.yunlehui.fragment.FragmentServeOrderList;

/**
 * 服务工单的三页：待接单、进行中、已完成
 */
public class AdapterServeOrderPager extends FragmentPagerAdapter {

    /**
     * The array length fixes the page count at three. Indexes 0 and 1 are order lists of two
     * types, and index 2 is the finished list.
     */
    private Fragment[] mFragments = new Fragment[3];

    public AdapterServeOrderPager(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        if (mFragments[position] == null) {
            if (position == 0) {
                mFragments[position] = FragmentServeOrderList.getFragment(FragmentServeOrderList.Type.Committed);
            } else if (position == 1) {
                mFragments[position] = FragmentServeOrderList.getFragment(FragmentServeOrderList.Type.Confirmed);
            } else {
                // Any position other than 0 or 1 lands here, so position 2 gets the finished list.
                mFragments[position] = FragmentServeOrderFinishedList.getFragment();
            }
        }
        return mFragments[position];
    }

    @Override
    public int getCount() {
        return mFragments.length;
    }
}
