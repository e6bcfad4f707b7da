/*
 * Backs a grid of picked image URIs that ends with an add cell while fewer than the maximum number
 * of images are present. The adapter remembers which row it belongs to and sizes each square cell
 * from the screen width. It tags every image view with its URI string, or with null for the add
 * cell, and callers replace the images with notifyDataSetChanged(List).
 */
package com.drasavia.yunlehui.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

public class AdapterOrderGridView extends BaseAdapter {
    private Context mContext;
    private int mRowIndex;
    private int mMaxSize;
    private ArrayList<String> mImages;
    private int mImageLength;

    public AdapterOrderGridView(Context context, int rowIndex, int maxSize) {
        this.mContext = context;
        this.mRowIndex = rowIndex;
        this.mMaxSize = maxSize;
        mImages = new ArrayList<>();
        // Screen width minus 70dp, split into four equal square cells. For example, a 1080px
        // screen where 70dp is 210px gives (1080 - 210) / 4 = 217px, with the remainder dropped by
        // integer division.
        mImageLength = (ScreenUtils.getScreenWidth(mContext) - ScreenUtils.dip2px(mContext, 70)) / 4;
    }

    @Override
    public int getCount() {
        // One extra slot holds the add cell until the limit is reached. With maxSize 3, two images
        // give 3 cells, the last being the add button, and three images give 3 cells with no add
        // button.
        return mImages.size() < mMaxSize ? mImages.size() + 1 : mImages.size();
    }

    @Override
    public String getItem(int position) {
        // Positions past the last image give null, which marks the add cell.
        return (position < mImages.size() ? mImages.get(position) : null);
    }

    public ArrayList<String> getImages() {
        // Returns the adapter's own list, not a copy.
        return mImages;
    }

    public int getRowIndex() {
        return mRowIndex;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.item_add_pic, null);
            holder = new ViewHolder();
            holder.iv = (ImageView) convertView.findViewById(R.id.iv_item_add_pic);
            // The size is set only when the view is inflated, and recycled cells keep it.
            ViewGroup.LayoutParams params = holder.iv.getLayoutParams();
            params.width = mImageLength;
            params.height = mImageLength;
            holder.iv.setLayoutParams(params);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Lets a click handler tell an image cell, tagged with its URI, from the add cell, tagged
        // with null.
        holder.iv.setTag(getItem(position));
        if (getItem(position) == null) {
            holder.iv.setImageResource(R.drawable.ic_add_pic);
        } else {
            holder.iv.setImageURI(Uri.parse(getItem(position)));
        }
        return convertView;
    }

    public void notifyDataSetChanged(List<String> images) {
        mImages.clear();
        mImages.addAll(images);
        notifyDataSetChanged();
    }

    private class ViewHolder {
        public ImageView iv;
    }
}
