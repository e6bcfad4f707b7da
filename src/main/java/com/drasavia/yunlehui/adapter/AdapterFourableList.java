/*
 * Feeds a list view of favourable tickets: the incoming list is copied with marker rows inserted
 * wherever status changes, and getView draws markers as title rows and real entries as ticket
 * cards. getItemViewType picks the row kind from each entry's status, so marker statuses and card
 * statuses must not overlap. notifyData rebuilds the same backing list in place and asks the list
 * view to redraw, and the request queue is used only to load each card's logo.
 */
package com.drasavia.yunlehui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.entity.ItemListFavourable;
import com.drasavia.yunlehui.tools.ImageUtils;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.utils.DensityUtils;

import java.util.ArrayList;
import java.util.List;

public class AdapterFourableList extends BaseAdapter
{
	/**
	 * Row kinds; the values must stay within 0 to getViewTypeCount() minus 1, because the list
	 * view sorts its recycled views by them.
	 */
	private static final int TYPE_TICKET_HAVE_USE = 0;
	private static final int TYPE_TICKET_HAVE_INVALID = 1;
	private static final int TYPE_TICKET_DEFAULT = 2;
	private Context mContext;
	private RequestQueue mQueue;
	public List<ItemListFavourable> mList;

	/**
	 * 构建实例 <br>
	 * Description: <br>
	 * 
	 * @param context
	 * @param list
	 */
	public AdapterFourableList(Context context, RequestQueue queue,
			List<ItemListFavourable> list)
	{
		mContext = context;
		mQueue = queue;
		mList = getRealListData(list);
	}

	@Override
	public int getCount()
	{
		return mList.size();
	}

	@Override
	public ItemListFavourable getItem(int position)
	{
		return mList.get(position);
	}

	@Override
	public int getItemViewType(int position)
	{
		int status = getItem(position).status;
		// Only marker rows made by getRealListData carry negative statuses: -2 is the title before
		// used tickets and -255 the title before expired ones.
		if (status == -2)
			return TYPE_TICKET_HAVE_USE;
		else if (status == -255)
			return TYPE_TICKET_HAVE_INVALID;
		else
			return TYPE_TICKET_DEFAULT;
	}

	@Override
	public int getViewTypeCount()
	{
		return 3;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		int type = getItemViewType(position);
		switch (type)
		{
		case TYPE_TICKET_HAVE_USE:
			// Title rows hold no data, so a fresh layout is inflated each time instead of reusing
			// convertView.
			convertView = View.inflate(mContext,
					R.layout.item_list_favourable_have_use_title, null);
			break;
		case TYPE_TICKET_HAVE_INVALID:
			convertView = View.inflate(mContext,
					R.layout.item_list_favourable_title, null);
			break;
		case TYPE_TICKET_DEFAULT:
			ViewHolder holder = new ViewHolder();
			if (convertView == null)
			{
				convertView = View.inflate(mContext,
						R.layout.item_list_favourable, null);
				holder.layBg = convertView
						.findViewById(R.id.lay_item_favourable);
				holder.ivLogo = (ImageView) convertView
						.findViewById(R.id.iv_item_favourable_logo);
				holder.ivState = (ImageView) convertView
						.findViewById(R.id.img_item_favourable_state);
				holder.tvMoney = (TextView) convertView
						.findViewById(R.id.tv_item_favourable_money);
				holder.tvPlace = (TextView) convertView
						.findViewById(R.id.tv_item_favourable_place);
				holder.tvType = (TextView) convertView
						.findViewById(R.id.tv_item_favourable_type);
				holder.viewHead = convertView
						.findViewById(R.id.view_item_head);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			ItemListFavourable data = getItem(position);
			int status = data.status; // 1为持有 2 已使用 255已失效

			holder.tvMoney.setText(data.money);
			holder.tvPlace.setText(data.place);
			holder.tvType.setText(data.type);

			VolleyUtils.loadImage(mQueue,
					ImageUtils.formatImageUrl(data.logo, 100), holder.ivLogo,
					R.drawable.default_img);

			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.layBg
					.getLayoutParams();
			// The card height keeps a 431:1020 ratio to the width left after 20dp of margin. For
			// example, a 1080px screen at density 3 gives (1080 - 60) * 431 / 1020 = 431px.
			// Multiplying before dividing keeps integer division from truncating the ratio to
			// zero.
			lp.height = (DensityUtils.getScreenWidth(mContext) - DensityUtils
					.dip2px(mContext, 20)) * 431 / 1020;

			// Reset to visible first, since a recycled card may have been hidden for a held
			// ticket.
			holder.ivState.setVisibility(View.VISIBLE);
			if (status == 1)
			{
				holder.ivState.setVisibility(View.INVISIBLE);
			}
			else if (status == 2)
			{
				holder.ivState.setImageResource(R.drawable.ic_favourable_mark_used);
			}
			else if (status == 255)
			{
				holder.ivState
						.setImageResource(R.drawable.ic_favourable_mark_useless);
			}
			break;

		default:
			break;
		}

		return convertView;
	}

	/**
	 * 在数据中 添加提示 <br>
	 * Description: <br>
	 * 
	 * @param listData
	 * @return
	 */
	private List<ItemListFavourable> getRealListData(
			List<ItemListFavourable> listData)
	{
		List<ItemListFavourable> listItem = new ArrayList<ItemListFavourable>();
		// Null or empty input yields a new empty list, so mList is never null.
		if (listData == null || listData.size() == 0)
		{
			return listItem;
		}
		for (int i = 0; i < listData.size(); i++)
		{
			ItemListFavourable item = listData.get(i);
			listItem.add(item);
			// 表示已经不是持有状态
			if (i + 1 < listData.size())
			{
				// When the next entry's status differs, a marker with the negated next status is
				// inserted after the current entry. For example, statuses 1,1,2,255 become
				// 1,1,-2,2,-255,255. Groups are only detected between neighbours, so the grouping
				// relies on the input already being ordered by status.
				if (listData.get(i).status != listData.get(i + 1).status)
				{
					ItemListFavourable itemListFavourable = new ItemListFavourable();
					itemListFavourable.status = -listData.get(i + 1).status;
					listItem.add(itemListFavourable);
				}
			}
		}
		return listItem;
	}

	/**
	 * 更新数据 <br>
	 * Description: <br>
	 * 
	 * @param listData
	 *            将要更新的数据
	 */
	public void notifyData(List<ItemListFavourable> listData)
	{
		if (listData != null)
		{
			// Clearing and refilling keeps the same list object that getCount and getItem read,
			// and a null argument leaves the current rows untouched.
			mList.clear();
			mList.addAll(getRealListData(listData));
			this.notifyDataSetChanged();
		}
	}

	class ViewHolder
	{
		View viewHead;
		ImageView ivLogo;
		View layBg;
		ImageView ivState;
		TextView tvMoney;
		TextView tvPlace;
		TextView tvType;
	}
}
