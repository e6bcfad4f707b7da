/*
 * Lists prepaid card events, each row showing a title and an image loaded from the item's image
 * field, with default_img passed as the fallback drawable. The list belongs to the adapter and is
 * changed only through the two notify methods. One replaces the contents, the other appends to the
 * end.
 */
package com.drasavia.yunlehui.mall.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.mall.entity.ItemPrepaidCardEvent;
import com.drasavia.yunlehui.tools.ImageUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 储值卡页面的活动列表
 */
public class AdapterListMallPrepaidCard extends BaseAdapter {
    private Context mContext;
    private List<ItemPrepaidCardEvent> mItems;

    public AdapterListMallPrepaidCard(Context context) {
        mContext = context;
        mItems = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public ItemPrepaidCardEvent getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Rows are inflated only when the ListView offers no recycled view; a recycled row carries
        // its ViewHolder in its tag, so the child lookups run once per row view.
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.item_mall_prepaid_card_event, null);
            holder = new ViewHolder();
            holder.ivImage = (ImageView) convertView.findViewById(R.id.iv_mall_prepaid_card_event_item_image);
            holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_mall_prepaid_card_event_item_title);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ItemPrepaidCardEvent item = getItem(position);
        holder.tvTitle.setText(item.title);
        ImageUtils.loadImage(mContext, item.image, holder.ivImage, R.drawable.default_img);
        return convertView;
    }

    private class ViewHolder {
        ImageView ivImage;
        TextView tvTitle;
    }

    public void notifyDataSetChanged(List<ItemPrepaidCardEvent> items) {
        // Items are copied into the adapter's own list, so later changes to the caller's list do
        // not show until the next notify call.
        mItems.clear();
        mItems.addAll(items);
        notifyDataSetChanged();
    }

    public void notifyDataSetChangedMore(List<ItemPrepaidCardEvent> items) {
        // Appends after the existing rows, so the positions of rows already shown stay the same.
        mItems.addAll(items);
        notifyDataSetChanged();
    }
}
