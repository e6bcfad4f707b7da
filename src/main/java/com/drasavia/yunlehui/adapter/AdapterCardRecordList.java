/*
 * Feeds a ListView with card usage records, where each row shows a right name, a user, a position
 * and the record time as a year-month-day date. Rows are either replaced through
 * notifyDataSetChanged(List) or appended page by page through notifyDataSetChangedLoadMore. Both
 * methods change the single mItems list and then refresh the view.
 */
package com.drasavia.yunlehui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.entity.ItemCardRecord;
import com.drasavia.yunlehui.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

public class AdapterCardRecordList extends BaseAdapter {

	private Context mContext;
	/**
	 * Holds every loaded page in order, because load-more calls append to it instead of replacing
	 * it.
	 */
	private List<ItemCardRecord> mItems;

	public AdapterCardRecordList(Context context) {
		mContext = context;
		mItems = new ArrayList<ItemCardRecord>();
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public ItemCardRecord getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an item's id changes whenever rows are replaced.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Inflates and caches child lookups only for a fresh row, while recycled rows reuse the
		// holder kept in their tag.
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.item_card_record_list, null);
			holder = new ViewHolder();
			holder.tvRightName = (TextView) convertView.findViewById(R.id.tv_card_record_item_right_name);
			holder.tvUser = (TextView) convertView.findViewById(R.id.tv_card_record_item_user);
			holder.tvPosition = (TextView) convertView.findViewById(R.id.tv_card_record_item_position);
			holder.tvTime = (TextView) convertView.findViewById(R.id.tv_card_record_item_time);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		ItemCardRecord item = getItem(position);
		holder.tvRightName.setText(item.rightName);
		holder.tvUser.setText(item.userName);
		holder.tvPosition.setText(item.position);
		// Only the date part of item.time is shown, without hours or minutes.
		holder.tvTime.setText(TimeUtils.formatDate(item.time, "yyyy-MM-dd"));
		return convertView;
	}

	public void notifyDataSetChanged(List<ItemCardRecord> items) {
		mItems.clear();
		mItems.addAll(items);
		notifyDataSetChanged();
	}

	/**
	 * Appends without clearing, so passing a page that is already loaded duplicates its rows, and
	 * the first page belongs in notifyDataSetChanged(List).
	 */
	public void notifyDataSetChangedLoadMore(List<ItemCardRecord> items) {
		mItems.addAll(items);
		notifyDataSetChanged();
	}

	private class ViewHolder {
		TextView tvRightName, tvUser, tvPosition, tvTime;
	}
}
