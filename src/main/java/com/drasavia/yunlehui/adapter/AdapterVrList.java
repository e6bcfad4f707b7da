/*
 * Supplies a ViewPager with one FragmentVrList page per ItemVrMainList entry, each page built from
 * the shared merchant id and merchant service id plus that entry's VrMainName and vrMainId.
 */
package com.drasavia.yunlehui.adapter;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.drasavia.yunlehui.entity.ItemVrMainList;
import com.drasavia.yunlehui.fragment.FragmentVrList;

import java.util.List;

public class AdapterVrList extends
		FragmentPagerAdapter {

	private List<ItemVrMainList> mItems;
	private int mMerchantId;

	private int mMerchantServiceId;

	public AdapterVrList(
			FragmentManager fm,
			List<ItemVrMainList> vrMainList, int merchantId, int merchantServiceId) {
		super(fm);
		// Stored without copying, so later changes to the caller's list change the pages and
		// getCount().
		mItems = vrMainList;
		mMerchantId = merchantId;
		mMerchantServiceId = merchantServiceId;

	}

	/**
	 * 创建Fragment
	 */
	@Override
	public FragmentVrList
	getItem(int position) {
		return FragmentVrList.getFragmentCategory(
				mMerchantId, mMerchantServiceId, mItems.get(position).VrMainName, mItems.get(position).vrMainId
		);

	}

	/**
	 * 设置ViewPager子项数量
	 */
	@Override
	public int getCount() {
		return mItems.size();
	}
}
