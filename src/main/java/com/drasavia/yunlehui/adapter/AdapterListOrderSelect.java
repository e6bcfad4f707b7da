/*
 * List adapter for order option rows. Each row shows an item's name and a check mark when the item
 * is selected. Rows are recycled through a view-holder tag.
 */
package com.drasavia.yunlehui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.entity.ItemOrderSelect;

import java.util.List;

/**
 * 预约单选项列表（单选、多选），选中的项显示勾选
 */
public class AdapterListOrderSelect extends BaseAdapter {
    /**
     * Held by reference, so changes the caller makes to the list show after
     * `notifyDataSetChanged`.
     */
    private List<ItemOrderSelect> mItems;
    private Context mContext;

    public AdapterListOrderSelect(List<ItemOrderSelect> items, Context context) {
        mItems = items;
        mContext = context;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public ItemOrderSelect getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.item_list_order_select, null);
            holder = new Holder();
            holder.tvName = (TextView) convertView.findViewById(R.id.tv_item_order_select_name);
            holder.ivChecked = (ImageView) convertView.findViewById(R.id.iv_item_order_select_checked);
            convertView.setTag(holder);
        } else {
            // A recycled row reuses its cached views instead of looking them up again.
            holder = (Holder) convertView.getTag();
        }
        ItemOrderSelect item = getItem(position);
        holder.tvName.setText(item.name);
        // INVISIBLE keeps the check mark's space, so names stay aligned whether or not a row is
        // checked.
        holder.ivChecked.setVisibility(item.isChecked ? View.VISIBLE : View.INVISIBLE);
        return convertView;
    }

    class Holder {
        TextView tvName;
        ImageView ivChecked;
    }
}
