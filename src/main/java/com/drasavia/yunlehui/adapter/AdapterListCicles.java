/*
 * Binds a list of ItemListCircle entries to rows of item_list_add_circle, reusing inflated rows
 * through a ViewHolder kept as the view tag. For each row, getView loads the logo through
 * VolleyUtils with the shared RequestQueue. It then picks the right-hand widget from the entry: a
 * progress bar while isLoading is set, otherwise an icon chosen by hasIn.
 */
package com.drasavia.yunlehui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.entity.ItemListCircle;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.widget.roundedimageview.RoundedImageView;

import java.util.List;

public class AdapterListCicles extends BaseAdapter
{
	private Context context;
	/**
	 * Held by reference, not copied; getCount, getItem and getView read it directly, so positions
	 * must lie within its size.
	 */
	private List<ItemListCircle> list;
	private RequestQueue queue;

	/**
	 * 构建实例
	 * @param context
	 * @param list
	 * @param queue
	 */
	public AdapterListCicles(Context context, List<ItemListCircle> list,
	                         RequestQueue queue)
	{
		this.context = context;
		this.list = list;
		this.queue = queue;
	}

	@Override
	public int getCount()
	{
		return list.size();
	}

	@Override
	public ItemListCircle getItem(int position)
	{
		return list.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;
		// A null convertView means no row can be recycled, so a new row is inflated and its child
		// views are looked up once and cached in the tag.
		if (convertView == null)
		{
			holder = new ViewHolder();
			convertView = View.inflate(context, R.layout.item_list_add_circle, null);
			holder.img_logo = (RoundedImageView) convertView.findViewById(R.id.img_item_logo);
			holder.tv_item_name = (TextView) convertView.findViewById(R.id.tv_item_name);
			holder.tv_item_count = (TextView) convertView.findViewById(R.id.tv_item_count);
			holder.tv_item_desc = (TextView) convertView.findViewById(R.id.tv_item_desc);
			holder.img_item_select = (ImageView) convertView.findViewById(R.id.img_item_select);
			holder.pb_item_load = (ProgressBar) convertView.findViewById(R.id.pb_item_load);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}

		ItemListCircle data = getItem(position);
		VolleyUtils.loadImage(queue, data.logo, holder.img_logo,
				R.drawable.default_img);
		// Both visibilities are set in each branch because a recycled row may still show the
		// widget of the entry it last displayed.
		if (data.isLoading)
		{
			holder.img_item_select.setVisibility(View.GONE);
			holder.pb_item_load.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.img_item_select.setVisibility(View.VISIBLE);
			holder.pb_item_load.setVisibility(View.GONE);
			// A hasIn of 0 gives the normal icon; any other value, such as 1, gives the selected
			// icon.
			if (data.hasIn == 0)
			{
				holder.img_item_select
						.setImageResource(R.drawable.ic_normal_interest);
			}
			else
			{
				holder.img_item_select
						.setImageResource(R.drawable.ic_select_interest);
			}
		}

		// The number and the localized suffix are joined by string concatenation, e.g. a userCount
		// of 12 gives "12" followed by txt_circle_people.
		holder.tv_item_count.setText(data.userCount
				+ context.getString(R.string.txt_circle_people));
		holder.tv_item_name.setText(data.name);
		holder.tv_item_desc.setText(data.slogan);
		return convertView;
	}

	private class ViewHolder
	{
		RoundedImageView img_logo;
		TextView tv_item_name;
		TextView tv_item_count;
		TextView tv_item_desc;
		/** 右侧图标，若是正在加入，则是ProgressBar */
		ImageView img_item_select;
		/** Progressbar位置变成了图标，需要区分 */
		ProgressBar pb_item_load;
	}
}
