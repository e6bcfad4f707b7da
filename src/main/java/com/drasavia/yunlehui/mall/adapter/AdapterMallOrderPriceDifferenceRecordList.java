/*
 * Shows order price-difference records as rows in a list view. Callers swap the whole data set
 * through the list-taking notifyDataSetChanged, which copies the items into the adapter's own list
 * and refreshes. getView then fills each row's amount, time, reason and divider from the item at
 * that position.
 */
package com.drasavia.yunlehui.mall.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.mall.entity.ItemOrderPriceDifference;
import com.drasavia.yunlehui.utils.TimeUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class AdapterMallOrderPriceDifferenceRecordList extends BaseAdapter {

    private Context mContext;
    private List<ItemOrderPriceDifference> mItems;

    public AdapterMallOrderPriceDifferenceRecordList(Context context) {
        mContext = context;
        mItems = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public ItemOrderPriceDifference getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A row is inflated only when no recycled view is offered, and its holder is kept as the
        // tag so reuse skips the view lookups.
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.item_mall_order_price_difference_record, null);

            holder = new ViewHolder();
            holder.tvAmount = (TextView) convertView.findViewById(R.id.tv_mall_order_price_diff_item_amount);
            holder.tvTime = (TextView) convertView.findViewById(R.id.tv_mall_order_price_diff_item_time);
            holder.tvReason = (TextView) convertView.findViewById(R.id.tv_mall_order_price_diff_item_reason);
            holder.divide = convertView.findViewById(R.id.lay_mall_order_price_diff_item_divide);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ItemOrderPriceDifference item = getItem(position);
        // A zero time marks an empty record: the amount slot shows the no-record text and the time
        // is hidden.
        if (item.time == 0) {
            holder.tvAmount.setText("无记录");
            holder.tvTime.setVisibility(View.GONE);
        } else {
            // The #.## pattern keeps at most two decimals and drops trailing zeros, so 12.50 shows
            // as ￥ 12.5 and 3.0 as ￥ 3.
            holder.tvAmount.setText("￥ " + new DecimalFormat("#.##").format(item.amount));
            holder.tvTime.setVisibility(View.VISIBLE);
            holder.tvTime.setText(TimeUtils.formatDate(item.time, "yyyy.MM.dd HH:mm"));
        }
        if (TextUtils.isEmpty(item.reason)) {
            holder.tvReason.setVisibility(View.GONE);
        } else {
            holder.tvReason.setVisibility(View.VISIBLE);
            holder.tvReason.setText(item.reason);
        }
        // Only the last row hides its divider; both branches set visibility because a recycled row
        // may still hold the other state.
        if (position == getCount() - 1) {
            holder.divide.setVisibility(View.GONE);
        } else {
            holder.divide.setVisibility(View.VISIBLE);
        }
        return convertView;
    }

    public void notifyDataSetChanged(List<ItemOrderPriceDifference> items) {
        // Clearing before adding makes the new list replace the old contents rather than append to
        // them.
        mItems.clear();
        mItems.addAll(items);
        notifyDataSetChanged();
    }

    private class ViewHolder {
        TextView tvAmount;
        TextView tvTime;
        TextView tvReason;
        View divide;
    }
}
