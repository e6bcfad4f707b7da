/*
 * Turns a coupon list into list rows, inserting a title row wherever the status changes between
 * neighbouring coupons. getRealListData builds that display list both at construction and in
 * notifyData. getItemViewType then tells title rows (negative status) from coupon rows, and
 * getView inflates the matching layout. Only coupon rows are bound through a ViewHolder, with
 * their height scaled to the screen width.
 */
package com.drasavia.yunlehui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.entity.ItemListFavourable;
import com.drasavia.yunlehui.tools.ImageUtils;
import com.drasavia.yunlehui.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 优惠券列表，状态变化处插入标题项（状态值取负）
 * 可使用——状态值：1
 * 已使用——状态值：2
 * 已过期——状态值：255
 */
public class AdapterFavourableList extends BaseAdapter {
	/**
	 * View type ids returned by getItemViewType; they must stay within 0..2 to match the count of
	 * 3 in getViewTypeCount, so adding a type means raising that count too.
	 */
	private static final int TYPE_TICKET_HAVE_USE = 0;
	private static final int TYPE_TICKET_HAVE_INVALID = 1;
	private static final int TYPE_TICKET_DEFAULT = 2;
	private Context mContext;
	/**
	 * Holds the display rows, title rows included, so its positions and size differ from the list
	 * the caller passed; notifyData clears and refills this same list.
	 */
	public List<ItemListFavourable> mList;
	
	public AdapterFavourableList(Context context, List<ItemListFavourable> list) {
		mContext = context;
		mList = getRealListData(list);
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public ItemListFavourable getItem(int position) {
		return mList.get(position);
	}
	

	@Override
	public int getItemViewType(int position) {
		// A title row carries the negated status of the group that follows it. -2 selects the used
		// title and -255 the expired title; any other value, including every real coupon status,
		// selects the coupon row.
		int status = getItem(position).status;
		if(status == -2) {
			return TYPE_TICKET_HAVE_USE;
		}else if(status == -255){
			return TYPE_TICKET_HAVE_INVALID;
		}
		return TYPE_TICKET_DEFAULT;
	}

	@Override
	public int getViewTypeCount() {
		return 3;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup container) {
		View view = convertView;
		// Title rows inflate a fresh view on every call and ignore convertView; only the coupon
		// row reuses a recycled view through its tag.
		switch(getItemViewType(position)) {
		case TYPE_TICKET_HAVE_USE:
			view = View.inflate(mContext, R.layout.item_list_favourable_have_use_title, null);
			break;
		case TYPE_TICKET_HAVE_INVALID:
			view = View.inflate(mContext, R.layout.item_list_favourable_title, null);
			break;
		case TYPE_TICKET_DEFAULT:
			ViewHolder holder;
			if(view == null) {
				view = View.inflate(mContext, R.layout.item_list_favourable, null);
				holder = new ViewHolder();
				holder.layBg = view.findViewById(R.id.lay_item_favourable);
				holder.ivLogo = (ImageView) view.findViewById(R.id.iv_item_favourable_logo);
				holder.ivState = (ImageView) view.findViewById(R.id.img_item_favourable_state);
				holder.tvMoney = (TextView) view.findViewById(R.id.tv_item_favourable_money);
				holder.tvPlace = (TextView) view.findViewById(R.id.tv_item_favourable_place);
				holder.tvType = (TextView) view.findViewById(R.id.tv_item_favourable_type);
				holder.viewHead = view.findViewById(R.id.view_item_head);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			ItemListFavourable data = getItem(position);
			int status = data.status;
			holder.tvMoney.setText(data.money);
			holder.tvPlace.setText(data.place);
			holder.tvType.setText(data.type);
			ImageUtils.loadImage(mContext, ImageUtils.formatImageUrl(data.logo, 100), holder.ivLogo, R.drawable.default_img);
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.layBg.getLayoutParams();
			// Multiplying before dividing keeps integer precision, e.g. a 1080 px screen at
			// density 3 gives (1080 - 60) * 431 / 1020 = 431 px.
			lp.height = (ScreenUtils.getScreenWidth(mContext) - ScreenUtils.dip2px(mContext, 20.0F)) * 431 / 1020;
			// A recycled view may have been hidden by an earlier status-1 row, so visibility is
			// reset before the status branches.
			holder.ivState.setVisibility(View.VISIBLE);
			if (status == 1) {
				holder.ivState.setVisibility(View.INVISIBLE);
			}else if(status == 2) {
				holder.ivState.setImageResource(R.drawable.ic_favourable_mark_used);
			}else if(status == 255) { // 已过期
				holder.ivState.setImageResource(R.drawable.ic_favourable_mark_useless);
			} 
			break;
		}
		return view;
	}

	class ViewHolder {
		View viewHead;
		View layBg;
		ImageView ivLogo, ivState;
		TextView tvType, tvPlace, tvMoney;
	}
	
	/**
	 * Returns a new list, empty for null or empty input. For statuses [1, 1, 2, 255] it yields [1,
	 * 1, -2, 2, -255, 255]; no title is put before the first group.
	 */
	private List<ItemListFavourable> getRealListData(List<ItemListFavourable> listData) {
		List<ItemListFavourable> listItem = new ArrayList<>();
		if(listData == null || listData.size() == 0) {
			return listItem;
		}
		for (int i = 0; i < listData.size(); i++) {
			ItemListFavourable item = listData.get(i);
			listItem.add(item);
			if(i + 1 < listData.size()) {
				if (listData.get(i).status != listData.get(i+1).status) {
					ItemListFavourable itemListFavourable = new ItemListFavourable();
					itemListFavourable.status = -listData.get(i+1).status;
					listItem.add(itemListFavourable);
				}
			}
		}
		return listItem;
	}
	
	/**
	 * A null list is ignored and the current rows stay shown; otherwise rows are rebuilt and the
	 * view is refreshed.
	 */
	public void notifyData(List<ItemListFavourable> listData) {
		if(listData != null) {
			mList.clear();
			mList.addAll(getRealListData(listData));
			notifyDataSetChanged();
		}
	}
}
