/*
 * Fills a home-page grid with the services of one group, at most eight, each shown as an icon and
 * name in a square cell a quarter of the screen width across. Each bind stores the cell's position
 * as the tag of its layout view. One shared OnItemClick reads that tag back and opens the matching
 * service through YLHServeManager with the adapter's request queue.
 */
package com.drasavia.yunlehui.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.YLHServeManager;
import com.drasavia.yunlehui.entity.ItemHomeServeGroup;
import com.drasavia.yunlehui.entity.ItemServe;
import com.drasavia.yunlehui.tools.ImageUtils;
import com.drasavia.yunlehui.utils.ScreenUtils;

/**
 * 主页四格专用
 */
public class AdapterGridServe extends BaseAdapter {
	private Activity mActivity;
	private ItemHomeServeGroup mGroup;
	private RequestQueue mQueue;
	private OnItemClick mOnItemClick;
	
	public AdapterGridServe(Activity activity, RequestQueue queue, ItemHomeServeGroup item) {
		mActivity = activity;
		mQueue = queue;
		mOnItemClick = new OnItemClick();
		mGroup = item;
	}
	
	@Override
	public int getCount() {
		// The count is capped at eight: a group of 10 services shows 8 cells, and a group of 3
		// shows 3.
		return Math.min(mGroup.list.size(), 8);
	}

	@Override
	public ItemServe getItem(int position) {
		return mGroup.list.get(position);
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
			view = View.inflate(mActivity, R.layout.item_grid_home_serve_group, null);
			holder = new Holder();
			holder.lay = view.findViewById(R.id.lay_item_home_group_grid);
			holder.iv = (ImageView) view.findViewById(R.id.iv_item_home_group_grid);
			holder.tv = (TextView) view.findViewById(R.id.tv_item_home_group_grid);
			view.setTag(holder);
		} else {
			holder = (Holder) view.getTag();
		}
		ItemServe item = getItem(position);
		ImageUtils.loadImage(mActivity, item.icon, holder.iv, R.drawable.default_img, true, null);
		holder.tv.setText(item.name);
		// The tag is rewritten on every bind so a recycled cell maps to its current position and
		// not to the one it showed before.
		holder.lay.setTag(position);
		holder.lay.setOnClickListener(mOnItemClick); // 设置监听
		// The cast relies on the cell's layout params being LinearLayout.LayoutParams. Width and
		// height are both a quarter of the screen width, so a 1080 px screen gives 270 px squares.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.lay.getLayoutParams();
		lp.width = ScreenUtils.getScreenWidth(mActivity) / 4;
		lp.height = ScreenUtils.getScreenWidth(mActivity) / 4;
		return view;
	}

	class Holder {
		View lay;
		ImageView iv;
		TextView tv;
	}
	
	class OnItemClick implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// Reads the position stored on the cell when it was bound.
			int position = (Integer) v.getTag();
			YLHServeManager.openActivity(mActivity, mQueue, getItem(position));
		}
	}
	
}
