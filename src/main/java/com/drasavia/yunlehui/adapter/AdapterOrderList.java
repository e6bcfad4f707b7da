/*
 * Lists order form entries, each row showing an icon loaded from the entry's icon and its name,
 * with a divider between rows. Rows are recycled through a Holder kept as the view's tag.
 * notifyDataSetChanged(List) copies a new set of entries in before the redraw.
 */
package com.drasavia.yunlehui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.entity.ItemOrderForm;
import com.drasavia.yunlehui.tools.ImageUtils;

import java.util.ArrayList;
import java.util.List;

public class AdapterOrderList extends BaseAdapter {
	private Context mContext;
	private List<ItemOrderForm> mItems;

	public AdapterOrderList(final Context mContext) {
		super();
		this.mContext = mContext;
		mItems = new ArrayList<ItemOrderForm>();
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public ItemOrderForm getItem(final int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView,
			final ViewGroup parent) {
		Holder h;
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.item_order_list, null);
			h = new Holder();
			h.iv = (ImageView) convertView
					.findViewById(R.id.iv_item_order_list_logo);
			h.tv = (TextView) convertView
					.findViewById(R.id.tv_item_order_list_title);
			h.divide = convertView.findViewById(R.id.lay_item_order_list_divide);
			convertView.setTag(h);
		} else {
			h = (Holder) convertView.getTag();
		}
		ItemOrderForm i = getItem(position);
		ImageUtils.loadImage(mContext, i.icon, h.iv, R.drawable.default_img);
		h.tv.setText(i.name);
		// Only the last row hides its divider. The other branch must restore it, because a
		// recycled view may come from a former last row.
		if (position == getCount() - 1) {
			h.divide.setVisibility(View.GONE);
		} else {
			h.divide.setVisibility(View.VISIBLE);
		}
		return convertView;
	}

	class Holder {
		ImageView iv;
		TextView tv;
		View divide;
	}

	public void notifyDataSetChanged(final List<ItemOrderForm> result) {
		// Clears and refills the adapter's own list, so the caller's list is never held.
		mItems.clear();
		mItems.addAll(result);
		super.notifyDataSetChanged();
	}

}
