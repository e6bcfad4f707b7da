/*
 * Shows a store's goods in a two-column grid on top of AdapterFooterRecyclerView, which takes the
 * load-more listener. Goods rows are view type 0 and every other type is left to the base class.
 * Each goods cell is sized from the screen width, with margins set by its column. Tapping a cell
 * opens the goods detail for this store and that goods id. notifyData replaces the list, while
 * notifyDataSetChangedMore appends to it.
 */
package com.drasavia.yunlehui.mall.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.mall.activity.ActivityMallGoodsDetail;
import com.drasavia.yunlehui.mall.entity.ItemGoods;
import com.drasavia.yunlehui.tools.ImageUtils;
import com.drasavia.yunlehui.utils.ScreenUtils;
import com.drasavia.yunlehui.widget.recyvlerview.AdapterFooterRecyclerView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class AdapterMallGoodsList extends AdapterFooterRecyclerView {

    private Context mContext;
    private List<ItemGoods> mItems;
    /**
     * Passed with each goods id when a cell is tapped.
     */
    private int mStoreId;
    private OnGoodsListItemListener mItemListener;

    public AdapterMallGoodsList(Context context,
                                OnLoadMoreListener onLoadMoreListener, int storeId) {
        super(context, onLoadMoreListener);
        mContext = context;
        mStoreId = storeId;
        mItems = new ArrayList<>();
        mItemListener = new OnGoodsListItemListener();
    }

    @Override
    public int getRealItemViewType(int position) {
        // Every goods item has type 0. Types other than 0 come from the base class.
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {
        // Type 0 inflates a goods cell, and any other type is built by the base class.
        if (viewType == 0) {
            View view = View.inflate(mContext, R.layout.item_mall_goods_list, null);
            GoodsListGridHolder holder = new GoodsListGridHolder(view);
            return holder;
        } else {
            return super.onCreateViewHolder(parent, viewType);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Only type 0 rows read from mItems. Other positions go straight to the base class binding
        // below.
        if (getItemViewType(position) == 0) {
            ItemGoods itemGoods = mItems.get(position);
            GoodsListGridHolder goodsListHolder = (GoodsListGridHolder) holder;
            ImageUtils.loadImage(mContext, itemGoods.goodsImgUrl, goodsListHolder.ivGoodsListOne, R.drawable.default_pic, true, null);
            goodsListHolder.tvGoodsListOneName.setText(itemGoods.goodsName);
            // The price shows at most two decimals and drops trailing zeros. For example, 12.5
            // becomes "￥12.5" and 12.0 becomes "￥12".
            goodsListHolder.tvGoodsListOnePrice.setText(String.format("￥%s", new DecimalFormat("#.##").format(itemGoods.goodsPrice)));
            goodsListHolder.lyGoodsListItem.setTag(position);
            goodsListHolder.lyGoodsListItem.setOnClickListener(mItemListener);
            LinearLayout.LayoutParams lpAll = (LinearLayout.LayoutParams) goodsListHolder.lyAllItem.getLayoutParams();
            // The cell is half the screen wide and 1.22 times that high. For example, a 1080 px
            // screen gives 540 by 658, since 658.8 is truncated.
            lpAll.width = (ScreenUtils.getScreenWidth(mContext) / 2);
            lpAll.height = (int) (lpAll.width * 1.22f);
            goodsListHolder.lyAllItem.setLayoutParams(lpAll);
            LinearLayout.LayoutParams lpGoodsListItem = (LinearLayout.LayoutParams) goodsListHolder.lyGoodsListItem.getLayoutParams();
            // The left column gets the full margin on its outer edge and half on its inner edge,
            // and the right column is mirrored, so the gap between columns equals one full margin.
            // The first row (positions 0 and 1) has no top margin. This relies on even positions
            // being the left column. Halves use integer division, so a 9 px margin gives 4 px.
            int margin = ScreenUtils.dip2px(mContext, 3);
            if (position % 2 == 0) {
                if (position == 0) {
                    lpGoodsListItem.setMargins(margin, 0, margin / 2, margin / 2);
                } else {
                    lpGoodsListItem.setMargins(margin, margin / 2, margin / 2, margin / 2);
                }
            } else {
                if (position == 1) {
                    lpGoodsListItem.setMargins(margin / 2, 0, margin, margin / 2);
                } else {
                    lpGoodsListItem.setMargins(margin / 2, margin / 2, margin, margin / 2);
                }

            }
            goodsListHolder.lyGoodsListItem.setLayoutParams(lpGoodsListItem);
            LinearLayout.LayoutParams ivLp = (LinearLayout.LayoutParams) goodsListHolder.ivGoodsListOne.getLayoutParams();
            // The image is square and 0.5 × 0.82, that is 41%, of the screen width. For example,
            // 1080 px gives 442 px, since 442.8 is truncated.
            ivLp.width = (int) (ScreenUtils.getScreenWidth(mContext) * 0.5f * 0.82f);
            ivLp.height = ivLp.width;
            goodsListHolder.ivGoodsListOne.setLayoutParams(ivLp);
        }
        // The base class binding runs for every position, after any goods cell has been set up.
        super.onBindViewHolder(holder, position);
    }

    @Override
    public int getRealItemCount() {
        return mItems.size();
    }

    /**
     * Replaces all goods, for example on a first load or a refresh.
     */
    public void notifyData(List<ItemGoods> goodsLists) {
        mItems.clear();
        mItems.addAll(goodsLists);
        notifyDataSetChanged();
    }

    /**
     * Appends the next batch to the existing goods and redraws the whole list.
     */
    public void notifyDataSetChangedMore(List<ItemGoods> goodsLists) {
        mItems.addAll(goodsLists);
        notifyDataSetChanged();
    }

    class GoodsListGridHolder extends RecyclerView.ViewHolder {

        LinearLayout lyAllItem;
        LinearLayout lyGoodsListItem;
        ImageView ivGoodsListOne;
        TextView tvGoodsListOneName;
        TextView tvGoodsListOnePrice;

        public GoodsListGridHolder(View itemView) {
            super(itemView);
            lyAllItem = (LinearLayout) itemView.findViewById(R.id.ly_all_item);
            lyGoodsListItem = (LinearLayout) itemView.findViewById(R.id.ly_goods_list_item);
            ivGoodsListOne = (ImageView) itemView.findViewById(R.id.iv_goods_list_one);
            tvGoodsListOneName = (TextView) itemView.findViewById(R.id.tv_goods_list_one_name);
            tvGoodsListOnePrice = (TextView) itemView.findViewById(R.id.tv_goods_list_one_price);
        }
    }

    private class OnGoodsListItemListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The position comes from the tag set at bind time and indexes the current mItems.
            int position = (int) v.getTag();
            ActivityMallGoodsDetail.redirectToActivity(mContext, mStoreId, mItems.get(position).goodsId);
        }
    }

}
