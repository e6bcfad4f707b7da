/*
 * Fills a list of square image tiles from a private copy of the given items, loading each image
 * with a placeholder and resizing the tile and its image from the screen width on every bind. A
 * tile click is handled by the adapter itself, which reads the position stored in the tile's tag
 * and passes that item to ItemMallHomeSub.handleClickItem.
 */
package com.drasavia.yunlehui.mall.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.mall.entity.ItemMallHomeSub;
import com.drasavia.yunlehui.tools.ImageUtils;
import com.drasavia.yunlehui.utils.ScreenUtils;
import com.hyphenate.util.DensityUtil;

import java.util.ArrayList;
import java.util.List;

public class AdapterMallHomeMainImages extends BaseAdapter implements View.OnClickListener {

    private Context mContext;
    private List<ItemMallHomeSub> mItems;

    public AdapterMallHomeMainImages(Context context, List<ItemMallHomeSub> items) {
        mContext = context;
        // The list is copied, so items added to or removed from the caller's list later are not
        // seen here and getCount keeps the size it had at construction.
        mItems = new ArrayList<>(items);
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public ItemMallHomeSub getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        // Inflation and view lookup happen only for a new row; a recycled row gets its Holder back
        // from the tag set below.
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.item_mall_home_main_images, null);
            holder = new Holder();
            holder.layItem = convertView.findViewById(R.id.lay_mall_home_main_images_item);
            holder.iv = (ImageView) convertView.findViewById(R.id.iv_mall_home_main_images_item);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        ItemMallHomeSub item = getItem(position);
        ImageUtils.loadImage(mContext, item.image, holder.iv, R.drawable.default_img, true, null);

        int basePadding = DensityUtil.dip2px(mContext, 10f);
        RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) holder.layItem.getLayoutParams();
        // Integer pixels: on a 1080 px wide screen where 10 dp is 30 px, the tile is (1080 - 30) /
        // 3 = 350 wide and 350 - 30 = 320 high.
        rp.width = (ScreenUtils.getScreenWidth(mContext) - basePadding) / 3;
        rp.height = rp.width - basePadding;
        holder.layItem.setLayoutParams(rp);

        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.iv.getLayoutParams();
        // The image is a square of tile width minus the padding, 320 by 320 in the example above.
        lp.width = (rp.width - basePadding);
        lp.height = (rp.width - basePadding);
        holder.iv.setLayoutParams(lp);

        // The position is tagged again on every bind because a recycled tile may have shown
        // another item before.
        holder.layItem.setTag(position);
        holder.layItem.setOnClickListener(this);
        return convertView;
    }

    @Override
    public void onClick(View v) {
        int position = (int) v.getTag();
        ItemMallHomeSub.handleClickItem(mContext, getItem(position));
    }

    private class Holder {
        public ImageView iv;
        public View layItem;
    }

}
