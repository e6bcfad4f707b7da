/*
 * Lists circles with logo, member count, name and slogan, plus a state icon that a progress
 * spinner replaces while the item's isLoading flag is set. notifyDataSetChanged(List) replaces the
 * contents, and notifyDataSetChangedMore appends a further page. Two per-item methods end a
 * loading state: changeItemStatus flips hasIn between joined and not joined and clears isLoading,
 * and stopItemLoading only clears the flag. Both redraw the whole list.
 */
package com.drasavia.yunlehui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.entity.ItemListCircle;
import com.drasavia.yunlehui.tools.ImageUtils;
import com.drasavia.yunlehui.widget.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * 天天圈圈列表的adapter
 */
public class AdapterListCircles extends BaseAdapter {

    private Context mContext;
    private List<ItemListCircle> mItems;

    public AdapterListCircles(Context context) {
        mContext = context;
        // Starts empty, so getCount is 0 until data is supplied.
        mItems = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public ItemListCircle getItem(int position) {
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
            holder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.item_list_add_circle, null);
            holder.ivLogo = (RoundedImageView) convertView.findViewById(R.id.img_item_logo);
            holder.tvName = (TextView) convertView.findViewById(R.id.tv_item_name);
            holder.tvCount = (TextView) convertView.findViewById(R.id.tv_item_count);
            holder.tvDescription = (TextView) convertView.findViewById(R.id.tv_item_desc);
            holder.ivCheck = (ImageView) convertView.findViewById(R.id.img_item_select);
            holder.pbWait = (ProgressBar) convertView.findViewById(R.id.pb_item_load);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ItemListCircle data = getItem(position);

        ImageUtils.loadImage(mContext, data.logo, holder.ivLogo, R.drawable.default_img);
        // Each branch sets the visibility of both the icon and the spinner, because a recycled row
        // may still show the other state.
        if (data.isLoading) {
            holder.ivCheck.setVisibility(View.GONE);
            holder.pbWait.setVisibility(View.VISIBLE);
        } else {
            holder.ivCheck.setVisibility(View.VISIBLE);
            holder.pbWait.setVisibility(View.GONE);
            // Only 0 shows the unselected icon; any other hasIn value shows the selected one.
            if (data.hasIn == 0) {
                holder.ivCheck.setImageResource(R.drawable.ic_normal_interest);
            } else {
                holder.ivCheck.setImageResource(R.drawable.ic_select_interest);
            }
        }

        // Joins the count and the localized suffix, e.g. 25 followed directly by the text of
        // txt_circle_people.
        holder.tvCount.setText(String.format("%d%s", data.userCount, mContext.getString(R.string.txt_circle_people)));
        holder.tvName.setText(data.name);
        holder.tvDescription.setText(data.slogan);


        return convertView;
    }

    public void notifyDataSetChanged(List<ItemListCircle> items) {
        mItems.clear();
        mItems.addAll(items);
        super.notifyDataSetChanged();
    }

    /**
     * Appends without clearing for a further page; duplicate items are not filtered.
     */
    public void notifyDataSetChangedMore(List<ItemListCircle> items) {
        mItems.addAll(items);
        super.notifyDataSetChanged();
    }

    public void changeItemStatus(int position) {
        ItemListCircle item = getItem(position);
        // Only exactly 1 becomes 0; any other value, including 0, becomes 1.
        if (item.hasIn == 1) {
            item.hasIn = 0;
        } else {
            item.hasIn = 1;
        }
        item.isLoading = false;
        notifyDataSetChanged();
    }

    public void stopItemLoading(int position) {
        ItemListCircle item = getItem(position);
        item.isLoading = false;
        notifyDataSetChanged();
    }

    private class ViewHolder {
        RoundedImageView ivLogo;
        TextView tvName;
        TextView tvCount;
        TextView tvDescription;
        ImageView ivCheck;
        ProgressBar pbWait;
    }
}
