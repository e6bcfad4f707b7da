/*
 * Binds home-page list rows in one of two layouts chosen per item: items whose type is 1 use the
 * goods layout with description, price and image, and every other type uses the category layout,
 * which only gets its name set here. Rows are sized from the screen width on every bind. A row
 * click sends the item at the tagged position to ItemMallHomeSub.handleClickItem. The item list is
 * a copy taken in the constructor, so later changes to the caller's list are not shown.
 */
package com.drasavia.yunlehui.mall.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.mall.entity.ItemMallHomeSub;
import com.drasavia.yunlehui.tools.ImageUtils;
import com.drasavia.yunlehui.utils.ScreenUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class AdapterMallHomeMainList extends BaseAdapter implements View.OnClickListener {

    private static final int TYPE_GOODS = 0;
    private static final int TYPE_CATEGORY = 1;

    private Context mContext;
    private List<ItemMallHomeSub> mItems;

    public AdapterMallHomeMainList(Context context, List<ItemMallHomeSub> items) {
        mContext = context;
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

    /**
     * Two types let the list hand back a recycled goods row only for goods and a recycled category
     * row only for categories, so the Holder fields found at inflation match the layout being
     * bound.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        ItemMallHomeSub item = getItem(position);
        // Any type other than 1, whatever its value, falls to the category layout.
        return item.type == 1 ? TYPE_GOODS : TYPE_CATEGORY;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            if (getItemViewType(position) == TYPE_GOODS) {
                convertView = View.inflate(mContext, R.layout.item_mall_home_main_list_goods, null);
            } else {
                convertView = View.inflate(mContext, R.layout.item_mall_home_main_list_category, null);
            }
            holder = new Holder();
            holder.layItem = convertView.findViewById(R.id.lay_mall_home_main_list_item);
            holder.iv = (ImageView) convertView.findViewById(R.id.iv_mall_home_main_list_item);
            holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_mall_home_main_list_item_title);
            holder.tvContent = (TextView) convertView.findViewById(R.id.tv_mall_home_main_list_item_content);
            holder.tvPrice = (TextView) convertView.findViewById(R.id.tv_mall_home_main_list_item_price);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        ItemMallHomeSub item = getItem(position);

        holder.tvTitle.setText(item.name);
        if (getItemViewType(position) == TYPE_GOODS) {
            holder.tvContent.setText(item.description);
            // "#.##" keeps at most two decimals and drops trailing zeros, so 12.50 prints as ￥12.5
            // and 8.0 as ￥8.
            holder.tvPrice.setText(String.format("￥%s", new DecimalFormat("#.##").format(item.price)));
        }

        RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) holder.layItem.getLayoutParams();
        // On a 1080 px screen the row is 1074 px wide and (int)(1074 * 0.38) = 408 px high; the 6
        // here is raw pixels, not dp.
        rp.width = ScreenUtils.getScreenWidth(mContext) - 6;
        rp.height = (int) (rp.width * 0.38);
        holder.layItem.setLayoutParams(rp);

        // Only goods rows load an image and size it; category rows leave the image view as their
        // layout defines it.
        if (getItemViewType(position) == TYPE_GOODS) {
            ImageUtils.loadImage(mContext, item.image, holder.iv, R.drawable.default_img, true, null);

            RelativeLayout.LayoutParams rp1 = (RelativeLayout.LayoutParams) holder.iv.getLayoutParams();
            // The goods image is a square of a third of the row width, (int)(1074 * 0.33) = 354 px
            // in the example above.
            rp1.width = (int) ((ScreenUtils.getScreenWidth(mContext) - 6) * 0.33);
            rp1.height = (int) ((ScreenUtils.getScreenWidth(mContext) - 6) * 0.33);
            holder.iv.setLayoutParams(rp1);
        }

        holder.layItem.setTag(position);
        holder.layItem.setOnClickListener(this);
        return convertView;
    }

    @Override
    public void onClick(View v) {
        // The tag holds the position set during the latest bind of this row.
        int position = (int) v.getTag();
        ItemMallHomeSub.handleClickItem(mContext, getItem(position));
    }

    private class Holder {
        public ImageView iv;
        public View layItem;
        public TextView tvTitle;
        public TextView tvContent;
        public TextView tvPrice;
    }
}
