/*
 * Fills a list with one row per service item, showing its name and logo. A row is inflated only
 * when no recycled view is passed in, and its text and image views are found once and kept in a
 * Holder in the view's tag. Every call then rebinds those views to the item at that position. The
 * list is kept by reference, not copied, so changes made to it by the caller are shown after the
 * next refresh.
 */
package com.drasavia.yunlehui.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.entity.ItemServe;
import com.drasavia.yunlehui.tools.ImageUtils;

import java.util.List;

/**
 * Home page to provide services listing adapter.
 */
public class AdapterHomeServeGroupList extends BaseAdapter {
    private Activity mActivity;
    private List<ItemServe> mItems;
    private LayoutInflater mInflater;

    public AdapterHomeServeGroupList(final Activity activity,
                                     final List<ItemServe> items) {
        this.mActivity = activity;
        this.mItems = items;
        mInflater = (LayoutInflater) mActivity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so nothing is shown instead of failing; getItem has no such
        // guard.
        return mItems == null ? 0 : mItems.size();
    }

    @Override
    public ItemServe getItem(final int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView,
                        final ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            holder = new Holder();
            // Passing the parent with attachToRoot false lets the row take the parent's layout
            // parameters without being added to it here.
            convertView = mInflater.inflate(R.layout.item_list_home_serve_group, parent, false);
            holder.tv = (TextView) convertView.findViewById(R.id.tv_item_home_group_list);
            holder.iv = (ImageView) convertView.findViewById(R.id.iv_item_home_group_list);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        ItemServe item = getItem(position);
        holder.tv.setText(item.name);
        ImageUtils.loadImage(mActivity, item.logo, holder.iv, R.drawable.default_home_serve_group);
        return convertView;
    }

    static class Holder {
        TextView tv;
        ImageView iv;
    }
}
