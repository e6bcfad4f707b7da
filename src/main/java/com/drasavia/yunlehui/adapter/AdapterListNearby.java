/*
 * Binds nearby entries to list rows that show a logo, name, description, category, distance, an
 * optional discount block and a set of tag views. Divider visibility depends on position: the top
 * divider is hidden on the first row and the bottom divider appears only on the last.
 * notifyDataSetChanged(List) replaces the data and notifyDataSetChangedMore(List) appends to it;
 * both skip a null list but always refresh. Every optional field is set in both branches, so a
 * recycled row never shows the previous item's values.
 */
package com.drasavia.yunlehui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.entity.ItemListNearby;
import com.drasavia.yunlehui.tools.ImageUtils;
import com.drasavia.yunlehui.view.flowlayout.TagLayout;
import com.drasavia.yunlehui.widget.FlowLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 附近列表数据适配器
 */
public class AdapterListNearby extends BaseAdapter {
    private Context mContext;
    private List<ItemListNearby> mItems;

    public AdapterListNearby(Context context) {
        mContext = context;
        mItems = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return mItems == null ? 0 : mItems.size();
    }

    @Override
    public ItemListNearby getItem(int position) {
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
            holder = new Holder();
            convertView = View.inflate(mContext, R.layout.item_list_nearby, null);
            holder.layDivideTop = convertView.findViewById(R.id.lay_item_nearby_divide_top);
            holder.layDivideBottom = convertView.findViewById(R.id.lay_item_nearby_divide_bottom);
            holder.iv = (ImageView) convertView.findViewById(R.id.iv_item_nearby);
            holder.tvName = (TextView) convertView.findViewById(R.id.tv_item_nearby_name);
            holder.tvDesc = (TextView) convertView.findViewById(R.id.tv_item_nearby_description);
            holder.tvCategory = (TextView) convertView.findViewById(R.id.tv_item_nearby_category);
            holder.tvDistance = (TextView) convertView.findViewById(R.id.tv_item_nearby_distance);
            holder.layLabels = (FlowLayout) convertView.findViewById(R.id.lay_item_nearby_labels);
            holder.layDiscount = convertView.findViewById(R.id.lay_item_nearby_discount);
            holder.tvDiscount = (TextView) convertView.findViewById(R.id.tv_item_nearby_discount);
            holder.tvDiscountUnit = (TextView) convertView.findViewById(R.id.tv_item_nearby_discount_unit);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        ItemListNearby data = getItem(position);
        holder.tvName.setText(data.name);
        holder.tvDesc.setText(data.desc);
        // A null logo shows the default image directly instead of going through the image loader.
        if (data.logo != null) {
            ImageUtils.loadImage(mContext, data.logo, holder.iv, R.drawable.default_nearby, true, null);
        } else {
            holder.iv.setImageResource(R.drawable.default_nearby);
        }
        // With a single item, that row has no top divider and shows the bottom divider, because it
        // is both first and last.
        if (position == 0) {
            holder.layDivideTop.setVisibility(View.GONE);
        } else {
            holder.layDivideTop.setVisibility(View.VISIBLE);
        }
        if (position == getCount() - 1) {
            holder.layDivideBottom.setVisibility(View.VISIBLE);
        } else {
            holder.layDivideBottom.setVisibility(View.GONE);
        }


        holder.tvCategory.setText(data.category);

        // An empty or null distance clears the text so a recycled row does not keep the old value.
        // Otherwise a separator is put in front, so "1.2km" is shown as " | 1.2km".
        if (TextUtils.isEmpty(data.distance)) {
            holder.tvDistance.setText("");
        } else {
            holder.tvDistance.setText(String.format(" | %s", data.distance));
        }

        // The discount block is shown only when discountNumber is non-empty; the unit is set only
        // together with the number.
        if (TextUtils.isEmpty(data.discountNumber)) {
            holder.layDiscount.setVisibility(View.GONE);
        } else {
            holder.layDiscount.setVisibility(View.VISIBLE);
            
            holder.tvDiscount.setText(data.discountNumber);
            holder.tvDiscountUnit.setText(data.discountUnit);
        }

        // Old tag views are removed first, because a recycled row still holds the previous item's
        // tags.
        holder.layLabels.removeAllViews();

        // labels must be non-null. Each label gets a new TagLayout, which is added to the flow
        // layout before it is initialised with the label.
        for (int i = 0; i < data.labels.size(); i++) {
            TagLayout tagView = new TagLayout(mContext);
            holder.layLabels.addView(tagView);
            tagView.initTag(TagLayout.Type.NearbyTag, data.labels.get(i));
        }

        return convertView;
    }


    /**
     * A null list keeps the current items but still triggers a redraw.
     */
    public void notifyDataSetChanged(List<ItemListNearby> list) {
        if (list != null) {
            mItems.clear();
            mItems.addAll(list);
        }
        super.notifyDataSetChanged();
    }

    /**
     * Appends after the existing items for paging; null is ignored, but the list is still
     * refreshed.
     */
    public void notifyDataSetChangedMore(List<ItemListNearby> list) {
        if (list != null) {
            mItems.addAll(list);
        }
        super.notifyDataSetChanged();
    }

    private static class Holder {
        View layDivideTop;
        View layDivideBottom;
        TextView tvName;
        TextView tvDesc;
        TextView tvCategory;
        TextView tvDistance;
        ImageView iv;
        FlowLayout layLabels;
        View layDiscount;
        TextView tvDiscount;
        TextView tvDiscountUnit;
    }
}
