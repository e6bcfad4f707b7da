/*
 * Lists coin records with a description, a date and a signed amount. The adapter starts empty;
 * notifyDataSetChanged(List) replaces the rows and notifyDataSetChangedLoadMore appends a page.
 * Each row keeps its views in a holder stored in the view's tag.
 */
package com.drasavia.yunlehui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.entity.ItemCoinRecord;
import com.drasavia.yunlehui.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 小板凳记录的adapter
 */
public class AdapterListCoinRecord extends BaseAdapter {

    private Context mContext;
    private List<ItemCoinRecord> mItems;

    public AdapterListCoinRecord(Context context) {
        mContext = context;
        mItems = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public ItemCoinRecord getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.item_list_coin_record, null);
            holder = new ViewHolder();
            holder.tvDescription = (TextView) convertView.findViewById(R.id.tv_coin_record_item_des);
            holder.tvAmount = (TextView) convertView.findViewById(R.id.tv_coin_record_item_amount);
            holder.tvTime = (TextView) convertView.findViewById(R.id.tv_coin_record_item_time);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ItemCoinRecord item = getItem(position);

        holder.tvDescription.setText(item.description);
        // time is in seconds; multiplying by the long literal 1000l gives milliseconds in long
        // arithmetic, so large values such as 1500000000 do not overflow int.
        holder.tvTime.setText(TimeUtils.formatDate(item.time * 1000l, "yyyy.MM.dd"));
        // Zero and positive amounts get an explicit plus, e.g. 5 shows "+5"; negatives already
        // carry their minus, e.g. -3 shows "-3".
        if (item.amount >= 0)
            holder.tvAmount.setText(String.format("+%d", item.amount));
        else {
            holder.tvAmount.setText(String.format("%d", item.amount));
        }

        return convertView;
    }

    public void notifyDataSetChanged(List<ItemCoinRecord> list) {
        mItems.clear();
        mItems.addAll(list);
        // The no-argument notifyDataSetChanged is the BaseAdapter method, not this overload, so
        // the call does not recurse.
        this.notifyDataSetChanged();
    }

    /**
     * Appends after the existing records for paging; nothing is cleared or deduplicated.
     */
    public void notifyDataSetChangedLoadMore(List<ItemCoinRecord> list) {
        mItems.addAll(list);
        this.notifyDataSetChanged();
    }

    private class ViewHolder {
        TextView tvDescription;
        TextView tvAmount;
        TextView tvTime;
    }
}
