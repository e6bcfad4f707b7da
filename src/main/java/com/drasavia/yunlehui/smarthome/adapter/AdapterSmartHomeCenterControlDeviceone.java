/*
 * Backs a control-panel grid of device tiles. Sensor status tiles are half the screen wide, and
 * switch and air-conditioner tiles are square tiles one third of the screen wide.
 * notifyDataSetChanged(List) moves status items to the front and pads an odd count of them with a
 * hidden placeholder. Tapping a switch tile plays a click sound and publishes a state order
 * through SmartHomeMsgUtils, throttled by mCliclSwitchTime. Tapping an air-conditioner tile opens
 * ActivitySmartHomeAC with the item. Server notifications go through isUpdateDeviceStateSuccess,
 * which finds the matching device, stores its parsed state and redraws.
 */
package com.drasavia.yunlehui.smarthome.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.smarthome.activity.ActivitySmartHomeAC;
import com.drasavia.yunlehui.smarthome.entity.ItemSmartHomeCenterControl;
import com.drasavia.yunlehui.smarthome.entity.ItemSmartHomeDevice;
import com.drasavia.yunlehui.smarthome.entity.ItemSmartHomeDevice.DeviceState;
import com.drasavia.yunlehui.smarthome.entity.ItemSmartHomeDevice.ItemType;
import com.drasavia.yunlehui.smarthome.entity.ItemSmartHomeDeviceOrder;
import com.drasavia.yunlehui.smarthome.util.SmartHomeMsgUtils;
import com.drasavia.yunlehui.utils.ScreenUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class AdapterSmartHomeCenterControlDeviceone extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

	/**
	 * View types returned by getItemViewType: status and placeholder items map to TYPE_STATUS, and
	 * switch and air-conditioner items map to TYPE_SWITCH.
	 */
	private static final int TYPE_STATUS = 0;
	private static final int TYPE_SWITCH = 1;
	
	private List<ItemSmartHomeDevice> mItems;
	private Context mContext;
	private MediaPlayer mMediaPlayer;
	/**
	 * Time of the last switch tap in milliseconds. Because it starts at 0, the first tap always
	 * passes the one-second throttle in postInstruction.
	 */
	private long mCliclSwitchTime;
	/** 空调按钮监听 */
	private View.OnClickListener mOnACItemClickListener;
	private View.OnClickListener mOnSwitchItemClickListener;
	
	public AdapterSmartHomeCenterControlDeviceone(Context context) {
		mContext=context;
		mOnACItemClickListener = new OnACItemClickListener();
		mOnSwitchItemClickListener =new OnSwitchItemClickListener();
		mItems = new ArrayList<ItemSmartHomeDevice>();
	}
	
	/**
	 * Lazily builds the click-sound player from a raw resource. On an IOException the field is
	 * reset to null, so the next call tries again.
	 */
	private void initBeepSound(){
		if (mMediaPlayer == null) {
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			AssetFileDescriptor file = mContext.getResources()
					.openRawResourceFd(R.raw.smart_home_control_click);
			try {
				mMediaPlayer.setDataSource(file.getFileDescriptor(),
						file.getStartOffset(), file.getLength());
				// The descriptor is closed once the data source is set, before prepare().
				file.close();
				mMediaPlayer.prepare();
			} catch (IOException e) {
				mMediaPlayer = null;
			}
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder holder = null;
		switch (viewType) {
		case TYPE_STATUS:
			holder = new HolderStatus(LayoutInflater.from(parent.getContext()).inflate(
					R.layout.item_smart_home_control_status, parent, false));
			break;
		case TYPE_SWITCH:
			holder = new HolderSwitch(LayoutInflater.from(parent.getContext()).inflate(
					R.layout.item_smart_home_control_switch, parent, false));
			break;
		default:
			break;
		}
		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		ItemSmartHomeDevice item = getItem(position);
		int type = getItemViewType(position);
		if (type == TYPE_STATUS) {
			HolderStatus holderStatus = (HolderStatus)holder;
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holderStatus.layItem.getLayoutParams();
			// Recomputed at every bind, matching the constructor, so that a recycled view always
			// gets half the screen width minus 14dp.
			int itemW = ScreenUtils.getScreenWidth(mContext) / 2 - ScreenUtils.dip2px(mContext, 14);
			lp.width = itemW;
			int bottomMarginDip;
			// The last status tile before the switch tiles, or at the end of the list, gets a 10dp
			// bottom margin instead of 8dp.
			if (position + 1 == getItemCount() || getItemViewType(position + 1) == TYPE_SWITCH) {
				bottomMarginDip = 10;
			} else {
				bottomMarginDip = 8;
			}
			lp.bottomMargin = ScreenUtils.dip2px(mContext, bottomMarginDip);
			
			if (item.itemType == ItemType.Status) {
				holderStatus.itemView.setVisibility(View.VISIBLE);
				holderStatus.tvName.setText(item.deviceName);
				
				if (item.deviceType == ItemSmartHomeDevice.DeviceType.HUM) {
					// The percent sign is appended outside the format string, because a bare %
					// inside it would be read as a format specifier.
					holderStatus.tvStatus.setText(String.format(Locale.getDefault(), "%d", item.realValue) + "%");
				}else if (item.deviceType == ItemSmartHomeDevice.DeviceType.TEMP) {
					holderStatus.tvStatus.setText(String.format(Locale.getDefault(), "%d℃", item.realValue));
				}else {
					holderStatus.tvStatus.setText(String.format(Locale.getDefault(), "%d", item.realValue));
				}
				
				holderStatus.iv.setImageResource(item.deviceOnImgRes);
			}else {
				// A placeholder is made INVISIBLE rather than GONE, so it still takes up its grid
				// cell.
				holder.itemView.setVisibility(View.INVISIBLE);
			}
			
		}else {
			HolderSwitch holderSwitch = (HolderSwitch) holder;
			if (item.deviceState == DeviceState.STATE_OPEN) {
				holderSwitch.iv.setImageResource(item.deviceOnImgRes);
				holderSwitch.tvStatus.setText("开");
				holderSwitch.layItem.setBackgroundResource(R.drawable.selector_smart_home_list_view_item_bg_on);
			}else if(item.deviceState == DeviceState.STATE_CLOSE){
				holderSwitch.iv.setImageResource(item.deviceDefaultImgRes);
				holderSwitch.tvStatus.setText("关");
				holderSwitch.layItem.setBackgroundResource(R.drawable.selector_smart_home_list_view_item_bg_off);
			}
			holderSwitch.tvName.setText(item.deviceName);
			// For an air conditioner, the temperature replaces the 开/关 text set above, and a tap
			// opens its detail screen instead of sending an order.
			if (item.itemType == ItemType.AC) {
				holderSwitch.ivEnter.setVisibility(View.VISIBLE);
				holderSwitch.tvStatus.setText(String.valueOf(item.tempvalue)+"℃");
				holderSwitch.itemView.setOnClickListener(mOnACItemClickListener);
			}else {
				holderSwitch.ivEnter.setVisibility(View.GONE);
				holderSwitch.itemView.setOnClickListener(mOnSwitchItemClickListener);
			}
			// The position stored here is what both click listeners read back to find the item.
			holderSwitch.itemView.setTag(position);
		}
	}

	@Override
	public int getItemCount() {
		return mItems==null?0:mItems.size();
	}
	
	public ItemSmartHomeDevice getItem(int position){
		return mItems.get(position);
	}

	@Override
	public int getItemViewType(int position) {
		ItemSmartHomeDevice item = getItem(position);
		if (item.itemType == ItemType.Status || item.itemType == ItemType.StatusPlaceHolder) {
			return TYPE_STATUS;
		} else if (item.itemType == ItemType.Switch || item.itemType == ItemType.AC) {
			return TYPE_SWITCH;
		}
		// Item types outside the four listed give -1.
		return -1;
	}
	
	private class HolderStatus extends RecyclerView.ViewHolder {
		
		public View layItem;
		public ImageView iv;
		public TextView tvName;
		public TextView tvStatus;
		
		public HolderStatus(View itemView) {
			super(itemView);
			layItem = itemView.findViewById(R.id.lay_smart_home_control_item);
			iv = (ImageView) itemView.findViewById(R.id.iv_smart_home_control_item);
			tvName = (TextView) itemView.findViewById(R.id.tv_smart_home_control_item_status_name);
			tvStatus = (TextView) itemView.findViewById(R.id.tv_smart_home_control_item_status);
			
			// Sets the initial width. onBindViewHolder sets it again, together with the bottom
			// margin.
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) layItem.getLayoutParams();
			int itemW = ScreenUtils.getScreenWidth(mContext) / 2 - ScreenUtils.dip2px(mContext, 14);
			lp.width = itemW;
		}
		
		
	}
	
	private class HolderSwitch extends RecyclerView.ViewHolder {
		
		public View layItem;
		public ImageView iv;
		public ImageView ivEnter;
		public TextView tvName;
		public TextView tvStatus;
		
		public HolderSwitch(View itemView) {
			super(itemView);
			layItem = itemView.findViewById(R.id.lay_smart_home_control_item);
			iv = (ImageView) itemView.findViewById(R.id.iv_smart_home_control_item);
			tvName = (TextView) itemView.findViewById(R.id.tv_smart_home_control_item_name);
			tvStatus = (TextView) itemView.findViewById(R.id.tv_smart_home_control_item_status);
			ivEnter = (ImageView) itemView.findViewById(R.id.iv_smart_home_control_item_enter);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) layItem.getLayoutParams();
			
			// One third of the screen minus 12dp, with the height set equal to the width so the
			// tile is square.
			int itemW = ScreenUtils.getScreenWidth(mContext) / 3 - ScreenUtils.dip2px(mContext, 12);
			lp.width = itemW;
			lp.height = (int) (itemW*1.0);
		}
		
		
	}
	
	/**
	 * Taps less than 1000 ms apart are dropped, and a dropped tap still resets the timer. Example:
	 * taps at 0, 1500, 2000 and 2900 ms send at 0 and 1500, while 2000 is dropped and 2900 is
	 * dropped because it is only 900 ms after 2000.
	 */
	private void postInstruction(int position){
		//目的是为了防止连续发送数据
		if (System.currentTimeMillis() - mCliclSwitchTime < 1000) {
			mCliclSwitchTime = System.currentTimeMillis();
			return;
		}
		ItemSmartHomeDevice itemDevice = mItems.get(position);
		// The order is built from the item's current deviceState. The local state changes only
		// when isUpdateDeviceStateSuccess applies a server notification.
		String sendMsg = ItemSmartHomeDeviceOrder.getReqEquipmentStateOrder(
				itemDevice.deviceType, itemDevice.deviceId, itemDevice.deviceState);
		
		SmartHomeMsgUtils.getInstance().setPublishMsg(ItemSmartHomeCenterControl.getCurrentCenterControlInfo().topicPublish, 
				sendMsg);
		mCliclSwitchTime = System.currentTimeMillis();
	}
	
	/**
	 * Starts the click sound, building the player first if needed.
	 */
	private void playMusic(){
		initBeepSound();
		mMediaPlayer.start();
	}
	
	public void notifyDataSetChanged(List<ItemSmartHomeDevice> items) {
		// Sorts the caller's list in place. The comparator only separates Status items from the
		// rest, and Collections.sort is stable, so each group keeps its original order.
		Collections.sort(items, new Comparator<ItemSmartHomeDevice>() {

			@Override
			public int compare(ItemSmartHomeDevice lhs, ItemSmartHomeDevice rhs) {
				if (lhs.itemType == ItemType.Status
						&& rhs.itemType != ItemType.Status) {
					return -1;
				} else if (lhs.itemType != ItemType.Status
						&& rhs.itemType == ItemType.Status) {
					return 1;
				} else {
					return 0;
				}
			}
		});
		mItems.clear();
		mItems.addAll(items);
		// Finds the first non-Status entry. If its index is odd, a placeholder is inserted there
		// so that status tiles fill whole rows of two. Example: three status items and two
		// switches become S S S P W W. If every item is Status, nothing is inserted.
		for (int i = 0; i < mItems.size(); i++) {
			if (mItems.get(i).itemType == ItemType.Status){
				continue;
			}else {
				if (i%2!=0) {
					ItemSmartHomeDevice placeHolderItem = new ItemSmartHomeDevice();
					placeHolderItem.itemType = ItemType.StatusPlaceHolder;
					mItems.add(i, placeHolderItem);
				}
				break;
			}
		}
		notifyDataSetChanged();
	}
	
	/**
	 * APP发送完控制之后，收到的服务器返回的状态是否是更新之后的，更新APP界面
	 * @param notifyResponse 服务器返回的通知，最后两个字符之前的部分用于匹配设备
	 * @return 找到匹配的设备并更新了状态时返回 true
	 */
	public boolean isUpdateDeviceStateSuccess(String notifyResponse){
		Log.e("devlog", "isUpdateDeviceStateSuccess notifyResponse: "+notifyResponse);
		if (mItems == null || mItems.size() == 0) {
			return false;
		}
		DeviceState deviceState = ItemSmartHomeDevice.parserSingleDeviceState(notifyResponse);
		int index = -1;
		// The last two characters of the response are dropped before matching, and a response
		// shorter than two characters throws StringIndexOutOfBoundsException.
		String serverNotifyTag = notifyResponse.substring(0, notifyResponse.length()-2);
		for (int i = 0; i < mItems.size(); i++) {
			ItemSmartHomeDevice itemSmartHomeDevice = mItems.get(i);
			if (!TextUtils.isEmpty(itemSmartHomeDevice.deviceName)) {//忽略没有名字的设备
				
				// Builds the prefix expected for this device. For a type named T, id 3, name "灯"
				// and room 2, it gives "NOTIFYT:(3,灯,2,".
				String itemNotifyTag = String.format(Locale.getDefault(), "NOTIFY%s:(%d,%s,%d,",
						itemSmartHomeDevice.deviceType.name(),
						itemSmartHomeDevice.deviceId,
						itemSmartHomeDevice.deviceName,
						itemSmartHomeDevice.devicesRoomId);
				if (serverNotifyTag.equals(itemNotifyTag)) {
					index = i;
					break;
				}
			}
		}
		// Only the first matching device is updated, and then the whole list is redrawn.
		if (index != -1) {
			mItems.get(index).deviceState = deviceState;
			notifyDataSetChanged();
			return true;
		}
		return false;
	}
	
	private class OnACItemClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			int index = (Integer) v.getTag();
			ItemSmartHomeDevice item = getItem(index);
			Intent intent = new Intent(mContext, ActivitySmartHomeAC.class);
			Bundle bundle = new Bundle();
			// The whole item is passed to the air-conditioner screen as a Serializable extra.
			bundle.putSerializable("item", item);
			intent.putExtras(bundle);
			mContext.startActivity(intent);
		}
		
	}
	
	private class OnSwitchItemClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// The sound plays before the throttle check, so even a tap that postInstruction drops
			// is still heard.
			playMusic();
			int index = (Integer) v.getTag();
			postInstruction(index);
		}
		
	}
	
	/**
	 * Empties the grid, for example when no control center data is available.
	 */
	public void clearDeviceData() {
		mItems.clear();
		notifyDataSetChanged();
	}
}
