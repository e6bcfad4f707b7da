/*
 * Shows elevator service orders in a ListView and reports taps on a row's status button to an
 * OnItemButtonClickListener. Each item_elevator_service row is inflated once and reused through a
 * ViewHolder in its tag, and getView binds the garden, type, name, remark, commit time and status
 * button. Each bind also stores the row position in the status view's tag. The shared
 * OnButtonClickListener reads that position back to fetch the item from mItems, so the list should
 * change only through the notify methods, which redraw the rows. Status 1 to 3 gives a clickable
 * button, and status 4 to 6 gives a plain label with no listener.
 */
package com.drasavia.yunlehui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.entity.ItemElevatorService;
import com.drasavia.yunlehui.tools.ImageUtils;
import com.drasavia.yunlehui.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

public class AdapterElevatorServiceList extends BaseAdapter{

	private Context mContext;
	private List<ItemElevatorService> mItems;
	/**
	 * May be null, in which case taps on the status button do nothing.
	 */
	private OnItemButtonClickListener mCallback;
	/**
	 * One listener instance serves every row; it tells rows apart only by the position tag set in
	 * getView.
	 */
	private OnClickListener mOnButtonClickListener;
	
	public AdapterElevatorServiceList(Context context, OnItemButtonClickListener cb){
		mContext = context;
		mCallback = cb;
		mOnButtonClickListener = new OnButtonClickListener();
		mItems = new ArrayList<ItemElevatorService>();
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public ItemElevatorService getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if(convertView==null){
			convertView = View.inflate(mContext, R.layout.item_elevator_service, null);
			holder = new ViewHolder();
			holder.ivGarden = (ImageView)convertView.findViewById(R.id.iv_elevator_item_garden);
			holder.tvGarden = (TextView)convertView.findViewById(R.id.tv_elevator_item_garden);
			holder.ivType = (ImageView)convertView.findViewById(R.id.iv_elevator_item_type);
			holder.tvType = (TextView)convertView.findViewById(R.id.tv_elevator_item_type);
			holder.tvName = (TextView)convertView.findViewById(R.id.tv_elevator_item_name);
			holder.tvRemark = (TextView)convertView.findViewById(R.id.tv_elevator_item_remark);
			holder.tvCommitTime = (TextView)convertView.findViewById(R.id.tv_elevator_item_commit_time);
			holder.layStatus = convertView.findViewById(R.id.lay_elevator_item_status);
			holder.tvStatus = (TextView)convertView.findViewById(R.id.tv_elevator_item_status);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}

		ItemElevatorService item = getItem(position);
		ImageUtils.loadImage(mContext, item.gardenLogo, holder.ivGarden, R.drawable.default_img);
		holder.tvGarden.setText(item.gardenName);
		// Only type 1 shows the icon, and its look also depends on status: status 2 gets the
		// emergent icon and color, while status 5 gets the finished icon and the grey color.
		if(item.type==1){
			holder.ivType.setVisibility(View.VISIBLE);
			holder.tvType.setText(R.string.txt_elevator_service_type_emergent);
			if(item.status<=3){
				holder.ivType.setImageResource(R.drawable.ic_elevator_service_type_emergent);
				holder.tvType.setTextColor(Color.parseColor("#ff4200"));
			}else{
				holder.ivType.setImageResource(R.drawable.ic_elevator_service_type_emergent_finished);
				holder.tvType.setTextColor(Color.parseColor("#999999"));
			}
		}else{
			holder.ivType.setVisibility(View.GONE);
			holder.tvType.setText(R.string.txt_elevator_service_type_normal);
		}
		holder.tvName.setText(item.name);
		// TextUtils.isEmpty treats null and "" alike, so both show the literal placeholder instead
		// of a blank line.
		if(!TextUtils.isEmpty(item.remark)){
			holder.tvRemark.setText(item.remark);
		}else{
			holder.tvRemark.setText("无");
		}
		// The resource label is joined directly to the formatted insertTime, so any separator must
		// be part of the string resource.
		holder.tvCommitTime.setText(mContext.getString(R.string.txt_elevator_service_commit_time)+TimeUtils.formatElevatorServiceCommitTime(item.insertTime));
		// Each status branch resets text, color, background, typeface and listener together, so a
		// recycled row does not keep styling from its previous status.
		if(item.status==1){
			holder.tvStatus.setText(R.string.txt_elevator_service_status_set_out);
			holder.tvStatus.setTextColor(Color.WHITE);
			holder.tvStatus.setBackgroundResource(R.drawable.selector_elevator_service_item_status_btn);
			holder.tvStatus.setTypeface(null, Typeface.NORMAL);
			holder.layStatus.setOnClickListener(mOnButtonClickListener);
		}else if(item.status==2){
			holder.tvStatus.setText(R.string.txt_elevator_service_status_start);
			holder.tvStatus.setTextColor(Color.WHITE);
			holder.tvStatus.setBackgroundResource(R.drawable.selector_elevator_service_item_status_btn);
			holder.tvStatus.setTypeface(null, Typeface.NORMAL);
			holder.layStatus.setOnClickListener(mOnButtonClickListener);
		}else if(item.status==3){
			holder.tvStatus.setText(R.string.txt_elevator_service_status_end);
			holder.tvStatus.setTextColor(Color.WHITE);
			holder.tvStatus.setBackgroundResource(R.drawable.selector_elevator_service_item_status_btn);
			holder.tvStatus.setTypeface(null, Typeface.NORMAL);
			holder.layStatus.setOnClickListener(mOnButtonClickListener);
		}else if(item.status==4){
			holder.tvStatus.setText(R.string.txt_elevator_service_status_checking);
			holder.tvStatus.setTextColor(Color.parseColor("#288eff"));
			holder.tvStatus.setBackgroundColor(Color.TRANSPARENT);
			holder.tvStatus.setTypeface(null, Typeface.BOLD);
			// Clearing the listener means status 4 to 6 rows never reach the callback.
			holder.layStatus.setOnClickListener(null);
		}else if(item.status==5){
			holder.tvStatus.setText(R.string.txt_elevator_service_status_check_success);
			holder.tvStatus.setTextColor(Color.parseColor("#999999"));
			holder.tvStatus.setBackgroundColor(Color.TRANSPARENT);
			holder.tvStatus.setTypeface(null, Typeface.NORMAL);
			holder.layStatus.setOnClickListener(null);
		}else if(item.status==6){
			holder.tvStatus.setText(R.string.txt_elevator_service_status_check_fail);
			holder.tvStatus.setTextColor(Color.parseColor("#ff443d"));
			holder.tvStatus.setBackgroundColor(Color.TRANSPARENT);
			holder.tvStatus.setTypeface(null, Typeface.BOLD);
			holder.layStatus.setOnClickListener(null);
		}
		// Set on every bind, after the status branches, so a reused row always points at the item
		// it now shows.
		holder.layStatus.setTag(position);
		
		return convertView;
	}
	
	/**
	 * Replaces the whole contents with the given items; the caller's list itself is not kept.
	 */
	public void notifyDataSetChanged(List<ItemElevatorService> items){
		mItems.clear();
		mItems.addAll(items);
		this.notifyDataSetChanged();
	}
	
	/**
	 * Appends a further page; earlier positions keep their meaning, so tags on visible rows stay
	 * valid.
	 */
	public void notifyDataSetChangedLoadMore(List<ItemElevatorService> items){
		mItems.addAll(items);
		this.notifyDataSetChanged();
	}

	private class ViewHolder{
		ImageView ivGarden;
		TextView tvGarden;
		ImageView ivType;
		TextView tvType;
		TextView tvName;
		TextView tvRemark;
		TextView tvCommitTime;
		View layStatus;
		TextView tvStatus;
	}
	
	/**
	 * Takes the Integer position stored on the tapped view in getView and hands the matching item
	 * from mItems to the callback.
	 */
	class OnButtonClickListener implements OnClickListener{
		@Override
		public void onClick(View v) {
			if(mCallback!=null){
				int position = (Integer)v.getTag();
				mCallback.onButtonClick(mItems.get(position));
			}
		}
	}

	/**
	 * Receives the item whose status button was tapped, for status 1 to 3 only.
	 */
	public interface OnItemButtonClickListener{
		public void onButtonClick(ItemElevatorService is);
	}
}
