/*
 * Feeds a list with finished service orders; each row shows the order's image and name and a
 * status view fixed to the finished state with its commit, confirm and finish times, while the
 * address is hidden. Rows reuse inflated views through a Holder kept in the view tag. The two
 * refresh methods replace or extend mItems, then call the no-argument notifyDataSetChanged so rows
 * redraw.
 */
package com.drasavia.yunlehui.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.entity.ItemOrdered;
import com.drasavia.yunlehui.tools.ImageUtils;
import com.drasavia.yunlehui.view.OrderStatusView;

import java.util.ArrayList;
import java.util.List;

/**
 * 订单已完成列表适配器
 * 
 */
public class AdapterServeOrderFinishedList extends BaseAdapter {
	private Activity mActivity;
	private List<ItemOrdered> mItems;

	public AdapterServeOrderFinishedList(Activity activity) {
		mActivity = activity;
		// The list starts empty, so getCount returns 0 until a refresh method fills it.
		mItems = new ArrayList<ItemOrdered>();
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public ItemOrdered getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is the order's own id, not its position.
		return mItems.get(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		// Only a fresh row inflates and looks up its children; a recycled row gets its Holder back
		// from the tag.
		if (convertView == null) {
			convertView = View.inflate(mActivity, R.layout.item_serve_order_finish, null);
			holder = new Holder();
			holder.ivOrder = (ImageView) convertView.findViewById(R.id.iv_item_serve_order_finish);
			holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_item_serve_order_finish_title);
			holder.tvAddress = (TextView) convertView.findViewById(R.id.tv_item_serve_order_finish_address);
			holder.layStatus = (OrderStatusView) convertView.findViewById(R.id.lay_item_serve_order_finish_status);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		// Every field is set on each call, so a recycled row never keeps the previous order's
		// content.
		ItemOrdered item = getItem(position);
		
		//加载图片
		ImageUtils.loadImage(mActivity, item.icon, holder.ivOrder, R.drawable.default_pic);
		
		//名称
		holder.tvTitle.setText(item.name);
		
		//地址
		holder.tvAddress.setVisibility(View.GONE);
		
		//加载订单状态
		holder.layStatus.setStatus(OrderStatusView.Status.finished, 
				item.commitTime, item.confirmTime, item.finishTime);
		
		return convertView;
	}
	
	/**
	 * 刷新列表
	 * @param items
	 */
	public void notifyDataSetChanged(List<ItemOrdered> items) {
		// Clearing and refilling keeps the same list the adapter reads from; the caller's list
		// itself is not kept.
		mItems.clear();
		mItems.addAll(items);
		notifyDataSetChanged();
	}
	/**
	 * 刷新列表并且在尾部加入数据
	 * @param list
	 */
	public void notifyDataSetChangedMore(List<ItemOrdered> list) {
		// Appends without clearing: 20 shown plus a page of 10 makes getCount return 30.
		mItems.addAll(list);
		notifyDataSetChanged();
	}
	
	static class Holder {
		ImageView ivOrder;
		TextView tvTitle;
		TextView tvAddress;
		OrderStatusView layStatus;
	}
}
