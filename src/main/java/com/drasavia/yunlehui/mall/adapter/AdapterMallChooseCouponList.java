/*
 * Shows a list of coupons, each row with the merchant logo, the title and the merchant name, plus
 * a check icon that picks a single coupon. The selection is held in mCheckedCoupon and matched to
 * rows by id. Each tap on an icon changes that selection, passes it to the owning fragment through
 * setCurrentCheckedCoupon and redraws the list. The caller loads rows and the starting selection
 * through notifyDataSetChanged(items, checkedCoupon), which does not notify the fragment. When the
 * adapter is built with isNormalList false, the check icon is hidden on every row, so rows offer
 * nothing to tap.
 */
package com.drasavia.yunlehui.mall.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.entity.ItemCoupon;
import com.drasavia.yunlehui.mall.fragment.FragmentMallChooseCouponList;
import com.drasavia.yunlehui.tools.ImageUtils;

import java.util.ArrayList;
import java.util.List;

public class AdapterMallChooseCouponList extends BaseAdapter implements
        View.OnClickListener {

    private Context mContext;
    /**
     * True shows the check icon on each row; false hides it with GONE.
     */
    private boolean mIsNormalList;
    private List<ItemCoupon> mItems;
    /**
     * Selected coupon, or null for none. It is compared by id, not by reference, so a different
     * object with the same id still shows as checked.
     */
    private ItemCoupon mCheckedCoupon;
    /**
     * Told of every selection change made by tapping a row's icon.
     */
    private FragmentMallChooseCouponList mFragment;

    public AdapterMallChooseCouponList(Context context, boolean isNormalList,
                                       FragmentMallChooseCouponList fragment) {
        mContext = context;
        mIsNormalList = isNormalList;
        // Starts empty, so getCount returns 0 until notifyDataSetChanged(items, checkedCoupon)
        // fills it.
        mItems = new ArrayList<>();
        mFragment = fragment;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public ItemCoupon getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // New rows inflate the layout and look up their views once. Recycled rows reuse the
        // ViewHolder stored in their tag.
        if (convertView == null) {
            convertView = View.inflate(mContext,
                    R.layout.item_mall_choose_coupon, null);
            holder = new ViewHolder();
            holder.ivCoupon = (ImageView) convertView
                    .findViewById(R.id.iv_coupon_list_item);
            holder.tvTitle = (TextView) convertView
                    .findViewById(R.id.tv_coupon_list_item_title);
            holder.tvShop = (TextView) convertView
                    .findViewById(R.id.tv_coupon_list_item_shop);
            holder.ivChecked = (ImageView) convertView
                    .findViewById(R.id.iv_coupon_list_item_check);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ItemCoupon item = getItem(position);

        ImageUtils.loadImage(mContext, item.merchantLogo, holder.ivCoupon,
                R.drawable.default_img);
        holder.tvTitle.setText(item.title);
        holder.tvShop.setText(item.merchantName);

        if (mIsNormalList) {
            holder.ivChecked.setVisibility(View.VISIBLE);
            // For example, with checked id 7 the row with id 7 gets the checked image and every
            // other row gets the unchecked one. With no selection, every row is unchecked.
            if (mCheckedCoupon != null && item.id == mCheckedCoupon.id) {
                holder.ivChecked
                        .setImageResource(R.drawable.ic_mall_cart_item_checked);
            } else {
                holder.ivChecked
                        .setImageResource(R.drawable.ic_mall_cart_item_not_checked);
            }
        } else {
            holder.ivChecked.setVisibility(View.GONE);
        }

        // The position is stored on the icon so onClick can find the row. It is set on every bind
        // because a recycled view may now show a different position.
        holder.ivChecked.setTag(position);
        holder.ivChecked.setOnClickListener(this);

        return convertView;
    }

    @Override
    public void onClick(View v) {
        int position = (Integer) v.getTag();
        ItemCoupon item = getItem(position);
        // Tapping the already checked coupon clears the selection, and tapping any other coupon
        // replaces it, so at most one coupon is ever selected.
        if (mCheckedCoupon != null && mCheckedCoupon.id == item.id) {
            setCheckedCoupon(null);
        } else {
            setCheckedCoupon(item);
        }
    }

    private void setCheckedCoupon(ItemCoupon checkedCoupon) {
        mCheckedCoupon = checkedCoupon;
        // The fragment is told first, then the redraw moves the check mark.
        mFragment.setCurrentCheckedCoupon(mCheckedCoupon);
        notifyDataSetChanged();
    }

    /**
     * The rows are copied into the adapter's own list, so later changes to the caller's list are
     * not seen. The selection is set directly, without telling the fragment.
     */
    public void notifyDataSetChanged(List<ItemCoupon> items,
                                     ItemCoupon checkedCoupon) {
        mItems.clear();
        mItems.addAll(items);
        mCheckedCoupon = checkedCoupon;
        notifyDataSetChanged();
    }

    private class ViewHolder {
        ImageView ivCoupon;
        TextView tvTitle, tvShop;
        ImageView ivChecked;
    }

}
