/*
 * Binds a list of coupon items to list rows, with two row kinds chosen by each item's state. Items
 * in the TICKET_ERROR state become section-title rows. Every other item becomes a ticket row whose
 * holder is cached in the view tag for reuse. Ticket rows take their background, amount colour and
 * corner mark from the item state and from the isShowGot flag, which is read at bind time, and
 * their height scales with screen width.
 */
package com.drasavia.yunlehui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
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

import java.util.List;

/**
 * 优惠券界面数据适配器
 */
public class AdapterListFavourable extends BaseAdapter {

    /**
     * Values of ItemListFavourable.state; getView compares them to pick a row's layout, colours
     * and mark.
     */
    public final static int TICKET_ERROR = 0;
    public final static int TICKET_NO_GOT = 1;
    public final static int TICKET_GOT = 2;
    public final static int TICKET_USED = 3;
    public final static int TICKET_USELESS = 4;

    private List<ItemListFavourable> mItems;
    private Context mContext;
    private final int TYPE_TITLE = 1;
    private final int TYPE_END = 2;
    private final int TYPE_NORMAL = 0;

    /**
     * When true, got tickets get a gray amount and the got mark; when false they look like ungot
     * ones.
     */
    private boolean isShowGot = true;

    public AdapterListFavourable(Context context, List<ItemListFavourable> items) {
        mItems = items;
        mContext = context;
    }

    /**
     * Takes effect only on rows bound afterwards, since getView reads the flag at bind time.
     */
    public void setIsShowGot(boolean isShowGot) {
        this.isShowGot = isShowGot;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public ItemListFavourable getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        ItemListFavourable data = getItem(position);
        // A state of TICKET_ERROR marks a title row rather than an error ticket.
        return data.state == TICKET_ERROR ? TYPE_TITLE : TYPE_NORMAL;
    }

    @Override
    public int getViewTypeCount() {
        // BaseAdapter's default of 1 plus 1 gives 2, covering TYPE_NORMAL (0) and TYPE_TITLE (1),
        // so ListView recycles each kind only into its own kind.
        return super.getViewTypeCount() + 1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (getItemViewType(position) == TYPE_TITLE) {
            // Title rows are inflated fresh on every call and carry no holder, so convertView is
            // not reused for them.
            convertView = View.inflate(mContext, R.layout.item_list_favourable_title, null);
        } else {
            if (convertView == null) {
                convertView = View.inflate(mContext, R.layout.item_list_favourable, null);
                holder = new ViewHolder();
                holder.layBg = convertView.findViewById(R.id.lay_item_favourable);
                holder.ivLogo = (ImageView) convertView.findViewById(R.id.iv_item_favourable_logo);
                holder.ivState = (ImageView) convertView.findViewById(R.id.img_item_favourable_state);
                holder.tvMoney = (TextView) convertView.findViewById(R.id.tv_item_favourable_money);
                holder.tvPlace = (TextView) convertView.findViewById(R.id.tv_item_favourable_place);
                holder.tvType = (TextView) convertView.findViewById(R.id.tv_item_favourable_type);
                holder.viewHead = convertView.findViewById(R.id.view_item_head);
                convertView.setTag(holder);
            } else {
                // A recycled view keeps old visibility, colours and images, so every branch below
                // sets them again.
                holder = (ViewHolder) convertView.getTag();
            }

            // The head spacer shows only above the first row; the GONE branch clears it on views
            // recycled from position 0.
            if (position == 0) {
                holder.viewHead.setVisibility(View.VISIBLE);
            } else {
                holder.viewHead.setVisibility(View.GONE);
            }

            ItemListFavourable data = getItem(position);
            holder.tvMoney.setText(data.money);
            holder.tvPlace.setText(data.place);
            holder.tvType.setText(data.type);
            ImageUtils.loadImage(mContext, ImageUtils.formatImageUrl(data.logo, 100),
                    holder.ivLogo,R.drawable.default_img);

            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.layBg.getLayoutParams();
            // The height keeps a 1020:431 ticket ratio over the width minus 20dp of margin; with a
            // 1080px screen and 60px of margin, 1020 * 431 / 1020 = 431px. Multiplying before
            // dividing keeps integer precision.
            lp.height = (ScreenUtils.getScreenWidth(mContext) - ScreenUtils.dip2px(mContext, 20))
                    * 431 / 1020;

            //根据卡券的可使用状态 来改变其背景样式
            if (data.state == TICKET_USED || data.state == TICKET_USELESS) {
                // Used and useless tickets share the gray background and gray amount.
                holder.layBg.setBackgroundResource(R.drawable.ticket_bg_used);
                holder.tvMoney.setTextColor(
                        ContextCompat.getColor(mContext, R.color.txt_gray_list_favourable));
            } else {
                holder.layBg.setBackgroundResource(R.drawable.ticket_bg);
                // Usable tickets start in yellow; a got ticket is turned gray next, but only while
                // isShowGot is set.
                holder.tvMoney.setTextColor(Color.parseColor("#FFEA00"));
                if (data.state == TICKET_GOT && isShowGot) {
                    holder.tvMoney.setTextColor(
                            ContextCompat.getColor(mContext, R.color.txt_gray_list_favourable));
                }
            }

            //根据卡券的领取状态 来改变卡券已领取的标记
            if (data.state == TICKET_NO_GOT) {
                // Ungot tickets hide the mark but keep its space, as INVISIBLE rather than GONE.
                holder.ivState.setVisibility(View.INVISIBLE);
            } else {
                holder.ivState.setVisibility(View.VISIBLE);
                // Got tickets show the got mark only when isShowGot is set; otherwise the mark is
                // hidden as for ungot tickets.
                if (data.state == TICKET_GOT) {
                    if (isShowGot) {
                        holder.ivState.setImageResource(R.drawable.ic_favourable_mark_got);
                    } else {
                        holder.ivState.setVisibility(View.INVISIBLE);
                    }
                } else if (data.state == TICKET_USED) {
                    holder.ivState.setImageResource(R.drawable.ic_favourable_mark_used);
                } else if (data.state == TICKET_USELESS) {
                    holder.ivState.setImageResource(R.drawable.ic_favourable_mark_useless);
                }
            }
        }
        return convertView;
    }

    private class ViewHolder {
        TextView tvMoney;
        TextView tvType;
        TextView tvPlace;
        ImageView ivLogo;
        ImageView ivState;
        View layBg;
        View viewHead;
    }
}
