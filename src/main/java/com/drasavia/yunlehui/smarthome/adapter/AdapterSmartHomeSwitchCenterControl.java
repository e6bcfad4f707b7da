/*
 * Lists center controls and marks the one currently in use. When a new list arrives, the saved
 * current control from ItemSmartHomeCenterControl is matched by id to set the marked position.
 * updateSelectedItemHome moves the mark when the user makes a choice, and getView shows the mark
 * only on that position.
 */
package com.drasavia.yunlehui.smarthome.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.smarthome.entity.ItemSmartHomeCenterControl;

import java.util.ArrayList;
import java.util.List;

/**
 * 中控列表，勾选当前访问的中控
 */
public class AdapterSmartHomeSwitchCenterControl extends BaseAdapter {
    private Activity mActivity;
    private List<ItemSmartHomeCenterControl> mItems = new ArrayList<>();
    /**
     * -1 means no row is marked.
     */
    private int mSelectedPosition = -1;

    public AdapterSmartHomeSwitchCenterControl(Activity activity) {
        mActivity = activity;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public ItemSmartHomeCenterControl getItem(int position) {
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
            convertView = View.inflate(mActivity, R.layout.item_smart_home_center_control, null);
            holder = new ViewHolder();
            holder.tvName = (TextView) convertView.findViewById(R.id.tv_smart_home_center_control_name);
            holder.ivSelected = (ImageView) convertView.findViewById(R.id.iv_smart_home_center_control_selected);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.tvName.setText(getItem(position).name);
        // INVISIBLE rather than GONE keeps the mark's space, so the names line up on every row.
        holder.ivSelected.setVisibility(position == mSelectedPosition ? View.VISIBLE : View.INVISIBLE);
        return convertView;
    }

    class ViewHolder {
        TextView tvName;
        ImageView ivSelected;
    }

    /**
     * 刷新列表，勾选已保存的当前中控
     */
    public void notifyDataSetChanged(List<ItemSmartHomeCenterControl> items) {
        mItems.clear();
        mItems.addAll(items);
        ItemSmartHomeCenterControl current = ItemSmartHomeCenterControl.getCurrentCenterControlInfo();
        // Reset before matching, so a saved control that is no longer in the list leaves nothing
        // marked.
        mSelectedPosition = -1;
        // The loop does not stop at the first match, so if two items share the saved id the later
        // one is marked; with no saved control the loop does not run.
        for (int i = 0; current != null && i < mItems.size(); i++) {
            if (mItems.get(i).id == current.id) {
                mSelectedPosition = i;
            }
        }
        notifyDataSetChanged();
    }

    public void updateSelectedItemHome(int position) {
        // Moves only the mark and does not save the chosen control; the stored control is read
        // back only by notifyDataSetChanged(List).
        mSelectedPosition = position;
        notifyDataSetChanged();
    }
}
