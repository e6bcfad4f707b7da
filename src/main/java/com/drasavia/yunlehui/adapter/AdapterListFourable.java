/*
 * Binds coupon entries to a list in which each entry's state picks its row. Entries in state
 * TICKET_ERROR use a title layout, while every other entry shows a ticket with logo, amount, place
 * and type. Ticket rows cache their child views in a ViewHolder tag and size their background from
 * the screen width. They set the background, the amount colour and the corner mark from the state.
 * setIsShowGot decides whether claimed coupons get a grey amount and the claimed mark, for rows
 * bound afterwards.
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

import java.util.List;

/**
 * 优惠券列表适配器
 * @Description: <br>
 */
public class AdapterListFourable extends BaseAdapter
{
	/**
	 * Coupon state codes compared with ItemListFavourable.state; TICKET_ERROR marks a title row
	 * rather than a coupon.
	 */
	public static final int TICKET_ERROR = 0;

	public static final int TICKET_NOGOT = 1;
	
	public static final int TICKET_GOT = 2;
	
	public static final int TICKET_USED = 3;
	
	public static final int TICKET_USELESS = 4;
		
	private final int TYPETITLE = 1;
	
	private final int TYPEEND = 2;
	
	private final int TYPENORMAL = 0;

	/**
	 * When true, claimed coupons show the claimed mark and a grey amount.
	 */
	private boolean isShowGot = true;
	/**
	 * 数据List
	 */
	private List<ItemListFavourable> list;
	
	/**
	 * 上下文
	 */
	private Context context;
	
	/**
	 * Volley
	 */
	private RequestQueue queue;

	/**
	 * 构造实例
	 * @Description: <br>
	 * @param list
	 */
	public AdapterListFourable(Context context, List<ItemListFavourable> list, RequestQueue queue)
	{
		super();
		this.list = list;
		this.context = context;
		this.queue = queue;
	}
	
	/**
	 * 是否需要显示已领取标签
	 * @param showGot
	 */
	public void setIsShowGot(boolean showGot)
	{
		isShowGot = showGot;
	}

	@Override
	public int getCount()
	{
		return list.size();
	}

	@Override
	public ItemListFavourable getItem(int position)
	{
		return list.get(position);
	}
	
	@Override
	public int getItemViewType(int position)
	{
		ItemListFavourable item = getItem(position);
		int type = (item.state == TICKET_ERROR) ? TYPETITLE : TYPENORMAL;
		return type;
	}
	
	@Override
	public int getViewTypeCount()
	{
		// BaseAdapter reports one type by default, so this yields two, matching the two values
		// getItemViewType returns.
		return super.getViewTypeCount() + 1;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder = null;
		// Title rows are inflated anew on each call and carry no holder, so convertView is never
		// reused for them.
		if(getItemViewType(position) == TYPETITLE){
			convertView = View.inflate(context, R.layout.item_list_favourable_title, null);
		}
		else {
			// The two view types are recycled separately, so a non-null convertView here is a
			// ticket row whose tag holds a ViewHolder.
			if(null == convertView){
				
				convertView = View.inflate(context, R.layout.item_list_favourable, null);
				holder = new ViewHolder();
				
				holder.layBg = convertView.findViewById(R.id.lay_item_favourable);
				holder.ivLogo = (ImageView)convertView.findViewById(R.id.iv_item_favourable_logo);
				holder.ivState = (ImageView)convertView.findViewById(R.id.img_item_favourable_state);
				holder.tvMoney = (TextView)convertView.findViewById(R.id.tv_item_favourable_money);
				holder.tvPlace = (TextView)convertView.findViewById(R.id.tv_item_favourable_place);
				holder.tvType = (TextView)convertView.findViewById(R.id.tv_item_favourable_type);
				holder.viewHead = convertView.findViewById(R.id.view_item_head);
				
				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			//只在第一个item显示头部的分割线
			if(position == 0)
			{
				holder.viewHead.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.viewHead.setVisibility(View.GONE);
			}
			
			ItemListFavourable data = getItem(position);
			
			holder.tvMoney.setText(data.money);
			holder.tvPlace.setText(data.place);
			holder.tvType.setText(data.type);
			
			VolleyUtils.loadImage(queue, ImageUtils.formatImageUrl(data.logo, 100), holder.ivLogo, R.drawable.default_img);
			
			android.widget.LinearLayout.LayoutParams lp = (android.widget.LinearLayout.LayoutParams) holder.layBg.getLayoutParams();
			// Keeps a 1020:431 ratio over the screen width less 20dp. E.g. a 1080px screen where
			// dip2px returns 60 gives (1080-60)*431/1020 = 431px; multiplying before dividing
			// keeps integer precision.
			lp.height = (DensityUtils.getScreenWidth(context) - DensityUtils.dip2px(context, 20)) * 431 / 1020;
			
			//设置背景和价格颜色
			if(data.state == TICKET_USED || data.state == TICKET_USELESS)
			{
				holder.layBg.setBackgroundResource(R.drawable.ticket_bg_used);
				holder.tvMoney.setTextColor(context.getResources().getColor(R.color.txt_gray_list_favourable));
			}
			else
			{
				holder.layBg.setBackgroundResource(R.drawable.ticket_bg);
				holder.tvMoney.setTextColor(context.getResources().getColor(R.color.txt_red_light));
				
				//已领取且显示已领取标签时 金额显示为灰色
				if(data.state == TICKET_GOT && isShowGot)
				{
					holder.tvMoney.setTextColor(context.getResources().getColor(R.color.txt_gray_list_favourable));
				}
			}
			
			//显示对应的图标
			if(data.state == TICKET_NOGOT)
			{
				holder.ivState.setVisibility(View.INVISIBLE);
			}
			else
			{
				holder.ivState.setVisibility(View.VISIBLE);
				if(data.state == TICKET_GOT)
				{
					if(isShowGot)
					{
						holder.ivState.setImageResource(R.drawable.ic_favourable_mark_got);						
					}
					else
					{
						holder.ivState.setVisibility(View.INVISIBLE);
					}
				}
				else if(data.state == TICKET_USED)
				{
					holder.ivState.setImageResource(R.drawable.ic_favourable_mark_used);
				}
				//优惠券的失效状态
				else if(data.state == TICKET_USELESS)
				{
					holder.ivState.setImageResource(R.drawable.ic_favourable_mark_useless);
				}
			}
		}
		return convertView;
	}

	private class ViewHolder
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
