/*
 * Feeds a pager with two coupon-list fragments, one per page, each made by
 * FragmentMallChooseCouponList.getFragment from its page index, 0 or 1.
 */
package com.drasavia.yunlehui.mall.adapter;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.drasavia.yunlehui.mall.fragment.FragmentMallChooseCouponList;

public class AdapterMallCheckoutChooseCouponPager extends FragmentPagerAdapter {

    public AdapterMallCheckoutChooseCouponPager(FragmentManager fm) {
        super(fm);
    }

    @Override
    public FragmentMallChooseCouponList getItem(int position) {
        return FragmentMallChooseCouponList.getFragment(position);
    }

    @Override
    public int getCount() {
        return 2;
    }

}
