/*
 * Shows gardens to choose from, with each row giving a logo, name, address, distance text and a
 * joined badge. Rows are recycled through a ViewHolder kept in the view's tag. The adapter owns
 * its own list, which starts empty. notifyDataSetChanged(List) replaces that list and
 * notifyDataSetChangedLoadMore appends a page to it, and both then call the inherited no-argument
 * notifyDataSetChanged to redraw.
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
import com.drasavia.yunlehui.entity.ItemGarden;
import com.drasavia.yunlehui.tools.ImageUtils;

import java.util.ArrayList;
import java.util.List;

public class AdapterListChooseGarden extends BaseAdapter {

    private Context mContext;
    private List<ItemGarden> mItems;

    public AdapterListChooseGarden(Context context) {
        mContext = context;
        mItems = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public ItemGarden getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Inflation and findViewById run only for new rows. Recycled rows reuse the holder from
        // the tag.
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.item_list_choose_garden, null);
            holder = new ViewHolder();
            holder.ivGarden = (ImageView) convertView.findViewById(R.id.iv_item_garden);
            holder.ivJoined = (ImageView) convertView.findViewById(R.id.iv_item_garden_joined);
            holder.tvName = (TextView) convertView.findViewById(R.id.tv_item_garden_name);
            holder.tvAddress = (TextView) convertView.findViewById(R.id.tv_item_garden_address);
            holder.tvDistance = (TextView) convertView.findViewById(R.id.tv_item_garden_distance);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ItemGarden item = getItem(position);
        // INVISIBLE rather than GONE keeps the badge's space in the layout whether or not the
        // garden is joined.
        if (item.isJoined) {
            holder.ivJoined.setVisibility(View.VISIBLE);
        } else {
            holder.ivJoined.setVisibility(View.INVISIBLE);
        }
        // With no logo URL the placeholder is set directly, which also clears any logo left on a
        // recycled row.
        if (!TextUtils.isEmpty(item.logo))
            ImageUtils.loadImage(mContext, item.logo, holder.ivGarden, R.drawable.default_img, true,null);
        else
            holder.ivGarden.setImageResource(R.drawable.default_img);
        holder.tvAddress.setText(item.address);
        holder.tvName.setText(item.name);
        holder.tvDistance.setText(item.distance);

        return convertView;
    }

    /**
     * This overloads the inherited notifyDataSetChanged. The call inside resolves to the
     * no-argument base method, not back to this one.
     */
    public void notifyDataSetChanged(List<ItemGarden> list) {
        mItems.clear();
        mItems.addAll(list);
        notifyDataSetChanged();
    }

    public void notifyDataSetChangedLoadMore(List<ItemGarden> list) {
        // Appends in the order given, with no check for duplicates.
        mItems.addAll(list);
        notifyDataSetChanged();
    }

    private class ViewHolder {
        ImageView ivGarden;
        ImageView ivJoined;
        TextView tvName;
        TextView tvAddress;
        TextView tvDistance;
    }
}
