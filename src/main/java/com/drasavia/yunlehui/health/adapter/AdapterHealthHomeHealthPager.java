/*
 * Backs a pager of person pages, one per item, caching each page's fragment in an array indexed by
 * position. At least one page always exists, and with no items it gets a null item.
 * notifyDataSetChanged(list) replaces the items, grows the cache if needed, then pushes each new
 * item into fragments already created.
 */
package com.drasavia.yunlehui.health.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.drasavia.yunlehui.health.entity.ItemHealthPerson;
import com.drasavia.yunlehui.health.fragment.FragmentHealthHomeHealthPerson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Adapter: 健康首页-体检界面
 */
public class AdapterHealthHomeHealthPager extends FragmentPagerAdapter {
    private FragmentHealthHomeHealthPerson[] mFragments;
    private List<ItemHealthPerson> mItems;

    public AdapterHealthHomeHealthPager(FragmentManager fm) {
        super(fm);
        mFragments = new FragmentHealthHomeHealthPerson[9];
        mItems = new ArrayList<>();
    }

    @Override
    public Fragment getItem(int position) {
        return getFragment(position);
    }

    public FragmentHealthHomeHealthPerson getFragment(int position) {
        if (mFragments[position] == null) {
            mFragments[position] = FragmentHealthHomeHealthPerson.getFragment(position, mItems.size() == 0 ? null : mItems.get(position));
        }
        return mFragments[position];
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        FragmentHealthHomeHealthPerson fragment = (FragmentHealthHomeHealthPerson) super.instantiateItem(container, position);
        // The superclass may hand back a fragment the FragmentManager already holds instead of
        // calling getItem, so caching it keeps setItem reaching the attached instance.
        mFragments[position] = fragment;
        return fragment;
    }

    @Override
    public int getCount() {
        // An empty list still yields one page.
        return mItems.size() == 0 ? 1 : mItems.size();
    }

    public void notifyDataSetChanged(List<ItemHealthPerson> list) {
        mItems.clear();
        mItems.addAll(list);
        if (mItems.size() > mFragments.length) {
            // For 12 items the cache grows from 9 to 12 slots and keeps the existing fragments.
            mFragments = Arrays.copyOf(mFragments, mItems.size());
        }
        super.notifyDataSetChanged();
        for (int i = 0; i < getCount(); i++) {
            // pages not created yet get their item in getFragment
            if (mFragments[i] != null) {
                mFragments[i].setItem(mItems.size() == 0 ? null : mItems.get(i));
            }
        }
    }


}
