/*
 * Feeds the home-page image carousel, built on LoopPagerAdapter, from the adapter's own copy of a
 * service list. Each page is a fresh centre-cropped ImageView loading the item's logo, tagged with
 * its position. A shared listener uses that position to open the service through YLHServeManager.
 * notifyDataSetChanged(List) swaps in a new set of items.
 */
package com.drasavia.yunlehui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.RequestQueue;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.YLHServeManager;
import com.drasavia.yunlehui.entity.ItemServe;
import com.drasavia.yunlehui.tools.ImageUtils;
import com.drasavia.yunlehui.widget.autoviewpager.AutoViewPager;
import com.drasavia.yunlehui.widget.autoviewpager.adapter.LoopPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 主页图片轮播
 */
public class AdapterHomeCircleBanner extends LoopPagerAdapter {
	private Context mContext;
	private RequestQueue mQueue;
	private List<ItemServe> mItems;
	private View.OnClickListener mOnItemClickListener;
	
	public AdapterHomeCircleBanner(Context context, RequestQueue queue, AutoViewPager vp, List<ItemServe> items) {
		super(vp);
		mContext = context;
		mQueue = queue;
		mOnItemClickListener = new OnItemClickListener();
		// The caller's list is copied, so changes to it do not show until the replacement method
		// is called.
		mItems = new ArrayList<>(items);
	}

	@Override
	public int getRealCount() {
		// Reports the number of banner items as the real count.
		return mItems.size();
	}

	public ItemServe getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public View getView(ViewGroup container, int position) {
		// A new ImageView is created for every page request; no view is reused.
		ImageView iv = new ImageView(mContext);
		iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
		ItemServe item = getItem(position);
		ImageUtils.loadImage(mContext, item.logo, iv, R.drawable.default_img, true, null);
		// The stored position is what the click listener uses to look the item up.
		iv.setTag(position);
		iv.setOnClickListener(mOnItemClickListener);
		return iv;
	}
	
	class OnItemClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			int position = (Integer) v.getTag();
			ItemServe item = mItems.get(position);
			// The list may hold null entries, and tapping one of them does nothing.
			if(item != null) {
				YLHServeManager.openActivity(mContext, mQueue, item);
			}
		}
	}

	/**
	 * Replaces the banner items and refreshes; mBannerItems must not be null, since addAll throws
	 * on null.
	 */
	public void notifyDataSetChanged(List<ItemServe> mBannerItems) {
		mItems.clear();
		mItems.addAll(mBannerItems);
		this.notifyDataSetChanged();
	}

}
