/*
 * Shows shipping addresses in a list, marks the preselected one, and opens the edit screen from
 * each row's edit icon. Rows are built or recycled in getView, which fills a Holder, records it by
 * position, and tags the edit icon with the row position. The shared edit listener reads that tag
 * back to find the address. notifyDataSetChanged(List) swaps in new data and redraws.
 */
package com.drasavia.yunlehui.mall.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.mall.activity.ActivityMallAddressDetail;
import com.drasavia.yunlehui.mall.entity.ItemAddress;

import java.util.ArrayList;
import java.util.List;

/**
 * 商城地址列表的适配器
 */

public class AdapterMallAddressList extends BaseAdapter {

    private Context mContext;
    private List<ItemAddress> mItems;

    private View.OnClickListener mOnEditButtonClickListener;

    /**
     * Address id drawn with the chosen background; it is fixed at construction and compared
     * against each ItemAddress.id.
     */
    private int mChosenId;
    /**
     * Position-to-holder map filled during getView; since row views are recycled, one Holder can
     * sit under several positions, and getHolder returns whatever was bound there last.
     */
    private SparseArray<Holder> mHoldersArray;

    public AdapterMallAddressList(Context context, int chosenId) {
        mContext = context;
        mChosenId = chosenId;

        mOnEditButtonClickListener = new OnEditButtonClickListener();

        mItems = new ArrayList<>();
        mHoldersArray = new SparseArray<>();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public ItemAddress getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Returns null for a position not yet drawn.
     */
    public Holder getHolder(int position) {
        return mHoldersArray.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;

        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.item_mall_address, null);

            holder = new Holder();

            holder.layBg = convertView.findViewById(R.id.lay_mall_address_item_bg);
            holder.tvName = convertView.findViewById(R.id.tv_mall_address_item_name);
            holder.tvDefault = convertView.findViewById(R.id.tv_mall_address_item_default);
            holder.tvPhone = convertView.findViewById(R.id.tv_mall_address_item_phone);
            holder.tvAddress = convertView.findViewById(R.id.tv_mall_address_item_address);
            holder.ivEdit = convertView.findViewById(R.id.iv_mall_address_item_edit);
            holder.layDivide = convertView.findViewById(R.id.lay_mall_address_item_divide);
            holder.layDivideLast = convertView.findViewById(R.id.lay_mall_address_item_divide_last);

            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        // Recorded on every bind, not only on inflate, so a recycled holder is re-registered under
        // the position it now shows.
        mHoldersArray.put(position, holder);

        ItemAddress item = getItem(position);

        if (item.id == mChosenId) {
            holder.layBg.setBackgroundResource(R.drawable.shape_mall_address_item_chosen);
        } else {
            holder.layBg.setBackgroundResource(R.drawable.selector_mall_list_view_item_bg);
        }

        holder.tvName.setText(item.name);
        holder.tvDefault.setVisibility(item.isDefault ? View.VISIBLE : View.INVISIBLE);
        holder.tvPhone.setText(item.phone);
        holder.tvAddress.setText(item.getFullAddress());

        // Only the final row uses the alternate divider; for three items, positions 0 and 1 show
        // layDivide and position 2 shows layDivideLast.
        if (position == getCount() - 1) {
            holder.layDivide.setVisibility(View.GONE);
            holder.layDivideLast.setVisibility(View.VISIBLE);
        } else {
            holder.layDivide.setVisibility(View.VISIBLE);
            holder.layDivideLast.setVisibility(View.GONE);
        }

        holder.ivEdit.setAlpha(1f);
        // The tag is reset on each bind because a recycled icon would otherwise carry its previous
        // row's position.
        holder.ivEdit.setTag(position);
        holder.ivEdit.setOnClickListener(mOnEditButtonClickListener);

        return convertView;
    }

    /**
     * Copies the given items into the adapter's own list, so later changes to the caller's list
     * are not seen until this is called again.
     */
    public void notifyDataSetChanged(List<ItemAddress> items) {
        mItems.clear();
        mItems.addAll(items);
        super.notifyDataSetChanged();
    }

    public class Holder {
        public View layBg;
        public TextView tvName;
        public TextView tvDefault;
        public TextView tvPhone;
        public TextView tvAddress;
        public ImageView ivEdit;
        public View layDivide;
        public View layDivideLast;
    }

    private class OnEditButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Relies on the Integer position tag set in getView.
            int position = (int) v.getTag();
            ItemAddress item = getItem(position);

            ActivityMallAddressDetail.redirectToActivityEdit(mContext, item);
        }
    }

}
