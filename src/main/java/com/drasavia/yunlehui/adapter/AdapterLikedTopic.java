/*
 * Binds liked-topic records to the rows of a list view, reusing each recycled row through a
 * ViewHolder kept in its tag. getView reads one item and shows its name, a relative time built by
 * getTime, a head image, and either a content image or content text. The backing list is the one
 * handed to the constructor. notifyDataChanged replaces its contents and notifyMoreDataChanged
 * appends to it, and each then asks the view to redraw.
 */
package com.drasavia.yunlehui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.entity.ItemLikedTopic;
import com.drasavia.yunlehui.tools.ImageUtils;
import com.drasavia.yunlehui.utils.TimeUtils;
import com.drasavia.yunlehui.widget.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

public class AdapterLikedTopic extends BaseAdapter {

    /**
     * The constructor overwrites this initial empty list, so the adapter shares and changes the
     * caller's list rather than holding its own copy.
     */
    private List<ItemLikedTopic> mListData = new ArrayList<>();
    private Context mContext;

    public AdapterLikedTopic(Context context, List<ItemLikedTopic> listData){
        mContext = context;
        mListData = listData;
    }

    @Override
    public int getCount() {
        return mListData.size();
    }

    @Override
    public ItemLikedTopic getItem(int i) {
        return mListData.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means there is no row to recycle, so the layout is inflated and its
        // child views are looked up once. Otherwise the holder saved in the tag skips those
        // lookups.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.item_liked_topic, null);
            holder.ivHead = (RoundedImageView) convertView.findViewById(R.id.rv_head);
            holder.ivContent = (RoundedImageView) convertView.findViewById(R.id.rv_praise_image);
            holder.tvName = (TextView) convertView.findViewById(R.id.tv_clicker_name);
            holder.tvTime = (TextView) convertView.findViewById(R.id.tv_praise_time);
            holder.tvContent = (TextView) convertView.findViewById(R.id.tv_praise_text);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ItemLikedTopic item = getItem(i);
        holder.tvName.setText(item.name);
        // item.time is treated as seconds. Multiplying by the long literal 1000 gives milliseconds
        // in long arithmetic, so 1500 becomes 1500000 without int overflow.
        holder.tvTime.setText(getTime(item.time * 1000l));
        // With no head URL the placeholder is set directly, which also replaces any head image
        // left on a recycled row.
        if (!TextUtils.isEmpty(item.head))
            ImageUtils.loadImage(mContext, item.head, holder.ivHead, R.drawable.default_pic);
        else
            holder.ivHead.setImageResource(R.drawable.default_pic);
        // Both visibilities are set in each branch because a recycled row may still be showing the
        // other mode from an earlier item.
        if (!TextUtils.isEmpty(item.image)) {
            holder.tvContent.setVisibility(View.GONE);
            holder.ivContent.setVisibility(View.VISIBLE);
            ImageUtils.loadImage(mContext, item.image, holder.ivContent, R.drawable.default_pic);
        } else {
            holder.tvContent.setVisibility(View.VISIBLE);
            holder.ivContent.setVisibility(View.GONE);
            holder.tvContent.setText(item.text);
        }

        return convertView;
    }

    public String getTime(long time) {
        // Starts with month, day and time, then replaces that when daysFromToday is 0 or -1. In
        // those cases the today or yesterday label is followed by just the hour and minute.
        String times = TimeUtils.formatDate(time, "MM月dd日 HH:mm");
        if (TimeUtils.daysFromToday(time) == 0) {
            times = "今天 " + TimeUtils.formatDate(time, "HH:mm");
        } else if (TimeUtils.daysFromToday(time) == -1) {
            times = "昨天 " + TimeUtils.formatDate(time, "HH:mm");
        }
        return times;
    }

    public void notifyDataChanged(List<ItemLikedTopic> listData) {
        // Clears and then refills the shared list, so the list given to the constructor changes as
        // well.
        mListData.clear();
        mListData.addAll(listData);
        notifyDataSetChanged();
    }

    public void notifyMoreDataChanged(List<ItemLikedTopic> listData) {
        // Null or empty pages are ignored, and no redraw is triggered for them.
        if(listData!=null && listData.size()>0){
            mListData.addAll(listData);
            notifyDataSetChanged();
        }
    }

    public static class ViewHolder {
        RoundedImageView ivHead;
        RoundedImageView ivContent;
        TextView tvName;
        TextView tvTime;
        TextView tvContent;
    }
}
