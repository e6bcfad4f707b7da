/*
 * Lists smart home scenes, each row showing the scene name and an on/off label. The adapter keeps
 * its own copy of the items. notifyDataSetChanged(List) replaces that copy and clearSceneData
 * empties it, and each then refreshes the list.
 */
package com.drasavia.yunlehui.smarthome.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.smarthome.entity.ItemSmartHomeScene;

import java.util.ArrayList;
import java.util.List;

/**
 * 情景列表：名称与开关状态
 */
public class AdapterSmartHomeScene extends BaseAdapter {
    private Activity mActivity;
    private List<ItemSmartHomeScene> mItems = new ArrayList<>();

    public AdapterSmartHomeScene(Activity activity) {
        mActivity = activity;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public ItemSmartHomeScene getItem(int position) {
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
            // Inflated only when no recycled view is passed; the holder stored in the tag saves
            // the view lookups on reuse.
            convertView = View.inflate(mActivity, R.layout.item_smart_home_scene, null);
            holder = new ViewHolder();
            holder.tvName = (TextView) convertView.findViewById(R.id.tv_smart_home_scene_name);
            holder.tvState = (TextView) convertView.findViewById(R.id.tv_smart_home_scene_state);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ItemSmartHomeScene item = getItem(position);
        holder.tvName.setText(item.sceneName);
        // Only STATE_OPEN shows 开; every other state value shows 关.
        holder.tvState.setText(item.sceneState == ItemSmartHomeScene.SceneState.STATE_OPEN ? "开" : "关");
        return convertView;
    }

    class ViewHolder {
        TextView tvName;
        TextView tvState;
    }

    public void notifyDataSetChanged(List<ItemSmartHomeScene> items) {
        mItems.clear();
        mItems.addAll(items);
        notifyDataSetChanged();
    }

    public void clearSceneData() {
        // Empties the list and redraws it with no rows.
        mItems.clear();
        notifyDataSetChanged();
    }
}
