/*
 * Renders blood-sugar readings, one row per ItemHealthData, with a date header above each run of
 * rows that share a date. Rows are replaced through notifyDataSetChanged(list) or appended through
 * notifyDataSetChangedMore(list), and both then trigger a ListView redraw. getView reuses rows
 * through a Holder kept as the view's tag. It shows the reading, its period and a normal or
 * abnormal status, decided by whether ItemHealthPerson.isBSNormal returns 0.
 */
package com.drasavia.yunlehui.health.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.health.entity.ItemHealthData;
import com.drasavia.yunlehui.health.entity.ItemHealthPerson;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Adapter: 健康数据-血糖信息列表
 */
public class AdapterHealthDataBloodSugar extends BaseAdapter {
    private Context mContext;
    /**
     * Backing rows. Created empty here and only changed in place.
     */
    private List<ItemHealthData> mItems;

    public AdapterHealthDataBloodSugar(Context context) {
        mContext = context;
        mItems = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return null == mItems ? 0 : mItems.size();
    }

    @Override
    public ItemHealthData getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder = null;
        if (null == convertView) {
            holder = new Holder();
            convertView = View.inflate(mContext, R.layout.item_health_data_blood_sugar, null);
            holder.layTop = convertView.findViewById(R.id.lay_health_data_bs_top);
            holder.tvTop = (TextView) convertView.findViewById(R.id.tv_health_data_bs_top);
            holder.tvTime = (TextView) convertView.findViewById(R.id.tv_health_data_bs_time);
            holder.tvBS = (TextView) convertView.findViewById(R.id.tv_health_data_bs_bs);
            holder.tvStatus = (TextView) convertView.findViewById(R.id.tv_health_data_bs_status);
            holder.tvPeriod = (TextView) convertView.findViewById(R.id.tv_health_data_bs_period);

            // Loaded once for each newly inflated row. Rows reused from the tag already carry it.
            Typeface typeface = Typeface.createFromAsset(mContext.getAssets(), "fonts/qanelas.otf");
            holder.tvBS.setTypeface(typeface);
            holder.tvStatus.setTypeface(typeface);
            holder.tvPeriod.setTypeface(typeface);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        ItemHealthData item = getItem(position);

        // Shows the header on the first row and wherever the date differs from the previous row.
        // For example, dates "A","B","B" give headers on rows 0 and 1.
        boolean visibility = true;
        if (position == 0) {
            visibility = true;
        } else {
            String strCurrDate = item.date;
            ItemHealthData lastItem = getItem(position - 1);
            visibility = !(strCurrDate.equals(lastItem.date));
        }
        if (visibility) {
            holder.layTop.setVisibility(View.VISIBLE);
            holder.tvTop.setText(item.date);
        } else {
            holder.layTop.setVisibility(View.GONE);
        }

        holder.tvTime.setText(item.time);
        // "#.##" keeps at most two decimals and drops trailing zeros. For example, 5.678 shows as
        // "5.68" and 6.0 as "6".
        holder.tvBS.setText(new DecimalFormat("#.##").format(item.bloodSugar));
        // Only a result of exactly 0 counts as normal. That one flag drives the value colour, the
        // status text and the status colour.
        boolean bsNormal = ItemHealthPerson.isBSNormal(item.bloodSugar) == 0;
        holder.tvBS.setTextColor(ContextCompat.getColor(mContext, bsNormal ? R.color.health_base_green : R.color.health_base_orange));
        holder.tvStatus.setText(bsNormal ? R.string.txt_health_data_bs_list_column_status_normal : R.string.txt_health_data_bs_list_column_status_not_normal);
        holder.tvStatus.setTextColor(ContextCompat.getColor(mContext, bsNormal ? R.color.health_base_green : R.color.health_base_orange));
        holder.tvPeriod.setText(item.period);
        return convertView;
    }

    /**
     * Copies list's elements over the current rows and redraws. list must not be null.
     */
    public void notifyDataSetChanged(List<ItemHealthData> list) {
        mItems.clear();
        mItems.addAll(list);
        super.notifyDataSetChanged();
    }

    /**
     * Appends list for paging and redraws. Existing rows stay in place.
     */
    public void notifyDataSetChangedMore(List<ItemHealthData> list) {
        mItems.addAll(list);
        super.notifyDataSetChanged();
    }

    /**
     * Cached child views of one row, kept as that row's tag.
     */
    private static class Holder {
        View layTop;
        TextView tvTop;
        TextView tvTime;
        TextView tvBS;
        TextView tvPeriod;
        TextView tvStatus;
    }
}
