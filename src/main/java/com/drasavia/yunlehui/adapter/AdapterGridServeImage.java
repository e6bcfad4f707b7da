/*
 * Shows service logos in a two-column grid, padding an odd-sized group with one blank placeholder
 * so the last row is full. getItem returns null for that padding slot, and getView shows a default
 * image there. Real cells get their position as a tag and a shared click listener that opens the
 * service through YLHServeManager. Each cell is half the screen width wide, with a height of 0.48
 * of its width.
 */
package com.drasavia.yunlehui.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.android.volley.RequestQueue;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.YLHServeManager;
import com.drasavia.yunlehui.entity.ItemHomeServeGroup;
import com.drasavia.yunlehui.entity.ItemServe;
import com.drasavia.yunlehui.tools.ImageUtils;
import com.drasavia.yunlehui.utils.ScreenUtils;

/**
 * 主页终端服务专用
 */
public class AdapterGridServeImage extends BaseAdapter {
	private Activity mActivity;
	private ItemHomeServeGroup mGroup;
	private RequestQueue mQueue;
	private OnItemClick mOnItemClick;
	
	public AdapterGridServeImage(Activity activity, RequestQueue queue, ItemHomeServeGroup item) {
		mActivity = activity;
		mQueue = queue;
		mOnItemClick = new OnItemClick();
		mGroup = item;
	}
	
	@Override
	public int getCount() {
		// An odd size gets one extra slot: 5 services give 6 cells, and 4 give 4.
		return mGroup.list.size() + (mGroup.list.size())%2;
	}

	@Override
	public ItemServe getItem(int position) {
		// Positions past the real items are the padding slot and yield null.
		return position < mGroup.list.size() ? mGroup.list.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup container) {
		Holder holder;
		View view = convertView;
		if(view == null) {
			view = View.inflate(mActivity, R.layout.item_grid_home_serve_group_image, null);
			holder = new Holder();
			holder.lay = view.findViewById(R.id.lay_item_home_group_grid_image);
			holder.iv = (ImageView) view.findViewById(R.id.iv_item_home_group_grid_image);
			view.setTag(holder);
		} else {
			holder = (Holder) view.getTag();
		}
		ItemServe item = getItem(position);
		// The placeholder only gets the default image; no tag or listener is set for it in this
		// bind.
		if(item == null) { // 如果为null 就是单数 给添加一个空白
			holder.iv.setImageResource(R.drawable.default_home_serve_group);
		}else{
			ImageUtils.loadImage(mActivity, item.logo, holder.iv, R.drawable.default_img, true, null);
			holder.lay.setTag(position);
			holder.lay.setOnClickListener(mOnItemClick); // 设置监听
		}

		// The cast relies on RelativeLayout.LayoutParams. On a 1080 px screen the width is 540 and
		// the height is (int) 259.2 = 259.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.lay.getLayoutParams();
		lp.width = ScreenUtils.getScreenWidth(mActivity) / 2;
		lp.height = (int) (lp.width * 0.48);
		return view;
	}

	class Holder {
		View lay;
		ImageView iv;
	}
	
	class OnItemClick implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// The position comes from the tag set when a real item was bound.
			int position = (Integer) v.getTag();
			YLHServeManager.openActivity(mActivity, mQueue, getItem(position));
		}
	}
	
}
