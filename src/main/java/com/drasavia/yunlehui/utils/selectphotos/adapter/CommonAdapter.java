/*
 * Base adapter that backs a grid with a list and inflates or reuses one item layout per cell
 * through ViewHolder. Data binding is left to the subclass's convert. getView gets the holder,
 * passes it the item and its view type, and returns the holder's root view.
 */
package com.drasavia.yunlehui.utils.selectphotos.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.drasavia.yunlehui.R;

import java.util.List;

/**
 * 选择图片网格的通用适配器：每格用 widget_select_photo_item（id_item_image 图片、id_item_select 勾选圈），
 * 子类在 convert 里绑定数据；type 为 1 表示图片格（0 留给拍照格）
 */
public abstract class CommonAdapter<T> extends BaseAdapter {
    /** 图片格 */
    private static final int TYPE_IMAGE = 1;

    protected Context mContext;
    protected List<T> mData;

    public CommonAdapter(Context context, List<T> data) {
        mContext = context;
        mData = data;
    }

    /**
     * type is always TYPE_IMAGE here, because getItemViewType returns it for every position.
     */
    public abstract void convert(ViewHolder helper, T item, int type);

    @Override
    public int getCount() {
        // mData is held by reference, so changes to the list show only after notifyDataSetChanged.
        return mData.size();
    }

    @Override
    public T getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return TYPE_IMAGE;
    }

    @Override
    public int getViewTypeCount() {
        // Each type returned by getItemViewType must be below this count, so returning type 1
        // needs a count of at least 2.
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder helper = ViewHolder.get(mContext, convertView, parent, R.layout.widget_select_photo_item);
        convert(helper, getItem(position), getItemViewType(position));
        return helper.getConvertView();
    }
}
