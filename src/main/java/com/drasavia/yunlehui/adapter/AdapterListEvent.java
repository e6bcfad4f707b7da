/*
 * Feeds event items to a list in one of two row styles that is fixed at construction. Type 0 shows
 * the cover image with title, description and an address and end-date line over a banner; any
 * other type shows only the cover image. notifyDataSetChanged(List) replaces the rows and
 * notifyDataSetChangedMore(List) appends to them; both skip a null list but still refresh. Row
 * heights are recomputed from the screen width on every bind.
 */
package com.drasavia.yunlehui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.entity.ItemHomeEvent;
import com.drasavia.yunlehui.tools.ImageUtils;
import com.drasavia.yunlehui.utils.ScreenUtils;
import com.drasavia.yunlehui.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 活动列表适配器
 */
public class AdapterListEvent extends BaseAdapter {
    /**
     * Returned as the view type of every row, so it has to be 0 or 1 to stay within the two types
     * that getViewTypeCount reports.
     */
    private int mType;
    private Context mContext;
    private List<ItemHomeEvent> mItems;

    public AdapterListEvent(Context context, int type) {
        mContext = context;
        mItems = new ArrayList<>();
        mType = type;
    }

    @Override
    public int getCount() {
        return mItems == null ? 0 : mItems.size();
    }

    @Override
    public ItemHomeEvent getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return mType;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        // Only the type 0 layout fills the text fields and the banner view. The image view is
        // looked up in both layouts.
        if (convertView == null) {
            holder = new Holder();
            if (mType == 0) {
                convertView = View.inflate(mContext, R.layout.item_list_event, null);
                holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_item_home_event_title);
                holder.tvDesc = (TextView) convertView.findViewById(R.id.tv_item_home_event_desc);
                holder.tvInfo = (TextView) convertView.findViewById(R.id.tv_item_home_event_info);
                holder.view = convertView.findViewById(R.id.lay_item_home_event);
            } else {
                convertView = View.inflate(mContext, R.layout.item_list_event_image, null);
            }
            holder.iv = (ImageView) convertView.findViewById(R.id.iv_item_home_event);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        ItemHomeEvent data = getItem(position);
        ImageUtils.loadImage(mContext, data.cover, holder.iv, R.drawable.default_img, true, null);
        if (mType == 0) {
            holder.tvTitle.setText(data.title);
            holder.tvDesc.setText(data.desc);
            // endTime is multiplied by the long literal 1000L to turn seconds into milliseconds in
            // long arithmetic, since a seconds value near 1.5e9 times 1000 would overflow an int.
            holder.tvInfo.setText(String.format("%s     %s", data.address, TimeUtils.formatDate(data.endTime * 1000L, "yyyy.MM.dd")));
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.view.getLayoutParams();
            // The banner is half of the screen width minus a 20dp margin. If the two calls return
            // 1080 and 60, the height is (1080 - 60) / 2 = 510.
            lp.height = (ScreenUtils.getScreenWidth(mContext) - ScreenUtils.dip2px(mContext, 20)) / 2;
            holder.view.setLayoutParams(lp);
            // Shadows are set on each bind, so recycled rows look the same as freshly inflated
            // ones.
            holder.tvTitle.setShadowLayer(0.1F, 3F, 4F, Color.argb(96, 0, 0, 0));
            holder.tvDesc.setShadowLayer(0.1F, 2F, 3F, Color.argb(96, 0, 0, 0));
        } else {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.iv.getLayoutParams();
            // The image-only row is 0.59 of the same width, truncated to an int. A width of 1020
            // gives 601.8, which becomes 601.
            lp.height = (int) ((ScreenUtils.getScreenWidth(mContext) - ScreenUtils.dip2px(mContext, 20)) * 0.59);
            holder.iv.setLayoutParams(lp);
        }
        return convertView;
    }

    /**
     * 刷新数据，替换原始数据
     */
    public void notifyDataSetChanged(List<ItemHomeEvent> list) {
        // A null list keeps the current items but still triggers a redraw.
        if (list != null) {
            mItems.clear();
            mItems.addAll(list);
        }
        notifyDataSetChanged();
    }

    /**
     * 刷新数据，在原始数据的基础上添加使用
     */
    public void notifyDataSetChangedMore(List<ItemHomeEvent> list) {
        // Appends after the existing items, for loading further pages.
        if (list != null) {
            mItems.addAll(list);
        }
        notifyDataSetChanged();
    }

    private static class Holder {
        View view;
        TextView tvTitle;
        TextView tvDesc;
        TextView tvInfo;
        ImageView iv;
    }
}
