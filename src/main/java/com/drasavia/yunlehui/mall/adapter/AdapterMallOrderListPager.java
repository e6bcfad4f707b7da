/*
 * Feeds a view pager five order-list fragment pages, each made by the fragment's factory from its
 * page position and the store id fixed at construction.
 */
package com.drasavia.yunlehui.mall.adapter;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.drasavia.yunlehui.mall.fragment.FragmentMallOrderList;

public class AdapterMallOrderListPager extends FragmentPagerAdapter {

    private int mStoreId;

    public AdapterMallOrderListPager(FragmentManager fm, int storeId) {
        super(fm);

        mStoreId = storeId;
    }

    @Override
    public FragmentMallOrderList getItem(int position) {
        return FragmentMallOrderList.getFragment(position, mStoreId);
    }

    @Override
    public int getCount() {
        // The count is fixed, so getItem only ever receives positions 0 to 4.
        return 5;
    }
}
