/*
 * Fills a grid of circles with square cells, each a third of the screen wide, showing a logo image
 * and a name. The constructor computes the image size and top margin once from the screen width,
 * and getView applies them to every cell. notifyDataSetChanged(List) swaps the data and refreshes;
 * a null list empties the grid.
 */
package com.drasavia.yunlehui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.entity.ItemHomeCircleGrid;
import com.drasavia.yunlehui.tools.ImageUtils;
import com.drasavia.yunlehui.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 主页圈子适配器
 */
public class AdapterHomeCircleGrid extends BaseAdapter {
	private Context mContext;
	private List<ItemHomeCircleGrid> mItems;
	private int mImageLength, mImageMarginTop;
	
	public AdapterHomeCircleGrid(Context context, List<ItemHomeCircleGrid> items) {
		mContext = context;
		// The image side scales the width by 74/375, e.g. 148 px on a 750 px screen. The top
		// margin places the image centre at 40% of the cell height: 750 / 3 = 250, 250 * 0.4 =
		// 100, 100 - 74 = 26 px.
		mImageLength = ScreenUtils.getScreenWidth(mContext) * 74 / 375;
		mImageMarginTop = (int)(ScreenUtils.getScreenWidth(mContext) / 3 * 0.4 - (mImageLength/2));
		if(items == null) {
			mItems = new ArrayList<>();
		}else{
			// The list is copied, so later changes to the caller's list are not seen until
			// notifyDataSetChanged(List) is called.
			mItems = new ArrayList<>(items);
		}
	}
	
	@Override
	public int getCount() {
		// mItems becomes null after notifyDataSetChanged(null), so the count falls to 0 and
		// getItem is not reached.
		return mItems == null ? 0 : mItems.size();
	}

	@Override
	public ItemHomeCircleGrid getItem(int position) {
		return mItems.get(position);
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
			view = View.inflate(mContext, R.layout.item_grid_circles, null);
			holder = new Holder();
			holder.tvCircle = (TextView) view.findViewById(R.id.tv_item_grid_circle);
			holder.ivCircle = (ImageView) view.findViewById(R.id.iv_item_grid_circle);
			view.setTag(holder);
		} else {
			holder = (Holder) view.getTag();
		}
		ItemHomeCircleGrid item = getItem(position);
		/*
		 * 格子的宽高都是根据屏幕宽度计算的
		 */
		//item的布局
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ScreenUtils.getScreenWidth(mContext) / 3, ScreenUtils.getScreenWidth(mContext) / 3);
		// Layout params are set on every call, not only on inflation, so recycled cells always get
		// the same square size.
		view.setLayoutParams(lp);
		LinearLayout.LayoutParams lpIvCircle = (LinearLayout.LayoutParams) holder.ivCircle.getLayoutParams();
		lpIvCircle.height = mImageLength;
		lpIvCircle.width = mImageLength;
		lpIvCircle.setMargins(0, mImageMarginTop, 0, 0);
		holder.ivCircle.setLayoutParams(lpIvCircle);
		if(item.logo != null && !item.logo.isEmpty())
			ImageUtils.loadImage(mContext, item.logo, holder.ivCircle, R.drawable.default_img, true, null);
		else
			holder.ivCircle.setImageResource(R.drawable.default_img);
		holder.tvCircle.setText(item.name);
		return view;
	}
	
	public void notifyDataSetChanged(List<ItemHomeCircleGrid> items) {
		if(items == null) {
			// A null list leaves mItems null rather than empty; a later non-null call creates a
			// new list before filling it.
			mItems = null;
		}else{
			if(mItems == null) {
				mItems = new ArrayList<>();
			}
			mItems.clear();
			mItems.addAll(items);
		}
		super.notifyDataSetChanged();
	}

	static class Holder {
		TextView tvCircle;
		ImageView ivCircle;
	}

}
