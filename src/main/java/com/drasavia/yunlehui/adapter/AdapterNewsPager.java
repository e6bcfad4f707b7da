/*
 * Supplies the pages of a looping, auto-scrolling banner, inflating a fresh view with image and
 * title for each banner. The adapter copies the given banners and reports their count as the real
 * count. It tags each page with its position, so one shared click listener can look up the banner
 * and open the detail screen for it.
 */
package com.drasavia.yunlehui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.activity.ActivityNewsDetail;
import com.drasavia.yunlehui.entity.ItemNewsBanner;
import com.drasavia.yunlehui.tools.ImageUtils;
import com.drasavia.yunlehui.widget.autoviewpager.AutoViewPager;
import com.drasavia.yunlehui.widget.autoviewpager.adapter.LoopPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class AdapterNewsPager extends LoopPagerAdapter {
	private Context mContext;
	private List<ItemNewsBanner> mItems;
	private RequestQueue mQueue;
	private View.OnClickListener mOnItemClickListener;

	public AdapterNewsPager(Context context, RequestQueue queue,
			AutoViewPager vp, List<ItemNewsBanner> items) {
		super(vp);
		this.mContext = context;
		this.mQueue = queue;
		this.mOnItemClickListener = new OnItemClickListener();
		// Copying means later changes to the caller's list don't alter the banner pages.
		mItems = new ArrayList<>(items);
	}

	@Override
	public int getRealCount() {
		return mItems.size();
	}

	@Override
	public View getView(ViewGroup container, int position) {
		View view = View.inflate(mContext, R.layout.item_pager_news, null);
		ImageView iv = (ImageView) view
				.findViewById(R.id.iv_news_pager_image);
		TextView tv = (TextView) view
				.findViewById(R.id.tv_news_pager_title);
		ItemNewsBanner item = mItems.get(position);
		tv.setText(item.title);
		// Shadow with radius 1, shifted 3.5 downward, in black at half opacity (alpha 128 of 255).
		tv.setShadowLayer(1, 0, 3.5f, Color.argb(128, 0, 0, 0));
		ImageUtils.loadImage(mContext, item.image, iv,
				R.drawable.default_img, true, null);
		// Stored as a boxed Integer, which onClick unboxes back into the list index.
		view.setTag(position);
		view.setOnClickListener(mOnItemClickListener);
		return view;
	}

	class OnItemClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			int position = (int) v.getTag();
			ItemNewsBanner item = mItems.get(position);
			// Skips entries that are null within the list, so such a page does nothing when
			// clicked.
			if (item != null) {
				ActivityNewsDetail.redirectToActivity(mContext,
						item.url, item.image, item.title,item.id);
			}
		}
	}

}
