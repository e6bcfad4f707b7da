/*
 * Lists health profiles, each row showing an avatar, a name, a status coloured green for
 * Status.Health and orange otherwise, and an edit icon. The caller replaces the rows with
 * notifyDataSetChanged(list). One shared click listener serves every edit icon, finding its row
 * through the position stored as the icon's tag, then opens the edit screen for that
 * ItemHealthPerson.
 */
package com.drasavia.yunlehui.health.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.health.activity.ActivityHealthPersonDetail;
import com.drasavia.yunlehui.health.entity.ItemHealthPerson;
import com.drasavia.yunlehui.tools.ImageUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter: 健康管理列表
 */
public class AdapterHealthPersonList extends BaseAdapter {
    private Context mContext;
    private List<ItemHealthPerson> mItems;
    /**
     * A single instance shared by all rows, because the row is identified from the clicked view's
     * tag rather than held by the listener.
     */
    private OnItemEditClickListener mItemEditClickListener;

    public AdapterHealthPersonList(Context context) {
        mContext = context;
        mItemEditClickListener = new OnItemEditClickListener();
        mItems = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public ItemHealthPerson getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (null == convertView) {
            convertView = View.inflate(mContext, R.layout.item_health_person_list, null);
            holder = new ViewHolder();
            holder.ivAvatar = (ImageView) convertView.findViewById(R.id.iv_health_person_list_item);
            holder.tvName = (TextView) convertView.findViewById(R.id.tv_health_person_list_item_name);
            holder.tvStatus = (TextView) convertView.findViewById(R.id.tv_health_person_list_item_status);
            holder.ivEdit = (ImageView) convertView.findViewById(R.id.iv_health_person_list_item_edit);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ItemHealthPerson item = getItem(position);

        // ImageUtils loads the avatar into the row's ImageView, with default_avatar as the
        // fallback resource.
        ImageUtils.loadImage(mContext, item.avatar, holder.ivAvatar, R.drawable.default_avatar);
        holder.tvName.setText(item.name);

        // Only Status.Health counts as healthy. Every other status shows the sub-healthy text in
        // orange.
        if (item.status == ItemHealthPerson.Status.Health) {
            holder.tvStatus.setTextColor(ContextCompat.getColor(mContext, R.color.health_base_green));
            holder.tvStatus.setText(R.string.txt_health_person_list_healthy);
        } else {
            holder.tvStatus.setTextColor(ContextCompat.getColor(mContext, R.color.health_base_orange));
            holder.tvStatus.setText(R.string.txt_health_person_list_sub_healthy);
        }

        // Re-tagged on every bind, so a recycled icon always points at the row it currently shows.
        holder.ivEdit.setTag(position);
        holder.ivEdit.setOnClickListener(mItemEditClickListener);
        return convertView;
    }

    private class OnItemEditClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Unboxes the Integer tag set in getView, then reads the current list at that
            // position.
            int position = (int) v.getTag();
            ItemHealthPerson item = mItems.get(position);
            ActivityHealthPersonDetail.redirectToActivityEdit(mContext, item);
        }
    }

    private class ViewHolder {
        ImageView ivAvatar;
        TextView tvName;
        TextView tvStatus;
        ImageView ivEdit;
    }

    /**
     * Copies list's elements over the current rows and calls BaseAdapter's no-argument refresh.
     * list must not be null.
     */
    public void notifyDataSetChanged(List<ItemHealthPerson> list) {
        mItems.clear();
        mItems.addAll(list);
        this.notifyDataSetChanged();
    }
}
