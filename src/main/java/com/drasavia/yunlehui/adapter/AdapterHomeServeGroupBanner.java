/*
 * Supplies the looping banner pages of service items: each page is an ImageView stretched to fill
 * it with the item's logo, and tapping it opens that service. getView stores the page position in
 * the view's tag, and one shared click listener reads it back to look up the item in the copied
 * list. That item goes to YLHServeManager.openActivity together with the stored context and
 * request queue.
 */
package com.drasavia.yunlehui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.RequestQueue;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.YLHServeManager;
import com.drasavia.yunlehui.entity.ItemServe;
import com.drasavia.yunlehui.tools.ImageUtils;
import com.drasavia.yunlehui.widget.autoviewpager.AutoViewPager;
import com.drasavia.yunlehui.widget.autoviewpager.adapter.LoopPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页的服务详情banner adapter
 */
public class AdapterHomeServeGroupBanner extends LoopPagerAdapter {

    private Context mContext;
    private RequestQueue mQueue;
    private List<ItemServe> mItems;
    private View.OnClickListener mOnItemClickListener;

    public AdapterHomeServeGroupBanner(Context mContext, RequestQueue queue,
                                       AutoViewPager vp, List<ItemServe> mItems) {
        super(vp);
        this.mContext = mContext;
        this.mQueue = queue;
        mOnItemClickListener = new OnItemClickListener();
        // Copies the caller's list, so later changes to that list do not reach the banner; a null
        // list throws here.
        this.mItems = new ArrayList<>(mItems);
    }


    @Override
    public int getRealCount() {
        return mItems.size();
    }

    public ItemServe getItem(int positon) {
        return mItems.get(positon);
    }

    @Override
    public View getView(ViewGroup container, int position) {

        ImageView iv = new ImageView(mContext);
        iv.setScaleType(ImageView.ScaleType.FIT_XY);
        ItemServe item = getItem(position);
        ImageUtils.loadImage(mContext, item.logo, iv, R.drawable.default_img, true, null);
        // The tag is the only link from a tapped view back to its item, since one listener
        // instance serves every page.
        iv.setTag(position);
        iv.setOnClickListener(mOnItemClickListener);

        return iv;
    }

    class OnItemClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            int position = (int) v.getTag();

            ItemServe item = mItems.get(position);
            // A null entry in the list is skipped instead of being opened.
            if (item != null) {
                YLHServeManager.openActivity(mContext, mQueue, item);
            }
        }
    }
}
