/*
 * Lists address areas in a single-line row layout, with each row's text taken from the item's
 * toString.
 */
package com.drasavia.yunlehui.mall.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.mall.entity.ItemAddressArea;

import java.util.List;

/**
 * 省/市/区列表，每行显示地区名称（ItemAddressArea.toString）
 */
public class AdapterMallAddressChoose extends ArrayAdapter<ItemAddressArea> {

    public AdapterMallAddressChoose(Context context) {
        super(context, R.layout.item_mall_address_choose);
    }

    public void notifyDataSetChanged(List<ItemAddressArea> items) {
        // ArrayAdapter notifies on clear and addAll by default, so no explicit notify is needed
        // after the swap.
        clear();
        addAll(items);
    }

}
