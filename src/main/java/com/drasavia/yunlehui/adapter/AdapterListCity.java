/*
 * Shows a city list grouped by sortKey, in which the first row of each group shows its index text
 * and later rows show a divider instead. Rows with the same sortKey must be adjacent for this
 * grouping to hold. getPositionForSection finds the first row whose sortKey starts with a given
 * character, for jumping to a section. The list is copied on construction and refilled in place by
 * notifyDataSetChanged(List).
 */
package com.drasavia.yunlehui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.entity.ItemListCity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 选择城市的ListView的adapter
 */
public class AdapterListCity extends BaseAdapter {
    private Context mContext;
    private List<ItemListCity> mItems;

    public AdapterListCity(Context context, List<ItemListCity> items) {
        mContext = context;
        mItems = new ArrayList<>(items);
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public ItemListCity getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.item_choose_city, null);
            holder = new Holder();
            holder.tvIndex = (TextView) convertView.findViewById(R.id.tv_item_choose_city_index);
            holder.layDivide = convertView.findViewById(R.id.lay_item_choose_city_divide);
            holder.tvName = (TextView) convertView.findViewById(R.id.tv_item_choose_city_name);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        ItemListCity item = getItem(position);
        holder.tvName.setText(item.name);
        // Compares with the previous row only: keys A, A, B show the index on rows 0 and 2 and the
        // divider on row 1. Row 0 always shows its index.
        if (position != 0 && item.sortKey.equals(
                getItem(position - 1).sortKey)) {// 如果前一个数据和当前数据的首字母相同则隐藏索引
            holder.tvIndex.setVisibility(View.GONE);
            holder.layDivide.setVisibility(View.VISIBLE);
        } else {
            holder.tvIndex.setVisibility(View.VISIBLE);
            holder.tvIndex.setText(item.sortKey);
            holder.layDivide.setVisibility(View.GONE);
        }

        return convertView;
    }

    public void notifyDataSetChanged(List<ItemListCity> items) {
        mItems.clear();
        mItems.addAll(items);
        super.notifyDataSetChanged();
    }


    public int getPositionForSection(int section) {
        for (int i = 0; i < getCount(); i++) {
            String sortStr = mItems.get(i).sortKey;
            // Uppercased with the default locale and matched on the first character only, so
            // section 'B' matches a key starting with "b"; an empty sortKey throws here.
            char firstChar = sortStr.toUpperCase(Locale.getDefault()).charAt(0);
            if (firstChar == section) {
                return i;
            }
        }

        // -1 means no row starts with that character.
        return -1;
    }

    class Holder {
        TextView tvIndex;
        View layDivide;
        TextView tvName;
    }
}
