/*
 * Feeds contact rows to a list view, showing each contact's name and number under an index header
 * that appears only where the sortKey differs from the row above. notifyDataSetChanged(List)
 * replaces all rows by copying the given list into the adapter's own list. getPositionForSection
 * maps an index letter back to the first row whose sortKey starts with it. Because headers are
 * decided by comparing neighbouring rows, the list should arrive already grouped by sortKey.
 */
package com.drasavia.yunlehui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.entity.ItemContact;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AdapterListContact extends BaseAdapter {
    private Context mContext;
    private List<ItemContact> mItems;

    public AdapterListContact(Context context) {
        mContext = context;
        mItems = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public ItemContact getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        // Views are inflated only when there is no recycled row, and their children are cached in
        // a Holder stored as the view's tag, so later binds skip the findViewById lookups.
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.item_list_contact, null);
            holder = new Holder();
            holder.tvIndex = (TextView) convertView.findViewById(R.id.tv_item_contact_index);
            holder.layDivide = convertView.findViewById(R.id.lay_item_contact_divide);
            holder.tvName = (TextView) convertView.findViewById(R.id.tv_item_contact_name);
            holder.tvNumber = (TextView) convertView.findViewById(R.id.tv_item_contact_number);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        ItemContact data = getItem(position);
        holder.tvName.setText(data.name);
        holder.tvNumber.setText(data.number);
        // The first row always shows its header. A later row hides the header and shows a divider
        // when its sortKey equals the previous row's. For keys A, A, B the headers appear on rows
        // 0 and 2 and the divider on row 1.
        if (position != 0) {
            if (data.sortKey.equals(getItem(position - 1).sortKey)) {
                holder.tvIndex.setVisibility(View.GONE);
                holder.layDivide.setVisibility(View.VISIBLE);
            } else {
                holder.tvIndex.setVisibility(View.VISIBLE);
                holder.tvIndex.setText(data.sortKey);
                holder.layDivide.setVisibility(View.GONE);
            }
        } else {
            holder.tvIndex.setVisibility(View.VISIBLE);
            holder.tvIndex.setText(data.sortKey);
            holder.layDivide.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * The given list must not be null, since addAll is called on it directly. Its items are copied
     * in, so later changes to that list need another call.
     */
    public void notifyDataSetChanged(List<ItemContact> list) {
        mItems.clear();
        mItems.addAll(list);
        super.notifyDataSetChanged();
    }

    /**
     * 根据分类首字母的Char ascii值获取其第一次出现的位置，找不到时返回-1
     */
    public int getPositionForSection(int section) {
        // A linear scan returns the first match. The upper-cased first char of sortKey is compared
        // to section as a char code, so section 66 ('B') matches a sortKey of "b". Every sortKey
        // must be non-empty for charAt(0).
        for (int i = 0; i < getCount(); i++) {
            String sortStr = mItems.get(i).sortKey;
            char firstChar = sortStr.toUpperCase(Locale.getDefault()).charAt(0);
            if (firstChar == section) {
                return i;
            }
        }

        return -1;
    }

    class Holder {
        TextView tvIndex;
        View layDivide;
        TextView tvName;
        TextView tvNumber;
    }
}
