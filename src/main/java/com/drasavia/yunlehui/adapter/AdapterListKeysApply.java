/*
 * Lists items that each have an apply button with three states: can apply, applying and applied.
 * Taps are reported through the OnApplyClicked callback with the row position. getView stores each
 * button's position as its tag, and the shared OnApplyClickListener reads it back, switches that
 * button to the applying state and then calls the callback. A tap changes only the views, not the
 * item, so a row that is rebound later shows the item's stored status again unless the caller
 * updates it and refreshes.
 */
package com.drasavia.yunlehui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.entity.ItemKeyApply;

import java.util.ArrayList;
import java.util.List;

public class AdapterListKeysApply extends BaseAdapter {

    private Context mContext;
    private List<ItemKeyApply> mItems;

    private OnApplyClicked mOnApplyClicked;
    /**
     * One listener instance serves every row; the clicked row is identified only by the tag on the
     * button.
     */
    private OnApplyClickListener mOnApplyClickListener;

    public AdapterListKeysApply(Context context, OnApplyClicked onApplyClicked) {
        mContext = context;
        mOnApplyClicked = onApplyClicked;
        mOnApplyClickListener = new OnApplyClickListener();
        mItems = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public ItemKeyApply getItem(int position) {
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
            convertView = View.inflate(mContext, R.layout.item_list_keys_apply, null);
            holder = new Holder();
            holder.layTop = convertView.findViewById(R.id.lay_item_keys_apply_top);
            holder.divide = convertView.findViewById(R.id.lay_item_keys_apply_divide);
            holder.tvName = (TextView) convertView.findViewById(R.id.tv_item_keys_apply_name);
            holder.layApply = convertView.findViewById(R.id.lay_item_keys_apply_apply);
            holder.tvApply = convertView.findViewById(R.id.tv_item_keys_apply_apply);
            holder.tvApplying = convertView.findViewById(R.id.tv_item_keys_apply_applying);
            holder.tvApplyed = convertView.findViewById(R.id.tv_item_keys_apply_applyed);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        ItemKeyApply data = getItem(position);
        // Only the first row shows the top section; every other row shows a divider instead.
        if (position == 0) {
            holder.layTop.setVisibility(View.VISIBLE);
            holder.divide.setVisibility(View.GONE);
        } else {
            holder.layTop.setVisibility(View.GONE);
            holder.divide.setVisibility(View.VISIBLE);
        }
        holder.tvName.setText(data.name);
        // The position is stored as an Integer so OnApplyClickListener can recover which row was
        // tapped.
        holder.layApply.setTag(position);
        changeApplyStatus(holder.layApply, data.status);
        return convertView;
    }

    /**
     * The three labels are found inside the button view itself, so this works both when binding
     * and from onClick, where only the clicked view is known. Only CAN_APPLY installs the click
     * listener; APPLYING and APPLIED remove it so taps do nothing. Any other status, including
     * null, leaves the button unchanged.
     */
    private void changeApplyStatus(View layApply, ItemKeyApply.ApplyStatus status) {
        View tvApply = layApply.findViewById(R.id.tv_item_keys_apply_apply);
        View tvApplying = layApply.findViewById(R.id.tv_item_keys_apply_applying);
        View tvApplyed = layApply.findViewById(R.id.tv_item_keys_apply_applyed);
        if (status == ItemKeyApply.ApplyStatus.CAN_APPLY) {
            layApply.setOnClickListener(mOnApplyClickListener);
            tvApply.setVisibility(View.VISIBLE);
            tvApplyed.setVisibility(View.GONE);
            tvApplying.setVisibility(View.GONE);
        } else if (status == ItemKeyApply.ApplyStatus.APPLYING) {
            layApply.setOnClickListener(null);
            tvApply.setVisibility(View.GONE);
            tvApplyed.setVisibility(View.GONE);
            tvApplying.setVisibility(View.VISIBLE);
        } else if (status == ItemKeyApply.ApplyStatus.APPLIED) {
            layApply.setOnClickListener(null);
            tvApply.setVisibility(View.GONE);
            tvApplyed.setVisibility(View.VISIBLE);
            tvApplying.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces all items; the list must not be null because addAll is called on it directly.
     */
    public void notifyDataSetChanged(List<ItemKeyApply> list) {
        mItems.clear();
        mItems.addAll(list);
        super.notifyDataSetChanged();
    }

    /**
     * Appends to the existing items; the list must not be null.
     */
    public void notifyDataSetChangedMore(List<ItemKeyApply> list) {
        mItems.addAll(list);
        super.notifyDataSetChanged();
    }

    class OnApplyClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Reads the position that getView stored as this view's tag.
            int position = (Integer) v.getTag();
            // Switching to applying first also removes the click listener, so a second tap cannot
            // fire the callback again for the same button.
            changeApplyStatus(v, ItemKeyApply.ApplyStatus.APPLYING);
            mOnApplyClicked.onApplyClicked(position);
        }
    }

    class Holder {
        View layTop;
        View divide;
        TextView tvName;
        View layApply;
        View tvApply;
        View tvApplying;
        View tvApplyed;
    }

    public interface OnApplyClicked {
        void onApplyClicked(int position);
    }
}
