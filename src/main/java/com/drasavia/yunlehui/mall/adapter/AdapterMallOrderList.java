/*
 * Shows a list of orders, each with its store, status, total, a nested list of goods rows and
 * action buttons whose visibility depends on the order status. The list starts empty and is filled
 * through the notifyDataSetChanged(List) overload, which replaces the contents, or
 * notifyDataSetChangedMore, which appends. Each button carries its row position as a tag, and one
 * listener per button kind, created in the constructor and shared by all rows, looks the order up
 * at click time. Cancel, delete and confirm are passed to the host's callback, while price
 * difference, pay and shipping open their screens directly from here.
 */
package com.drasavia.yunlehui.mall.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.activity.ActivityBrowser;
import com.drasavia.yunlehui.mall.activity.ActivityMallOrderPriceDifference;
import com.drasavia.yunlehui.mall.activity.ActivityMallPay;
import com.drasavia.yunlehui.mall.entity.ItemCart;
import com.drasavia.yunlehui.mall.entity.ItemOrder;
import com.drasavia.yunlehui.mall.entity.ItemPay;
import com.drasavia.yunlehui.tools.ImageUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class AdapterMallOrderList extends BaseAdapter {

    /**
     * Implemented by the host; the adapter only reports which order was chosen and does not change
     * its own list, so a changed list is shown only once the host passes it to
     * notifyDataSetChanged(List).
     */
    public interface OnOrderItemButtonClickListener {
        /**
         * 取消按钮 点击
         *
         * @param item item
         */
        void cancelItem(ItemOrder item);

        /**
         * 删除按钮 点击
         *
         * @param item item
         */
        void deleteItem(ItemOrder item);

        /**
         * 确认收货 点击
         *
         * @param item item
         */
        void finishItem(ItemOrder item);
    }

    private Context mContext;
    private List<ItemOrder> mItems;
    /**
     * One instance of each button listener serves every row, so they keep no row state and take
     * the position from the clicked view's tag.
     */
    private View.OnClickListener mOnCancelButtonClickListener;
    private View.OnClickListener mOnDeleteButtonClickListener;
    private View.OnClickListener mOnPriceDifferenceButtonClickListener;
    private View.OnClickListener mOnPayButtonClickListener;
    private View.OnClickListener mOnShippingButtonClickListener;
    private View.OnClickListener mOnConfirmButtonClickListener;
    /**
     * Receives the cancel, delete and confirm clicks; it is called directly, so it must not be
     * null while those buttons can be pressed.
     */
    private OnOrderItemButtonClickListener mCallBack;

    public AdapterMallOrderList(Context context, OnOrderItemButtonClickListener callBack) {
        mContext = context;
        mCallBack = callBack;
        mOnCancelButtonClickListener = new OnCancelButtonClickListener();
        mOnDeleteButtonClickListener = new OnDeleteButtonClickListener();
        mOnPriceDifferenceButtonClickListener = new OnPriceDifferenceButtonClickListener();
        mOnPayButtonClickListener = new OnPayButtonClickListener();
        mOnShippingButtonClickListener = new OnShippingButtonClickListener();
        mOnConfirmButtonClickListener = new OnConfirmButtonClickListener();

        mItems = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public ItemOrder getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        // Inflation and view lookup happen only for a new row; a recycled row brings its Holder
        // back from the tag.
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.item_mall_order, null);
            holder = new Holder();
            holder.tvStoreName = (TextView) convertView.findViewById(R.id.tv_mall_order_item_store);
            holder.tvStatus = (TextView) convertView.findViewById(R.id.tv_mall_order_item_status);

            holder.layCart = (LinearLayout) convertView.findViewById(R.id.lay_mall_order_item_cart);

            holder.tvPrice = (TextView) convertView.findViewById(R.id.tv_mall_order_item_total_price);
            holder.btnCancel = convertView.findViewById(R.id.tv_mall_order_item_button_cancel);
            holder.btnDelete = convertView.findViewById(R.id.tv_mall_order_item_button_delete);
            holder.btnPriceDifference = convertView.findViewById(R.id.tv_mall_order_item_button_price_difference);
            holder.btnPay = convertView.findViewById(R.id.tv_mall_order_item_button_pay);
            holder.btnShipping = convertView.findViewById(R.id.tv_mall_order_item_button_shipping);
            holder.btnConfirm = convertView.findViewById(R.id.tv_mall_order_item_button_confirm);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        ItemOrder item = getItem(position);
        holder.tvStoreName.setText(item.storeName);
        holder.tvStatus.setText(item.statusName);
        // The total uses "#.##", so 25.50 shows as ￥25.5 and 30.0 as ￥30.
        holder.tvPrice.setText(String.format("￥%s", new DecimalFormat("#.##").format(item.totalAmount)));
        // The goods rows live inside the recycled order row, so they are rebuilt to match this
        // order's items rather than appended.
        refreshCartItem(holder.layCart, item.goodsItems);

        // Show the action buttons that apply to the order status
        switch (item.status) {
            // Each case sets all six buttons because a recycled row may still show the buttons of
            // its previous order. Canceled and finished orders can be deleted, only unpaid orders
            // can be cancelled or paid, price difference shows from pre-shipping onward, and
            // shipping and confirm show only while shipping.
            case ItemOrder.STATUS_CANCELED: {
                holder.btnCancel.setVisibility(View.GONE);
                holder.btnDelete.setVisibility(View.VISIBLE);
                holder.btnPriceDifference.setVisibility(View.GONE);
                holder.btnPay.setVisibility(View.GONE);
                holder.btnShipping.setVisibility(View.GONE);
                holder.btnConfirm.setVisibility(View.GONE);
                break;
            }
            case ItemOrder.STATUS_PAYING: {
                holder.btnCancel.setVisibility(View.VISIBLE);
                holder.btnDelete.setVisibility(View.GONE);
                holder.btnPriceDifference.setVisibility(View.GONE);
                holder.btnPay.setVisibility(View.VISIBLE);
                holder.btnShipping.setVisibility(View.GONE);
                holder.btnConfirm.setVisibility(View.GONE);
                break;
            }
            case ItemOrder.STATUS_PRE_SHIPPING: {
                holder.btnCancel.setVisibility(View.GONE);
                holder.btnDelete.setVisibility(View.GONE);
                holder.btnPriceDifference.setVisibility(View.VISIBLE);
                holder.btnPay.setVisibility(View.GONE);
                holder.btnShipping.setVisibility(View.GONE);
                holder.btnConfirm.setVisibility(View.GONE);
                break;
            }
            case ItemOrder.STATUS_SHIPPING: {
                holder.btnCancel.setVisibility(View.GONE);
                holder.btnDelete.setVisibility(View.GONE);
                holder.btnPriceDifference.setVisibility(View.VISIBLE);
                holder.btnPay.setVisibility(View.GONE);
                holder.btnShipping.setVisibility(View.VISIBLE);
                holder.btnConfirm.setVisibility(View.VISIBLE);
                break;
            }
            case ItemOrder.STATUS_FINISHED: {
                holder.btnCancel.setVisibility(View.GONE);
                holder.btnDelete.setVisibility(View.VISIBLE);
                holder.btnPriceDifference.setVisibility(View.VISIBLE);
                holder.btnPay.setVisibility(View.GONE);
                holder.btnShipping.setVisibility(View.GONE);
                holder.btnConfirm.setVisibility(View.GONE);
                break;
            }
        }

        // Positions are tagged on every bind since a recycled row's buttons may still carry the
        // position of the order they showed before.
        holder.btnCancel.setTag(position);
        holder.btnDelete.setTag(position);
        holder.btnPriceDifference.setTag(position);
        holder.btnPay.setTag(position);
        holder.btnShipping.setTag(position);
        holder.btnConfirm.setTag(position);

        holder.btnCancel.setOnClickListener(mOnCancelButtonClickListener);
        holder.btnDelete.setOnClickListener(mOnDeleteButtonClickListener);
        holder.btnPriceDifference.setTag(position);
        holder.btnPriceDifference.setOnClickListener(mOnPriceDifferenceButtonClickListener);
        holder.btnPay.setOnClickListener(mOnPayButtonClickListener);
        holder.btnShipping.setOnClickListener(mOnShippingButtonClickListener);
        holder.btnConfirm.setOnClickListener(mOnConfirmButtonClickListener);
        return convertView;
    }

    /**
     * 刷新cart item
     *
     * @param layCart    layCart
     * @param goodsItems 商品列表
     */
    private void refreshCartItem(LinearLayout layCart, List<ItemCart> goodsItems) {
        // Trims goods rows left over from the order this row showed before; for example 3 existing
        // children and 1 goods item removes 2 views starting at index 1, and an empty goods list
        // removes every child.
        if (layCart.getChildCount() > goodsItems.size()) {
            layCart.removeViews(goodsItems.size(), layCart.getChildCount() - goodsItems.size());
        }

        // Existing children are reused by index and new ones inflated only past the current child
        // count, so 1 child and 3 goods reuses child 0 and inflates children 1 and 2.
        for (int i = 0; i < goodsItems.size(); i++) {
            ItemCart item = goodsItems.get(i);

            View view;
            if (i >= layCart.getChildCount()) {
                view = View.inflate(mContext, R.layout.item_mall_checkout_cart, null);
                layCart.addView(view);
            } else {
                view = layCart.getChildAt(i);
            }

            // Below, the count shows as "x 2" style text and the line price is goodsPrice times
            // goodsCount printed with %s, without the "#.##" formatting used for the order total.
            ImageUtils.loadImage(mContext, item.goodsImage, (ImageView) view.findViewById(R.id.iv_mall_checkout_cart_item), R.drawable.default_img, true, null);

            ((TextView) view.findViewById(R.id.tv_mall_checkout_cart_item_name)).setText(item.goodsName);
            ((TextView) view.findViewById(R.id.tv_mall_checkout_cart_item_count)).setText(String.format("x %s", item.goodsCount));
            ((TextView) view.findViewById(R.id.tv_mall_checkout_cart_item_attribute)).setText(item.attributeName);
            ((TextView) view.findViewById(R.id.tv_mall_checkout_cart_item_price)).setText(String.format("￥%s", item.goodsPrice * item.goodsCount));
        }
    }

    /**
     * Replaces the whole list, so an empty list clears the view; items must not be null because
     * ArrayList.addAll reads it.
     */
    public void notifyDataSetChanged(List<ItemOrder> items) {
        mItems.clear();
        mItems.addAll(items);
        super.notifyDataSetChanged();
    }

    /**
     * Appends after the current rows, so earlier rows keep their positions and the tags already
     * set on their buttons stay valid.
     */
    public void notifyDataSetChangedMore(List<ItemOrder> items) {
        mItems.addAll(items);
        super.notifyDataSetChanged();
    }

    /**
     * Holds the views found at inflation so rebinding a recycled row needs no further lookups.
     */
    public class Holder {
        TextView tvStoreName;
        TextView tvStatus;
        LinearLayout layCart;
        TextView tvPrice;
        View btnCancel;
        View btnDelete;
        View btnPriceDifference;
        View btnPay;
        View btnShipping;
        View btnConfirm;
    }

    private class OnCancelButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Looks up the order by the tagged position in the current list and hands it to the
            // host.
            mCallBack.cancelItem(getItem((int) v.getTag()));
        }
    }

    private class OnDeleteButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            mCallBack.deleteItem(getItem((int) v.getTag()));
        }
    }

    private class OnPriceDifferenceButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            int position = (int) v.getTag();
            ItemOrder item = getItem(position);
            ActivityMallOrderPriceDifference.redirectToActivity(mContext, item);
        }
    }

    private class OnPayButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            int position = (int) v.getTag();
            ItemOrder item = getItem(position);
            // The payment screen gets a new ItemPay carrying the store, order id, order name and
            // the order total as the amount to pay.
            ItemPay itemPay = new ItemPay();
            itemPay.storeId = item.storeId;
            itemPay.orderId = item.orderId;
            itemPay.orderAmount = item.totalAmount;
            itemPay.orderName = item.orderName;
            ActivityMallPay.redirectToActivity(mContext, itemPay);
        }
    }

    private class OnShippingButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            int position = (int) v.getTag();
            ItemOrder item = getItem(position);
            // Opens the browser screen on the order's shipping URL.
            ActivityBrowser.redirectToActivity(mContext, item.shippingViewUrl, "");
        }
    }

    private class OnConfirmButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            mCallBack.finishItem(getItem((int) v.getTag()));
        }
    }
}
