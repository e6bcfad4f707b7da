/*
 * Lists categories, with each row showing the category name and a flow layout holding one tag per
 * sub-category. Tapping the title opens the goods list at sub-category 0, and tapping a tag opens
 * it at that tag's index. showType 0 opens ActivityMallGoodsList and any other value opens
 * ActivityMallGoodsListNew. Click targets carry their place in view tags: an Integer row on the
 * title and a "row&index" string on each tag.
 */
package com.drasavia.yunlehui.mall.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.mall.activity.ActivityMallGoodsList;
import com.drasavia.yunlehui.mall.activity.ActivityMallGoodsListNew;
import com.drasavia.yunlehui.mall.entity.ItemCategory;
import com.drasavia.yunlehui.mall.entity.ItemCategorySub;
import com.drasavia.yunlehui.mall.view.TagMallCategorySubItem;
import com.drasavia.yunlehui.widget.FlowLayout;

import java.util.ArrayList;
import java.util.List;

public class AdapterMallHomeCategory extends BaseAdapter {

    private Context mContext;
    private List<ItemCategory> mItems;
    private OnCategoryItemListener mCategoryItemListener;
    private OnCategorySubItemListener mCategorySubItemListener;

    public AdapterMallHomeCategory(Context context) {
        mContext = context;
        // Starts empty until notifyDataSetChange fills it.
        mItems = new ArrayList<ItemCategory>();
        mCategoryItemListener = new OnCategoryItemListener();
        mCategorySubItemListener = new OnCategorySubItemListener();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public ItemCategory getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemCategory item = getItem(position);
        ViewHolder holder;
        // Only new rows inflate the layout. Both new and recycled rows then read the holder back
        // from the tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(mContext,
                    R.layout.item_mall_home_category, null);
            holder.lyItemTitle = (LinearLayout) convertView
                    .findViewById(R.id.ly_mall_home_category_item_title);
            holder.flowLayout = (FlowLayout) convertView
                    .findViewById(R.id.fy_mall_home_category_item_tag);
            holder.tvTitle = (TextView) convertView
                    .findViewById(R.id.tv_mall_home_category_item_title_name);
            convertView.setTag(holder);
        }

        holder = (ViewHolder) convertView.getTag();
        holder.tvTitle.setText(item.categoryName);
        // Recycled rows still hold the previous category's tags, so they are cleared and new tag
        // views are created on every bind.
        holder.flowLayout.removeAllViews();

        List<ItemCategorySub> itemCategorySubs = item.categorySubs;
        for (int i = 0; i < itemCategorySubs.size(); i++) {
            TagMallCategorySubItem tag = new TagMallCategorySubItem(mContext);
            holder.flowLayout.addView(tag);
            tag.initTag(itemCategorySubs.get(i).categorySubName);
            // For example, the third sub-category of row 2 is tagged "2&2".
            // OnCategorySubItemListener parses it back into row and index.
            tag.setTag(position + "&" + i);
            tag.setOnClickListener(mCategorySubItemListener);
        }

        holder.lyItemTitle.setTag(position);
        holder.lyItemTitle.setOnClickListener(mCategoryItemListener);

        return convertView;
    }

    /**
     * Replaces all rows with a copy of the given categories.
     */
    public void notifyDataSetChange(List<ItemCategory> itemCategories) {
        mItems.clear();
        mItems.addAll(itemCategories);
        notifyDataSetChanged();
    }

    class ViewHolder {
        LinearLayout lyItemTitle;
        FlowLayout flowLayout;
        TextView tvTitle;
    }

    private class OnCategorySubItemListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Splits the "row&index" tag, so "2&2" gives row 2 and sub-category index 2.
            String[] selectedTag = ((String) v.getTag()).split("&");
            int selectedPosition = Integer.parseInt(selectedTag[0]);
            int categorySubPosition = Integer.parseInt(selectedTag[1]);
            ItemCategory item = mItems.get(selectedPosition);
            // showType 0 opens ActivityMallGoodsList and any other value opens
            // ActivityMallGoodsListNew. The title listener uses the same rule.
            if (item.showType == 0) {
                ActivityMallGoodsList.redirectToActivity(mContext, item, categorySubPosition);
            } else {
                ActivityMallGoodsListNew.redirectToActivity(mContext, item, categorySubPosition);
            }
        }
    }

    private class OnCategoryItemListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            int selectedPosition = (Integer) v.getTag();
            ItemCategory item = mItems.get(selectedPosition);
            if (item.showType == 0) {
                // A title tap starts at the first sub-category, index 0.
                ActivityMallGoodsList.redirectToActivity(mContext, item, 0);
            } else {
                ActivityMallGoodsListNew.redirectToActivity(mContext, item, 0);
            }
        }
    }

}
