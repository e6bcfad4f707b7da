/*
 * Feeds a looping banner pager with one center-cropped ImageView per ItemVRList, loading each
 * item's image with a default placeholder and passing taps to an OnVrBannerItemClickListener. Each
 * view carries its position as a tag, which the single shared click listener reads back to find
 * the tapped item.
 */
package com.drasavia.yunlehui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.entity.ItemVRList;
import com.drasavia.yunlehui.tools.ImageUtils;
import com.drasavia.yunlehui.widget.autoviewpager.AutoViewPager;
import com.drasavia.yunlehui.widget.autoviewpager.adapter.LoopPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class AdapterVrListBanner extends LoopPagerAdapter {
    private Context mContext;
    private List<ItemVRList> mItems;
    private OnVrBannerItemClickListener mListener;
    private View.OnClickListener mOnItemClickListener;

    public interface OnVrBannerItemClickListener {
        void onBannerItemClick(ItemVRList item);
    }

    public AdapterVrListBanner(Context context, AutoViewPager vp,
                               List<ItemVRList> items, OnVrBannerItemClickListener listener) {
        super(vp);
        mContext = context;
        mOnItemClickListener = new OnItemClickListener();
        // Copied so the adapter owns its list; notifyDataSetChanged(List) clears and refills this
        // copy and leaves the caller's list untouched.
        mItems = new ArrayList<ItemVRList>(items);
        mListener = listener;
    }

    @Override
    public int getRealCount() {
        return mItems.size();
    }

    public ItemVRList getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public View getView(ViewGroup container, int position) {
        ImageView iv = new ImageView(mContext);
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        ItemVRList item = getItem(position);
        ImageUtils.loadImage(mContext, item.image, iv, R.drawable.default_img, true, null);
        // OnItemClickListener casts this tag back to Integer and uses it as an index into mItems,
        // so it must stay the boxed position.
        iv.setTag(position);
        iv.setOnClickListener(mOnItemClickListener);
        return iv;
    }

    /**
     * Replaces the contents in place, then calls the inherited no-argument notifyDataSetChanged().
     */
    public void notifyDataSetChanged(List<ItemVRList> mBannerItems) {
        mItems.clear();
        mItems.addAll(mBannerItems);
        notifyDataSetChanged();
    }

    class OnItemClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            int position = (Integer) v.getTag();
            ItemVRList item = mItems.get(position);
            mListener.onBannerItemClick(item);
        }
    }
}
