/*
 * Pages the fragments supplied by the caller, one fragment per position.
 */
package com.drasavia.yunlehui.smarthome.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * 房间页：每个房间一个设备页
 */
public class AdapterSmartHomeRoom extends FragmentPagerAdapter {
    private ArrayList<Fragment> mFragments;

    public AdapterSmartHomeRoom(FragmentManager fm, ArrayList<Fragment> fragments) {
        super(fm);
        // The caller's list is kept, not copied, so a change to it must be followed by
        // notifyDataSetChanged for the pager to see the new count.
        mFragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }
}
