/*
 * Shows the mall home banner as a looping pager, one centre-cropped image per ItemMallHomeSub,
 * with a default placeholder. The items are copied when the adapter is built, and this class
 * offers no way to replace them. Each page stores its position in its tag, and a tap hands that
 * item to ItemMallHomeSub.handleClickItem, which decides what happens.
 */
package com.drasavia.yunlehui.mall.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.mall.entity.ItemMallHomeSub;
import com.drasavia.yunlehui.tools.ImageUtils;
import com.drasavia.yunlehui.widget.autoviewpager.AutoViewPager;
import com.drasavia.yunlehui.widget.autoviewpager.adapter.LoopPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class AdapterMallHomeMainBanner extends LoopPagerAdapter {

    private Context mContext;
    private List<ItemMallHomeSub> mItems;
    /**
     * One listener is shared by all pages. It tells pages apart only by the position stored in
     * each page's tag.
     */
    private View.OnClickListener mOnItemClickListener;

    public AdapterMallHomeMainBanner(Context context, AutoViewPager vp,
                                     List<ItemMallHomeSub> items) {
        super(vp);
        mContext = context;
        // The copy means later changes to the caller's list do not change the banners.
        mItems = new ArrayList<>(items);
        mOnItemClickListener = new OnItemClickListener();
    }

    @Override
    public int getRealCount() {
        // This is the number of distinct banners, and getView's position indexes mItems directly.
        return mItems.size();
    }

    public ItemMallHomeSub getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public View getView(ViewGroup container, int position) {
        // A new ImageView is built for each page that is asked for.
        ImageView iv = new ImageView(mContext);
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        ItemMallHomeSub item = getItem(position);
        ImageUtils.loadImage(mContext, item.image, iv, R.drawable.default_img,
                true, null);
        // Read back by OnItemClickListener to find the tapped item.
        iv.setTag(position);
        iv.setOnClickListener(mOnItemClickListener);
        return iv;
    }

    class OnItemClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            int position = (Integer) v.getTag();
            ItemMallHomeSub item = mItems.get(position);
            // What a tap does is decided entirely by handleClickItem from the item's data.
            ItemMallHomeSub.handleClickItem(mContext, item);
        }

    }

}
