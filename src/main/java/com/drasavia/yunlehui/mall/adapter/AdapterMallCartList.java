/*
 * Lists cart items one per row under their store name, each row holding a ListView with its own
 * AdapterMallCart that receives a one-item list with just that row's item. The outer adapter
 * registers itself as the inner adapters' change listener, but both callbacks have empty bodies,
 * so totals and count changes reported by rows are not acted on here.
 */
package com.drasavia.yunlehui.mall.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.mall.entity.ItemCart;

import java.util.ArrayList;
import java.util.List;

public class AdapterMallCartList extends BaseAdapter implements AdapterMallCart.OnCartItemChangeListener {
    private Context mcontext;
    private List<ItemCart> mItems = new ArrayList<>();


    public AdapterMallCartList(Context context, List<ItemCart> items) {
        mcontext = context;
        this.mItems = items;
    }

    @Override
    public int getCount() {
        // A null list is treated as zero rows.
        return mItems == null ? 0 : mItems.size();
    }

    @Override
    public Object getItem(int position) {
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
            convertView = View.inflate(mcontext, R.layout.item_mall_cart_list, null);
            holder = new Holder();
            holder.tv_storename = convertView.findViewById(R.id.tv_mall_order_item_storename);
            holder.cartlist = convertView.findViewById(R.id.item_mall_cart_list_list);
            // The nested adapter is created once per inflated row and reused when the row is
            // recycled.
            holder.adapter = new AdapterMallCart(mcontext, this);
            holder.cartlist.setAdapter(holder.adapter);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        ItemCart item = (ItemCart) getItem(position);
        holder.tv_storename.setText(item.storeName);
        // A fresh one-element list on each bind replaces the nested adapter's data, which
        // refreshes it and fires its total callback.
        List<ItemCart> storeItems = new ArrayList<>();
        storeItems.add(item);
        holder.adapter.notifyDataSetChanged(storeItems);
        return convertView;
    }

    @Override
    public void onTotalDataChange(int goodsCount, int currentCount, double currentPrice, boolean isChosenAll) {

    }

    @Override
    public void onCountChange(int position) {

    }

    public class Holder {
        TextView tv_storename;
        ListView cartlist;
        AdapterMallCart adapter;
    }
}
