/*
 * Feeds a ListView with card entries, where each row shows an image, a name, a formatted time and
 * the card number split into four-digit groups. The list is replaced as a whole through
 * notifyDataSetChanged(List), and recycled rows keep their child views in a ViewHolder stored as
 * the view tag.
 */
package com.drasavia.yunlehui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.entity.ItemCard;
import com.drasavia.yunlehui.tools.ImageUtils;

import java.util.ArrayList;
import java.util.List;

public class AdapterCardList extends BaseAdapter {

	private Context mContext;
	/**
	 * The adapter's own list: callers' items are copied in, so later changes to the caller's list
	 * do not show until the next refresh.
	 */
	private List<ItemCard> mItems;

	public AdapterCardList(Context context) {
		mContext = context;
		mItems = new ArrayList<ItemCard>();
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public ItemCard getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable across data changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A null convertView means no recycled row exists, so one is inflated and its child
		// lookups are cached in the tag, letting reused rows skip findViewById.
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.item_card_list, null);
			holder = new ViewHolder();
			holder.iv = (ImageView) convertView.findViewById(R.id.iv_card_list_item);
			holder.tvName = (TextView) convertView.findViewById(R.id.tv_card_list_item_name);
			holder.tvTime = (TextView) convertView.findViewById(R.id.tv_card_list_item_time);
			holder.tvNumber = (TextView) convertView.findViewById(R.id.tv_card_list_item_number);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		ItemCard item = getItem(position);
		ImageUtils.loadImage(mContext, item.image, holder.iv, R.drawable.default_img);
		holder.tvName.setText(item.name);
		holder.tvTime.setText(mContext.getString(R.string.txt_card_list_time, item.time));

		// Group the card number into blocks of four digits
		StringBuffer numberBuffer = new StringBuffer(item.number);
		// Walks backward so each insert leaves lower indices unshifted; a 16-digit number gets
		// spaces at 12, 8 and 4, giving four blocks of four, and index 0 is never split.
		for (int i = numberBuffer.length() - 1; i > 0; i--) {
			if (i % 4 == 0) {
				numberBuffer.insert(i, " ");
			}
		}
		holder.tvNumber.setText(numberBuffer);
		return convertView;
	}

	/**
	 * Clears and then copies every given item, so an empty list empties the view and items must be
	 * non-null.
	 */
	public void notifyDataSetChanged(List<ItemCard> items) {
		mItems.clear();
		mItems.addAll(items);
		notifyDataSetChanged();
	}

	private class ViewHolder {
		ImageView iv;
		TextView tvName, tvTime, tvNumber;
	}
}
