/*
 * Binds refund records to list rows, inflating one item layout per record and recycling row views
 * through a Holder kept in each view's tag. Callers fill the list with notifyDataSetChanged(List),
 * which replaces the whole backing list and redraws it. getView fills in the status, amount,
 * times, reason, up to five image slots and a shipping area whose controls store the row position
 * as their tag. Two listener instances, created once in the constructor and shared by all rows,
 * read that tag back to find the record, then open the add-shipping screen or a browser on the
 * record's shipping URL.
 */
package com.drasavia.yunlehui.mall.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.activity.ActivityBrowser;
import com.drasavia.yunlehui.mall.activity.ActivityMallOrderRefundShippingAdd;
import com.drasavia.yunlehui.mall.entity.ItemOrderRefund;
import com.drasavia.yunlehui.tools.ImageUtils;
import com.drasavia.yunlehui.utils.ScreenUtils;
import com.drasavia.yunlehui.utils.TimeUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class AdapterMallOrderRefundList extends BaseAdapter {
    private Context mContext;
    private List<ItemOrderRefund> mItems;
    /**
     * Shared by every row; the clicked view must carry its row position as an Integer tag, which
     * getView sets just before attaching the listener.
     */
    private View.OnClickListener mOnItemAddShippingClickListener;
    private View.OnClickListener mOnItemShippingClickListener;

    public AdapterMallOrderRefundList(Context context) {
        this.mContext = context;
        mOnItemAddShippingClickListener = new OnItemAddShippingInfoClickListener();
        mOnItemShippingClickListener = new OnItemShippingInfoClickListener();
        // Starts empty, so getCount returns 0 until data is supplied.
        mItems = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public ItemOrderRefund getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they do not stay the same for a record after the data is
        // replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder = null;
        // A new row is inflated only when no view is recycled; otherwise the Holder stored in the
        // tag gives the same child views without looking them up again.
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.item_mall_order_refund, null);
            holder = new Holder();
            holder.tvStatus = (TextView) convertView.findViewById(R.id.tv_mall_order_refund_item_status);
            holder.tvAmount = (TextView) convertView.findViewById(R.id.tv_mall_order_refund_item_amount);
            holder.tvCommitTime = (TextView) convertView.findViewById(R.id.tv_mall_order_refund_item_commit_time);
            holder.tvReason = (TextView) convertView.findViewById(R.id.tv_mall_order_refund_item_reason);
            holder.layImages = convertView.findViewById(R.id.lay_mall_order_refund_item_images);
            // The layout provides exactly five image slots, so at most the first five images of a
            // record are shown.
            holder.ivs = new ImageView[5];
            holder.ivs[0] = (ImageView) convertView.findViewById(R.id.iv_mall_order_refund_item_image0);
            holder.ivs[1] = (ImageView) convertView.findViewById(R.id.iv_mall_order_refund_item_image1);
            holder.ivs[2] = (ImageView) convertView.findViewById(R.id.iv_mall_order_refund_item_image2);
            holder.ivs[3] = (ImageView) convertView.findViewById(R.id.iv_mall_order_refund_item_image3);
            holder.ivs[4] = (ImageView) convertView.findViewById(R.id.iv_mall_order_refund_item_image4);
            holder.tvStoreConfirmTime = (TextView) convertView.findViewById(R.id.tv_mall_order_refund_item_store_confirm_time);
            holder.tvStoreConfirmStatus = (TextView) convertView.findViewById(R.id.tv_mall_order_refund_item_store_confirm_status);
            holder.tvPlatformConfirmTime = (TextView) convertView.findViewById(R.id.tv_mall_order_refund_item_platform_confirm_time);
            holder.tvPlatformConfirmStatus = (TextView) convertView.findViewById(R.id.tv_mall_order_refund_item_platform_confirm_status);
            holder.layShipping = convertView.findViewById(R.id.lay_mall_order_refund_item_shipping);
            holder.layShippingAdd = convertView.findViewById(R.id.tv_mall_order_refund_item_shipping_add);
            holder.layShippingInfo = convertView.findViewById(R.id.lay_mall_order_refund_item_shipping_info);
            holder.tvShippingInfo = (TextView) convertView.findViewById(R.id.tv_mall_order_refund_item_shipping_info);
            holder.tvShippingDetail = convertView.findViewById(R.id.tv_mall_order_refund_item_shipping_detail);

            // Sizes each slot once per inflated row as the screen width minus 85dp, split five
            // ways. On a 1080px screen where 85dp converts to 255px, each height is (1080 - 255) /
            // 5 = 165px. Only the height in the existing params object is changed.
            for (ImageView iv : holder.ivs) {
                ViewGroup.LayoutParams llp = iv.getLayoutParams();
                llp.height = (ScreenUtils.getScreenWidth(mContext)
                        - ScreenUtils.dip2px(mContext, 85.0F)) / 5;
            }

            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        // Every branch below sets both states of each view, because a recycled row still shows the
        // previous record's visibility, text and images.
        ItemOrderRefund item = getItem(position);
        holder.tvStatus.setText(item.statusName);
        // The pattern keeps at most two decimals and drops trailing zeros: 12.0 shows as ￥12, 12.5
        // as ￥12.5 and 3.456 as ￥3.46.
        holder.tvAmount.setText(String.format("￥%s", new DecimalFormat("#.##").format(item.amount)));
        holder.tvCommitTime.setText(TimeUtils.formatDate(item.insertTime, "yyyy-MM-dd HH-mm"));
        // An empty or null reason shows a fixed placeholder text instead.
        if (!TextUtils.isEmpty(item.reason)) {
            holder.tvReason.setText(item.reason);
        } else {
            holder.tvReason.setText("未填写");
        }
        // With no images the whole image row is hidden. Otherwise each slot past the image count
        // becomes INVISIBLE rather than GONE, so it keeps its space, and its drawable is cleared
        // so a recycled slot drops the old picture. Three images fill slots 0 to 2 and blank slots
        // 3 and 4.
        if (item.images.size() == 0) {
            holder.layImages.setVisibility(View.GONE);
        } else {
            holder.layImages.setVisibility(View.VISIBLE);
            for (int i = 0; i < holder.ivs.length; i++) {
                if (i < item.images.size()) {
                    holder.ivs[i].setVisibility(View.VISIBLE);
                    ImageUtils.loadImage(mContext, item.images.get(i), holder.ivs[i],
                            R.drawable.default_img, true, null);
                } else {
                    holder.ivs[i].setVisibility(View.INVISIBLE);
                    holder.ivs[i].setImageDrawable(null);
                }
            }
        }
        // A time of 0 is shown as a dash instead of a date; the platform time below follows the
        // same rule.
        if (item.merchantStatusTime == 0) {
            holder.tvStoreConfirmTime.setText("-");
        } else {
            holder.tvStoreConfirmTime.setText(TimeUtils.formatDate(item.merchantStatusTime, "yyyy-MM-dd HH-mm"));
        }
        holder.tvStoreConfirmStatus.setText(item.merchantStatusName);
        if (item.platformStatusTime == 0) {
            holder.tvPlatformConfirmTime.setText("-");
        } else {
            holder.tvPlatformConfirmTime.setText(TimeUtils.formatDate(item.platformStatusTime, "yyyy-MM-dd HH-mm"));
        }
        holder.tvPlatformConfirmStatus.setText(item.platformStatusName);
        if (!item.isShowShipping) {
            holder.layShipping.setVisibility(View.GONE);
        } else {
            holder.layShipping.setVisibility(View.VISIBLE);

            // An empty company name shows the add control and hides the info line; a filled one
            // shows company name and number instead.
            if (TextUtils.isEmpty(item.shippingComName)) {
                holder.layShippingAdd.setVisibility(View.VISIBLE);
                holder.layShippingInfo.setVisibility(View.GONE);
                // The position tag is set again on each bind because the view may be recycled for
                // another row.
                holder.layShippingAdd.setTag(position);
                holder.layShippingAdd.setOnClickListener(mOnItemAddShippingClickListener);
            } else {
                holder.layShippingAdd.setVisibility(View.GONE);
                holder.layShippingInfo.setVisibility(View.VISIBLE);
                holder.tvShippingInfo.setText(item.shippingComName + " " + item.shippingNum);
                holder.tvShippingDetail.setTag(position);
                holder.tvShippingDetail.setOnClickListener(mOnItemShippingClickListener);
            }

        }
        return convertView;
    }

    /**
     * Child views of one row, found once when it is inflated and kept in the row's tag.
     */
    public class Holder {
        TextView tvStatus;
        TextView tvAmount;
        TextView tvCommitTime;
        TextView tvReason;
        View layImages;
        ImageView[] ivs;
        TextView tvStoreConfirmTime;
        TextView tvStoreConfirmStatus;
        TextView tvPlatformConfirmTime;
        TextView tvPlatformConfirmStatus;
        View layShipping;
        View layShippingAdd;
        View layShippingInfo;
        TextView tvShippingInfo;
        View tvShippingDetail;
    }

    /**
     * Copies the given items into the existing list rather than keeping the caller's list, then
     * redraws; a null argument makes addAll throw.
     */
    public void notifyDataSetChanged(List<ItemOrderRefund> items) {
        mItems.clear();
        mItems.addAll(items);
        super.notifyDataSetChanged();
    }

    private class OnItemAddShippingInfoClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The cast unboxes the Integer set by getView, and the item is looked up at click
            // time, so the current data is used.
            int position = (int) v.getTag();
            ActivityMallOrderRefundShippingAdd.redirectToActivity(mContext,
                    getItem(position).orderId);
        }
    }

    private class OnItemShippingInfoClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            int position = (int) v.getTag();
            // Passes the record's shippingViewUrl, with null as the last argument, to
            // ActivityBrowser.redirectToActivity.
            ActivityBrowser.redirectToActivity(mContext, getItem(position).shippingViewUrl, null);
        }
    }
}
