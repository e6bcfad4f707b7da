/*
 * Gives one pager page for each sub-category of the given category. Each page is a goods-list
 * fragment built from the category's store id and that sub-category's id.
 */
package com.drasavia.yunlehui.mall.adapter;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.drasavia.yunlehui.mall.entity.ItemCategory;
import com.drasavia.yunlehui.mall.entity.ItemCategorySub;
import com.drasavia.yunlehui.mall.fragment.FragmentMallGoodsList;

import java.util.List;

public class AdapterMallGoodsListFragmentPager extends FragmentPagerAdapter {

    private ItemCategory mItem;
    private List<ItemCategorySub> mItems;

    public AdapterMallGoodsListFragmentPager(FragmentManager fm,
                                             ItemCategory itemCategory) {
        super(fm);
        mItem = itemCategory;
        // The sub-category list is held by reference, not copied. Its size is the page count, and
        // its entries supply each page's id.
        mItems = itemCategory.categorySubs;
    }

    @Override
    public FragmentMallGoodsList getItem(int position) {
        return FragmentMallGoodsList.getFragment(mItem.storeId,
                mItems.get(position).categorySubId);
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

}
