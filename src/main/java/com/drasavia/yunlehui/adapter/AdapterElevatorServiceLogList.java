/*
 * Lists elevator service log entries, each showing its insertTime and a status label whose color
 * follows the status code. An entry with status 3 also opens a finish panel. That panel shows
 * whether adjustment and cleaning were done and gives their remarks, each line a resource label
 * joined to a value. Rows come from item_elevator_service_detail_log and are reused through a
 * ViewHolder in the row tag. The list can only be replaced as a whole.
 */
package com.drasavia.yunlehui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.entity.ItemElevatorServiceLog;

import java.util.ArrayList;
import java.util.List;

public class AdapterElevatorServiceLogList extends BaseAdapter{

	private Context mContext;
	private List<ItemElevatorServiceLog> mItems;
	
	public AdapterElevatorServiceLogList(Context context){
		mContext = context;
		mItems = new ArrayList<ItemElevatorServiceLog>();
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public ItemElevatorServiceLog getItem(int position) {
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
			convertView = View.inflate(mContext, R.layout.item_elevator_service_detail_log, null);
			holder = new ViewHolder();
			holder.tvStatus = (TextView)convertView.findViewById(R.id.tv_elevator_service_log_status);
			holder.tvTime = (TextView)convertView.findViewById(R.id.tv_elevator_service_log_time);
			holder.layFinish = convertView.findViewById(R.id.lay_elevator_service_log_finish);
			holder.tvAdjust = (TextView)convertView.findViewById(R.id.tv_elevator_service_log_finish_adjust);
			holder.tvAdjustRemark = (TextView)convertView.findViewById(R.id.tv_elevator_service_log_finish_adjust_remark);
			holder.tvClean = (TextView)convertView.findViewById(R.id.tv_elevator_service_log_finish_clean);
			holder.tvCleanRemark = (TextView)convertView.findViewById(R.id.tv_elevator_service_log_finish_clean_remark);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		
		ItemElevatorServiceLog item = getItem(position);
		// insertTime is shown as received, with no date formatting applied here.
		holder.tvTime.setText(item.insertTime);
		// Statuses 1 to 4 share one text color; 5 and 6 each get their own.
		if(item.status==1){
			holder.tvStatus.setText(R.string.txt_elevator_service_status_set_out);
			holder.tvStatus.setTextColor(Color.parseColor("#4d4d4d"));
		}else if(item.status==2){
			holder.tvStatus.setText(R.string.txt_elevator_service_status_start);
			holder.tvStatus.setTextColor(Color.parseColor("#4d4d4d"));
		}else if(item.status==3){
			holder.tvStatus.setText(R.string.txt_elevator_service_status_end);
			holder.tvStatus.setTextColor(Color.parseColor("#4d4d4d"));
		}else if(item.status==4){
			holder.tvStatus.setText(R.string.txt_elevator_service_status_checking);
			holder.tvStatus.setTextColor(Color.parseColor("#4d4d4d"));
		}else if(item.status==5){
			holder.tvStatus.setText(R.string.txt_elevator_service_status_check_success);
			holder.tvStatus.setTextColor(Color.parseColor("#30bf51"));
		}else if(item.status==6){
			holder.tvStatus.setText(R.string.txt_elevator_service_status_check_fail);
			holder.tvStatus.setTextColor(Color.parseColor("#eb362f"));
		}
		// Only status 3 shows the finish panel; hiding it for every other status keeps a reused
		// row from showing an earlier entry's panel.
		if(item.status!=3){
			holder.layFinish.setVisibility(View.GONE);
		}else{
			holder.layFinish.setVisibility(View.VISIBLE);
			String adjustStatus = mContext.getString(R.string.txt_elevator_service_finish_not_finish);
			// Any nonzero adjustment counts as finished, e.g. 0 gives the not_finish text and 1 or
			// 2 gives finished; the clean flag below follows the same rule.
			if(item.adjustment!=0){
				adjustStatus = mContext.getString(R.string.txt_elevator_service_finish_finished);
			}
			holder.tvAdjust.setText(mContext.getString(R.string.txt_elevator_service_detail_adjust)+adjustStatus);
			// A null or empty remark gives the label followed by the literal placeholder.
			if(TextUtils.isEmpty(item.adjustmentRemark)){
				holder.tvAdjustRemark.setText(mContext.getString(R.string.txt_elevator_service_detail_adjust_remark)+"无");
			}else{
				holder.tvAdjustRemark.setText(mContext.getString(R.string.txt_elevator_service_detail_adjust_remark)+item.adjustmentRemark);
			}
			String cleanStatus = mContext.getString(R.string.txt_elevator_service_finish_not_finish);
			if(item.clean!=0){
				cleanStatus = mContext.getString(R.string.txt_elevator_service_finish_finished);
			}
			holder.tvClean.setText(mContext.getString(R.string.txt_elevator_service_detail_clean)+cleanStatus);
			String cleanRemarkText = "无"; 
			if(TextUtils.isEmpty(item.cleanRemark)){
				cleanRemarkText = "无";
			}else{
				cleanRemarkText = item.cleanRemark;
			}
			// Built like the adjustment remark line: the label plus either the remark or the
			// placeholder.
			holder.tvCleanRemark.setText(mContext.getString(R.string.txt_elevator_service_detail_clean_remark)+cleanRemarkText);
		}
		
		return convertView;
	}
	
	/**
	 * Replaces the whole list and redraws; this adapter has no append method.
	 */
	public void notifyDataSetChanged(List<ItemElevatorServiceLog> items){
		mItems.clear();
		mItems.addAll(items);
		this.notifyDataSetChanged();
	}

	private class ViewHolder{
		TextView tvStatus;
		TextView tvTime;
		View layFinish;
		TextView tvAdjust;
		TextView tvAdjustRemark;
		TextView tvClean;
		TextView tvCleanRemark;
	}
}
