package com.drasavia.yunlehui.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.entity.ItemServe;
import com.drasavia.yunlehui.tools.ImageUtils;
import com.drasavia.yunlehui.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

public class AdapterNotifyList extends BaseAdapter {
	private Activity mActivity;
	private List<ItemServe> mItems;

	public AdapterNotifyList(Activity activity) {
		this.mActivity = activity;
		this.mItems = new ArrayList<>();
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public ItemServe getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder h;
		if (convertView == null) {
			convertView = View
					.inflate(mActivity, R.layout.item_notify_list, null);
			h = new Holder();
			h.ivNotify = (ImageView) convertView
					.findViewById(R.id.iv_notify_item);
			h.tvTitle = (TextView) convertView
					.findViewById(R.id.tv_notify_item_title);
			h.tvTime = (TextView) convertView
					.findViewById(R.id.tv_notify_item_time);
			h.tvContent = (TextView) convertView
					.findViewById(R.id.tv_notify_item_content);
			convertView.setTag(h);
		} else {
			h = (Holder) convertView.getTag();
		}
		ItemServe item = getItem(position);
		ImageUtils.loadImage(mActivity, item.icon, h.ivNotify,
				R.drawable.default_pic);
		h.tvTitle.setText(item.notifyTitle);
		if (TextUtils.isEmpty(item.notifyContent)) {
			h.tvContent.setVisibility(View.GONE);
		} else {
			h.tvContent.setVisibility(View.VISIBLE);
			h.tvContent.setText(item.notifyContent);
		}
		h.tvTime.setText(TimeUtils.formatDate(item.insertTime, "MM-dd hh:mm"));
		if (!item.isRead) {
			h.tvTitle.setTextColor(Color.parseColor("#000000"));
			h.tvTitle.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
			h.tvContent.setTextColor(Color.parseColor("#333333"));
		} else {
			h.tvTitle.setTextColor(Color.parseColor("#666666"));
			h.tvTitle.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
			h.tvContent.setTextColor(Color.parseColor("#b3b3b3"));
		}
		return convertView;
	}

	class Holder {
		ImageView ivNotify;
		TextView tvTitle;
		TextView tvTime;
		TextView tvContent;
	}

	public void notifyDataSetChanged(List<ItemServe> result) {
		if (result != null) {
			mItems.clear();
			mItems.addAll(result);
		}
		notifyDataSetChanged();
	}

	public void notifyDataSetChangedMore(List<ItemServe> result) {
		if (result != null) {
			mItems.addAll(result);
		}
		notifyDataSetChanged();
	}

}
