/*
 * Backs a list of alert rows, each showing an item's id, data and time as text. Rows are reused
 * through a ViewHolder stored in the row view's tag. Callers either replace the whole list or
 * append a page of items, and both paths refresh the view.
 */
package com.drasavia.yunlehui.smarthome.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.smarthome.entity.ItemSmartHomeAlert;

import java.util.ArrayList;
import java.util.List;

public class AdapterSmartHomeAlarm extends BaseAdapter{

	private List<ItemSmartHomeAlert> mItems;
	private Context mcontext;
	
	public AdapterSmartHomeAlarm(Context context) {
		this.mcontext = context;
		mItems = new ArrayList<ItemSmartHomeAlert>();
	}
	
	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public ItemSmartHomeAlert getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewhoder;
		// A recycled row already carries its ViewHolder in its tag, so the views are looked up
		// only once per inflated row.
		if (convertView == null) {
			convertView = View.inflate(mcontext, R.layout.item_list_smart_home_alert, null);
			viewhoder = new ViewHolder();
			viewhoder.iv_item_alert_id = (TextView) convertView
					.findViewById(R.id.iv_item_alert_id);
			viewhoder.tv_item_alert_title = (TextView)convertView.findViewById(R.id.tv_item_alert_title);
			viewhoder.tv_item_alert_time = (TextView)convertView.findViewById(R.id.tv_item_alert_time);
			convertView.setTag(viewhoder);
		} else {
			viewhoder = (ViewHolder) convertView.getTag();
		}
		
		ItemSmartHomeAlert item = getItem(position);
		// The id is turned into a String first, because TextView.setText(int) would treat the
		// number as a string resource id.
		viewhoder.iv_item_alert_id.setText(Integer.toString(item.getId()));
		// A null data or time value throws a NullPointerException here.
		viewhoder.tv_item_alert_title.setText(item.getData().toString());
		viewhoder.tv_item_alert_time.setText(item.getTime().toString());
		return convertView;
	}

	class ViewHolder {
		TextView iv_item_alert_id;
		TextView tv_item_alert_title;
		TextView tv_item_alert_time;
	}

	public void notifyDataSetChanged(List<ItemSmartHomeAlert> items){
		// The list is cleared and refilled rather than replaced, so the adapter keeps its own list
		// and does not hold the caller's list.
		mItems.clear();
		mItems.addAll(items);
		notifyDataSetChanged();
	}
	/**
	 * Appends a further page after the existing rows, for load-more paging.
	 */
	public void notifyDataSetChangedLoadMore(List<ItemSmartHomeAlert> items){
		mItems.addAll(items);
		notifyDataSetChanged();
	}
	
}
