/*
 * Shows prepaid card records as list rows with title, time and signed amount text, reusing row
 * views through a ViewHolder stored in the tag. Data comes in either by full replacement or by
 * appending a further page, and both paths redraw the list.
 */
package com.drasavia.yunlehui.mall.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.mall.entity.ItemPrepaidCardRecord;
import com.drasavia.yunlehui.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

public class AdapterMallPrepaidRecord extends BaseAdapter {
    private Context mContext;
    private List<ItemPrepaidCardRecord> mItems;

    public AdapterMallPrepaidRecord(Context context) {
        mContext = context;
        mItems = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public ItemPrepaidCardRecord getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.item_mall_prepaid_card_record, null);
            holder = new ViewHolder();
            holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_mall_prepaid_card_record_item_title);
            holder.tvAmount = (TextView) convertView.findViewById(R.id.tv_mall_prepaid_card_record_item_amount);
            holder.tvTime = (TextView) convertView.findViewById(R.id.tv_mall_prepaid_card_record_item_time);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ItemPrepaidCardRecord item = getItem(position);
        holder.tvTitle.setText(item.title);
        // Times are shown as year.month.day hour:minute.
        holder.tvTime.setText(TimeUtils.formatDate(item.insertTime, "yyyy.MM.dd HH:mm"));
        holder.tvAmount.setText(item.amountString);
        // The color depends only on the first character of the amount text: "+25.00" gets the
        // first color, while "-25.00" or "25.00" gets the second. Both branches set a color so a
        // recycled row does not keep the old one. amountString must be non-null here.
        if (item.amountString.startsWith("+")) {
            holder.tvAmount.setTextColor(Color.parseColor("#41acff"));
        } else {
            holder.tvAmount.setTextColor(Color.parseColor("#333333"));
        }
        return convertView;
    }

    private class ViewHolder {
        TextView tvTitle;
        TextView tvTime;
        TextView tvAmount;
    }

    /**
     * Clears and refills the list; the call inside resolves to the no-argument BaseAdapter method,
     * not to this overload.
     */
    public void notifyDataSetChanged(List<ItemPrepaidCardRecord> items) {
        mItems.clear();
        mItems.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Appends a further page after the rows already loaded, so 20 existing plus 20 new gives 40
     * rows.
     */
    public void notifyDataSetChangedLoadMore(List<ItemPrepaidCardRecord> items) {
        mItems.addAll(items);
        notifyDataSetChanged();
    }
}
