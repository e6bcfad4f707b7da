/*
 * Feeds a ListView of coupons from an in-memory list that callers replace or extend. Each
 * item_coupon_list row is inflated once and then reused through a ViewHolder kept in the row's
 * tag. getView binds the logo, title, merchant, mall flag, end date and a status label, and each
 * bulk update ends in BaseAdapter.notifyDataSetChanged so the list redraws.
 */
package com.drasavia.yunlehui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.entity.ItemCoupon;
import com.drasavia.yunlehui.tools.ImageUtils;
import com.drasavia.yunlehui.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

public class AdapterCouponList extends BaseAdapter{

	private Context mContext;
	private List<ItemCoupon> mItems;

	public AdapterCouponList(Context context){
		mContext = context;
		mItems = new ArrayList<ItemCoupon>();
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public ItemCoupon getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so an id does not stay with its item when the list is replaced
		// or reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A recycled row already carries its ViewHolder in its tag, so findViewById runs only when
		// a row is first inflated.
		if(convertView==null){
			convertView = View.inflate(mContext, R.layout.item_coupon_list, null);
			holder = new ViewHolder();
			holder.iv = (ImageView)convertView.findViewById(R.id.iv_coupon_list_item);
			holder.tvTitle = (TextView)convertView.findViewById(R.id.tv_coupon_list_item_title);
			holder.tvShop = (TextView)convertView.findViewById(R.id.tv_coupon_list_item_shop);
			holder.tvStatus = (TextView)convertView.findViewById(R.id.tv_coupon_list_item_status);
			holder.layMallFlag = convertView.findViewById(R.id.lay_coupon_list_item_mall_flag);
			holder.tvDisableTime = (TextView)convertView.findViewById(R.id.tv_coupon_list_item_disable_time);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}

		ItemCoupon item = getItem(position);
		//加载图片
		ImageUtils.loadImage(mContext, item.merchantLogo, holder.iv, R.drawable.default_img);
		holder.tvTitle.setText(item.title);
		holder.tvShop.setText(item.merchantName);
		// Set in both directions on every bind, because a reused row may still show the flag from
		// the item it showed before.
		holder.layMallFlag.setVisibility(item.isFromMall?View.VISIBLE:View.GONE);
		holder.tvDisableTime.setText(mContext.getString(R.string.txt_coupon_list_disable_time, TimeUtils.formatDate(item.endTime,"yyyy.MM.dd")));
		//coupon status
		if(item.status==ItemCoupon.Status.Normal || item.status==ItemCoupon.Status.Got){
			holder.tvStatus.setVisibility(View.GONE);
		}else{
			holder.tvStatus.setVisibility(View.VISIBLE);
			if(item.status==ItemCoupon.Status.Used){
				holder.tvStatus.setText(R.string.txt_coupon_list_status_used);
			}else if(item.status==ItemCoupon.Status.Overdue){
				holder.tvStatus.setText(R.string.txt_coupon_list_status_overdue);
			}else if(item.status==ItemCoupon.Status.Disable){
				holder.tvStatus.setText(R.string.txt_coupon_list_status_disable);
			}
		}
		
		return convertView;
	}
	
	/**
	 * Replaces the whole contents with the given items; the adapter keeps its own list, so later
	 * changes to the caller's list do not show until another call.
	 */
	public void notifyDataSetChanged(List<ItemCoupon> items){
		mItems.clear();
		mItems.addAll(items);
		this.notifyDataSetChanged();
	}
	
	/**
	 * Appends a further page after the current items, e.g. 20 shown plus 10 new gives getCount 30.
	 */
	public void notifyDataSetChangedLoadMore(List<ItemCoupon> items){
		mItems.addAll(items);
		this.notifyDataSetChanged();
	}

	private class ViewHolder{
		ImageView iv;
		TextView tvTitle;
		TextView tvShop;
		TextView tvStatus;
		View layMallFlag;
		TextView tvDisableTime;
	}
}
