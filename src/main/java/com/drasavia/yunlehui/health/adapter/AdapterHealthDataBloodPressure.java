/*
 * Renders blood-pressure readings, one row per ItemHealthData, with a date header above each run
 * of rows that share a date. The caller replaces the rows with notifyDataSetChanged(list) or
 * appends them with notifyDataSetChangedMore(list), and each call tells the ListView to redraw
 * through getCount and getView. getView reuses inflated rows through a Holder kept as the view's
 * tag. Each value is coloured by whether its ItemHealthPerson check returns 0. Headers come from
 * comparing each row's date with the row before, so the order the caller supplies decides where
 * they appear.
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

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter: 健康数据-血压信息列表
 */
public class AdapterHealthDataBloodPressure extends BaseAdapter {
    private Context mContext;
    /**
     * Backing rows. Created empty here and only changed in place, never reassigned.
     */
    private List<ItemHealthData> mItems;

    public AdapterHealthDataBloodPressure(Context context) {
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
            convertView = View.inflate(mContext, R.layout.item_health_data_blood_pressure, null);
            holder.layTop = convertView.findViewById(R.id.lay_health_data_bp_top);
            holder.tvTop = (TextView) convertView.findViewById(R.id.tv_health_data_bp_top);
            holder.tvTime = (TextView) convertView.findViewById(R.id.tv_health_data_bp_time);
            holder.tvSBP = (TextView) convertView.findViewById(R.id.tv_health_data_bp_sbp);
            holder.tvDBP = (TextView) convertView.findViewById(R.id.tv_health_data_bp_dbp);
            holder.tvHR = (TextView) convertView.findViewById(R.id.tv_health_data_bp_hr);
            holder.tvStatus = (TextView) convertView.findViewById(R.id.tv_health_data_bp_status);

            // Loaded once for each newly inflated row and applied to the numeric fields and the
            // status. Recycled rows keep the typeface they already have.
            Typeface typeface = Typeface.createFromAsset(mContext.getAssets(), "fonts/qanelas.otf");
            holder.tvSBP.setTypeface(typeface);
            holder.tvDBP.setTypeface(typeface);
            holder.tvHR.setTypeface(typeface);
            holder.tvStatus.setTypeface(typeface);

            // The tag lets later calls with this recycled view skip the findViewById lookups.
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        ItemHealthData item = getItem(position);

        // Shows the header on the first row and wherever the date differs from the previous row.
        // For example, dates "A","A","B" give headers on rows 0 and 2 only.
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
            // GONE, not INVISIBLE, so a hidden header takes no space. It must be set explicitly
            // because a recycled row may still have it visible.
            holder.layTop.setVisibility(View.GONE);
        }

        holder.tvTime.setText(item.time);
        holder.tvSBP.setText(String.valueOf(item.sbp));
        holder.tvDBP.setText(String.valueOf(item.dbp));
        holder.tvHR.setText(String.valueOf(item.heartRate));

        // A check counts as normal only when it returns exactly 0. Any other result is shown as
        // abnormal.
        boolean isSBPNormal = (ItemHealthPerson.isSBPNormal(item.sbp) == 0);
        boolean isDBPNormal = (ItemHealthPerson.isDBPNormal(item.dbp) == 0);
        boolean isHRNormal = (ItemHealthPerson.isHRNormal(item.heartRate) == 0);
        // The overall status is normal only if all three pass. For example, normal SBP with
        // abnormal DBP gives green SBP, orange DBP and the not-normal status text.
        boolean isNormal = isSBPNormal && isDBPNormal && isHRNormal;

        holder.tvSBP.setTextColor(ContextCompat.getColor(mContext, isSBPNormal ? R.color.health_base_green : R.color.health_base_orange));
        holder.tvDBP.setTextColor(ContextCompat.getColor(mContext, isDBPNormal ? R.color.health_base_green : R.color.health_base_orange));
        holder.tvHR.setTextColor(ContextCompat.getColor(mContext, isHRNormal ? R.color.health_base_green : R.color.health_base_orange));

        holder.tvStatus.setText(isNormal ? R.string.txt_health_data_bp_list_column_status_normal : R.string.txt_health_data_bp_list_column_status_not_normal);
        holder.tvStatus.setTextColor(ContextCompat.getColor(mContext, isNormal ? R.color.health_base_green : R.color.health_base_orange));
        return convertView;
    }

    /**
     * Copies list's elements over the current rows, then triggers the redraw. list must not be
     * null, since addAll throws on null.
     */
    public void notifyDataSetChanged(List<ItemHealthData> list) {
        mItems.clear();
        mItems.addAll(list);
        super.notifyDataSetChanged();
    }

    /**
     * Appends list for paging. A header appears at the join only if the first new date differs
     * from the last old one.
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
        TextView tvSBP;
        TextView tvDBP;
        TextView tvHR;
        TextView tvStatus;
    }
}
