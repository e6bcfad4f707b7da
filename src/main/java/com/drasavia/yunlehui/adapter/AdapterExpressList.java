/*
 * Shows express parcels grouped by the day they were added: a row shows a date header with a count
 * only when its day differs from the row above. Each row also shows company, number, phone and
 * time, and is styled by whether the parcel was received. notifyDataSetChange replaces the rows
 * and notifyMoreDataChange appends a page; both refresh the list. Child views are looked up once
 * per inflated row and cached in a ViewHolder kept in the row's tag.
 */
package com.drasavia.yunlehui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.entity.ItemExpress;
import com.drasavia.yunlehui.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

public class AdapterExpressList extends BaseAdapter {
	private Context mContext;
	/**
	 * The adapter's own list is never reassigned; callers' lists are copied in through addAll, so
	 * later changes to a caller's list do not reach the rows until one of the notify methods runs
	 * again.
	 */
	private List<ItemExpress> mItems;
	
	public AdapterExpressList(Context context) {
		mContext = context;
		mItems = new ArrayList<>();
	}
	
	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public ItemExpress getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it does not follow an item when the list is replaced or
		// reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemExpress item = getItem(position);
		ViewHolder viewHolder;
		// A row is inflated only when no recycled view is offered; its holder goes into the tag so
		// recycled rows skip the findViewById calls.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = View.inflate(mContext, R.layout.item_express_list, null);
			viewHolder.lyTopTime = (LinearLayout) convertView.findViewById(R.id.ly_top_time);
			viewHolder.tvTopTime = (TextView) convertView.findViewById(R.id.tv_top_express_insert_time);
			viewHolder.tvTopExpressCount = (TextView) convertView.findViewById(R.id.tv_top_express_count_during_insert_time);
			viewHolder.tvExpressCompany = (TextView) convertView.findViewById(R.id.tv_express_company);
			viewHolder.tvExpressNumber = (TextView) convertView.findViewById(R.id.tv_express_number);
			viewHolder.tvPhoneNumber = (TextView) convertView.findViewById(R.id.tv_community_name);
			viewHolder.tvExpressCreateTime = (TextView) convertView.findViewById(R.id.tv_express_day_time);
			viewHolder.tvExpressHourTime = (TextView) convertView.findViewById(R.id.tv_express_hour_time);
			viewHolder.tvExpressStatus = (TextView) convertView.findViewById(R.id.tv_express_status);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		// The header decision compares the day (yyyy-MM-dd) of this item with the item above. For
		// example, if rows 0 and 1 share a day and row 2 is on the next day, headers show on rows
		// 0 and 2 and are hidden on row 1.
		if(position != 0) {
			String topTime = TimeUtils.getStringByFormat(item.expressInsertTime, "yyyy-MM-dd");
			String topTimeBefore = TimeUtils.getStringByFormat(getItem(position-1).expressInsertTime, "yyyy-MM-dd");
			// Both branches set visibility because a recycled row still carries whatever state its
			// previous item left.
			if(topTime.equals(topTimeBefore)) {
				viewHolder.lyTopTime.setVisibility(View.GONE);
			}else{
				viewHolder.lyTopTime.setVisibility(View.VISIBLE);
				viewHolder.tvTopTime.setText(TimeUtils.getStringByFormat(item.expressInsertTime, "yyyy年MM月dd日"));
				// The count comes from the item's own expressCount field and is not counted from
				// the list.
				viewHolder.tvTopExpressCount.setText("共" + item.expressCount + "个");
			}
		}else{
			// The first row has nothing above it, so it always shows its header.
			viewHolder.lyTopTime.setVisibility(View.VISIBLE);
			viewHolder.tvTopTime.setText(TimeUtils.getStringByFormat(item.expressInsertTime, "yyyy年MM月dd日"));
			viewHolder.tvTopExpressCount.setText("共" + item.expressCount + "个");
		}
		viewHolder.tvExpressCompany.setText(item.expressCompany);
		viewHolder.tvPhoneNumber.setText("手机号码:  " + item.phone);
		viewHolder.tvExpressNumber.setText(item.expressNumber);
		viewHolder.tvExpressCreateTime.setText("添加时间:");
		viewHolder.tvExpressHourTime.setText(TimeUtils.getStringByFormat(item.expressInsertTime, "HH:mm"));
		
		// Every colour and typeface is set in both branches so a recycled row never keeps the
		// other state's styling.
		if(item.expressIsReceived) { // 已取
			viewHolder.tvExpressStatus.setText("已收取");
			viewHolder.tvExpressStatus.setTextColor(Color.parseColor("#cccccc"));
			viewHolder.tvExpressStatus.setTypeface(Typeface.DEFAULT);
			viewHolder.tvExpressCompany.setTextColor(Color.parseColor("#808080"));
			viewHolder.tvExpressNumber.setTextColor(Color.parseColor("#808080"));
			viewHolder.tvPhoneNumber.setTextColor(Color.parseColor("#b3b3b3"));
			viewHolder.tvExpressCreateTime.setTextColor(Color.parseColor("#b3b3b3"));
			viewHolder.tvExpressHourTime.setTextColor(Color.parseColor("#b3b3b3"));
		}else{ // 未取
			viewHolder.tvExpressStatus.setText("未收取");
			viewHolder.tvExpressStatus.setTextColor(Color.parseColor("#288eff"));
			viewHolder.tvExpressStatus.setTypeface(Typeface.DEFAULT_BOLD);
			viewHolder.tvExpressCompany.setTextColor(Color.parseColor("#000000"));
			viewHolder.tvExpressNumber.setTextColor(Color.parseColor("#000000"));
			viewHolder.tvPhoneNumber.setTextColor(Color.parseColor("#333333"));
			viewHolder.tvExpressCreateTime.setTextColor(Color.parseColor("#333333"));
			viewHolder.tvExpressHourTime.setTextColor(Color.parseColor("#333333"));
		}
		
		return convertView;
	}
	
	/**
	 * Replaces all rows; listData must not be null, since ArrayList.addAll throws
	 * NullPointerException on null.
	 */
	public void notifyDataSetChange(List<ItemExpress> listData) {
		mItems.clear();
		mItems.addAll(listData);
		this.notifyDataSetChanged();
	}
	
	/**
	 * Appends a further page; a null or empty page adds nothing but still triggers a refresh.
	 */
	public void notifyMoreDataChange(List<ItemExpress> listData) {
		if(listData != null && listData.size() > 0) {
			mItems.addAll(listData);
		}
		this.notifyDataSetChanged();
	}
	
	class ViewHolder {
		LinearLayout lyTopTime;
		TextView tvTopTime;
		TextView tvTopExpressCount;
		TextView tvExpressCompany;
		TextView tvPhoneNumber;
		TextView tvExpressNumber;
		TextView tvExpressCreateTime;
		TextView tvExpressHourTime;
		TextView tvExpressStatus;
	}

}
