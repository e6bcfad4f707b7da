/*
 * Shows goods detail pictures in a looping pager, with one centre-cropped ImageView per page that
 * loads one URL and falls back to a default image. The URL list is copied when the adapter is
 * built and can be swapped later with notifyDataSetChanged(List).
 */
package com.drasavia.yunlehui.mall.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.tools.ImageUtils;
import com.drasavia.yunlehui.widget.autoviewpager.AutoViewPager;
import com.drasavia.yunlehui.widget.autoviewpager.adapter.LoopPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class AdapterMallGoodsDetailImages extends LoopPagerAdapter {

    private Context mContext;
    private List<String> mItems;

    public AdapterMallGoodsDetailImages(Context context, AutoViewPager vp,
                                        List<String> images) {
        super(vp);
        mContext = context;
        // The images are copied, so changing the caller's list does not change the pages until
        // notifyDataSetChanged(List) is called.
        mItems = new ArrayList<>(images);
    }

    @Override
    public int getRealCount() {
        // This is the number of distinct images, and getView uses its position to index this list
        // directly.
        return mItems.size();
    }

    public String getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public View getView(ViewGroup container, int position) {
        // A new ImageView is built for each page that is asked for.
        ImageView iv = new ImageView(mContext);
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        String item = getItem(position);

        ImageUtils.loadImage(mContext, item, iv, R.drawable.default_img,
                true, null);

        return iv;
    }

    public void notifyDataSetChanged(List<String> items) {
        mItems.clear();
        mItems.addAll(items);
        notifyDataSetChanged();
    }

}
