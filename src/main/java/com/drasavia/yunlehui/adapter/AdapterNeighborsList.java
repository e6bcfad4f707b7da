/*
 * Shows a list of neighbor names, one text row per string. Rows are inflated once and then reused
 * by the list, and each bind only rewrites the name text.
 */
package com.drasavia.yunlehui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.drasavia.yunlehui.R;

import java.util.List;

/**
 * 邻居列表的adapter
 */
public class AdapterNeighborsList extends BaseAdapter {
    private Context mContext;
    /**
     * Kept by reference, so changes the caller makes to this list appear after
     * notifyDataSetChanged.
     */
    private List<String> mItems;

    public AdapterNeighborsList(Context context, List<String> items) {
        mContext = context;
        mItems = items;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public String getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids move when items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.item_list_neighbor, null);
        }
        ((TextView) convertView.findViewById(R.id.tv_item_neighbor_name)).setText(getItem(position));
        return convertView;
    }
}
