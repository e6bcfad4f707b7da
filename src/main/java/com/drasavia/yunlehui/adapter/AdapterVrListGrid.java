/*
 * Fills a grid with VR list items. Each cell shows an image with a height derived from the screen
 * width at a 16:9 ratio, plus a title, a subtitle and a hit count that is hidden when empty or
 * zero. Callers replace the whole list through notifyDataSetChanged(List).
 */
package com.drasavia.yunlehui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.entity.ItemVRList;
import com.drasavia.yunlehui.tools.ImageUtils;
import com.drasavia.yunlehui.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

public class AdapterVrListGrid extends BaseAdapter {
	private Context mContext;
    private List<ItemVRList> mItems;


	public AdapterVrListGrid(
            Context context) {
		mContext = context;
		mItems = new ArrayList<ItemVRList>();
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public ItemVRList getItem(int position) {
		// Out-of-range positions return null instead of throwing.
		return position < mItems.size() ? mItems.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// The position itself serves as the id, so ids do not follow items when the list is
		// replaced.
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(
			int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_grid_vr_list, null);
			holder = new Holder();
			holder.layImage = convertView
					.findViewById(R.id.lay_item_vr_list_image);
			holder.ivImage = (ImageView) convertView
					.findViewById(R.id.iv_item_vr_list_image);
			holder.layHit = convertView
					.findViewById(R.id.lay_item_vr_list_hit);
			holder.tvHit = (TextView) convertView
					.findViewById(R.id.tv_item_vr_list_hit);
			holder.tvTitle = (TextView) convertView
					.findViewById(R.id.tv_item_vr_list_title);
			holder.tvDes = (TextView) convertView
					.findViewById(R.id.tv_item_vr_list_des);
			convertView.setTag(holder);
		} else
			holder = (Holder) convertView.getTag();
        ItemVRList item = getItem(position);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.layImage
                .getLayoutParams();
		// Sets a 16:9 height for an image half as wide as the screen less 2dp; e.g. a 1080px
		// screen at density 3 gives (1080 - 6) * 9 / 2 / 16 = 302px after integer division.
		lp.height = (ScreenUtils.getScreenWidth(mContext) - ScreenUtils.dip2px(
                mContext, 2)) * 9 / 2 / 16;
		holder.layImage.setLayoutParams(lp);
        // An image is loaded only when a URL is present; otherwise the default is set directly, so
        // a recycled cell does not keep its old picture.
        if (!TextUtils.isEmpty(item.image))
            ImageUtils.loadImage(
                    mContext,
                    item.image,
                    holder.ivImage,
                    R.drawable.default_img,
                    true,
                    null);
        else
            holder.ivImage.setImageResource(R.drawable.default_img);
		holder.tvTitle.setText(item.title);
		holder.tvDes.setText(item.subTitle);
		// The hit badge is hidden both for a missing count and for the string "0".
		if (TextUtils.isEmpty(item.hitCount)
                || item.hitCount.equals("0"))
			holder.layHit.setVisibility(View.GONE);
		else {
			holder.layHit.setVisibility(View.VISIBLE);
			holder.tvHit.setText(item.hitCount);
		}
		return convertView;
	}

	static class Holder {
		View layImage;
		ImageView ivImage;
		View layHit;
		TextView tvHit;
		TextView tvTitle;
		TextView tvDes;
	}

    /**
     * Replaces the whole list and redraws the grid.
     */
    public void notifyDataSetChanged(List<ItemVRList> items) {
		mItems.clear();
		mItems.addAll(items);
        super.notifyDataSetChanged();
	}
}
