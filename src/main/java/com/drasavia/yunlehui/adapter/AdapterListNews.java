/*
 * Feeds a ListView with news rows and product rows that share one row layout, telling them apart
 * by each item's type value and switching which child views show. getView reads the item's type,
 * reuses or builds a Holder of view references, fills the text by type, then sizes the product
 * block by whether the item has a cover image. Callers replace the whole list with
 * notifyDataSetChanged(List) or append a page with notifyDataSetChangedMore. Both copy the
 * elements into the adapter's own list and trigger a redraw.
 */
package com.drasavia.yunlehui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.entity.ItemNewsList;
import com.drasavia.yunlehui.tools.ImageUtils;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("InflateParams")
public class AdapterListNews extends BaseAdapter {

	/**
	 * Must match the number of distinct type values, because the ListView keeps one recycle pool
	 * per view type.
	 */
	private final int TYPE_COUNT = 2;
	private final int TYPE_NEWS = 0;
	private final int TYPE_PRODUCT = 1;
	private Context mContext;
	private List<ItemNewsList> mItems;
	private RequestQueue mQueue;
	private int currentType;

	public AdapterListNews(final Context mContext, final RequestQueue mQueue) {
		super();
		this.mContext = mContext;
		this.mQueue = mQueue;
		mItems = new ArrayList<ItemNewsList>();
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	public ItemNewsList getItem(final int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return TYPE_COUNT;
	}

	@Override
	public int getItemViewType(final int position) {
		// The ListView expects a value from 0 to getViewTypeCount() - 1, so each item's type must
		// be 0 or 1.
		return getItem(position).type;
	}

	@Override
	public View getView(final int position, View convertView,
			final ViewGroup parent) {
		currentType = getItemViewType(position);
		Holder h;
		// A null convertView means no recycled row is available, so the lookups run only once per
		// inflated row and the Holder stored as the tag spares them afterwards.
		if (convertView == null) {
			h = new Holder();
			convertView = View.inflate(mContext, R.layout.item_list_news, null);
			h.layLeft = (LinearLayout) convertView
					.findViewById(R.id.lay_news_item_left);
			h.tvNewsTitle = (TextView) convertView
					.findViewById(R.id.tv_news_item_title);
			h.tvNewsCategory = (TextView) convertView
					.findViewById(R.id.tv_news_item_category);
			h.layProduct = convertView
					.findViewById(R.id.lay_news_item_product);
			h.tvPrice = (TextView) convertView
					.findViewById(R.id.tv_news_item_price);
			h.tvOriginalPrice = (TextView) convertView
					.findViewById(R.id.tv_news_item_original_price);
			h.ivNews = (ImageView) convertView.findViewById(R.id.iv_news_item);

			convertView.setTag(h);
		} else {
			h = (Holder) convertView.getTag();
		}
		ItemNewsList i = getItem(position);
		// A recycled row may still carry the other type's state, so each branch sets the
		// visibility of both the category label and the product block.
		if (currentType == TYPE_NEWS) {
			h.tvNewsTitle.setText(i.title);
			h.tvNewsCategory.setText(i.catgroup);
			h.tvNewsCategory.setVisibility(View.VISIBLE);
			h.layProduct.setVisibility(View.GONE);
		} else if (currentType == TYPE_PRODUCT) {
			h.tvNewsTitle.setText(i.title);
			h.tvPrice.setText("￥" + i.price);
			// An original price of zero or below hides the old price, and INVISIBLE rather than
			// GONE keeps its space in the layout.
			if (i.originalPrice > 0) {
				h.tvOriginalPrice.setVisibility(View.VISIBLE);
				// setFlags replaces the paint's whole flag set, so anti-aliasing is passed again
				// together with the strike-through.
				h.tvOriginalPrice.getPaint().setFlags(
						Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
				h.tvOriginalPrice.setText("￥" + i.originalPrice);
			} else {
				h.tvOriginalPrice.setVisibility(View.INVISIBLE);
			}
			h.tvNewsCategory.setVisibility(View.GONE);
			h.layProduct.setVisibility(View.VISIBLE);
		}
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) h.layProduct
				.getLayoutParams();
		// With no cover the image is hidden and the product block wraps its content with weight 0.
		// With a cover the block gets height 0 and weight 1, so it takes the leftover height in
		// its vertical parent.
		if (TextUtils.isEmpty(i.cover)) {
			h.layLeft.setGravity(Gravity.CENTER_VERTICAL);
			h.ivNews.setVisibility(View.GONE);
			layoutParams.weight = 0;
			layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
		} else {
			h.ivNews.setVisibility(View.VISIBLE);
			ImageUtils.loadImage(mContext, i.cover, h.ivNews,
					R.drawable.default_img);
			h.layLeft.setGravity(Gravity.NO_GRAVITY);
			layoutParams.height = 0;
			layoutParams.weight = 1;
		}
		return convertView;
	}

	static class Holder {
		LinearLayout layLeft;
		TextView tvNewsTitle;
		TextView tvNewsCategory;
		View layProduct;
		TextView tvPrice;
		TextView tvOriginalPrice;
		ImageView ivNews;
	}

	public void notifyDataSetChanged(final List<ItemNewsList> result) {
		// Copies the elements rather than keeping the caller's list, so later changes to that list
		// don't reach the adapter.
		mItems.clear();
		mItems.addAll(result);
		super.notifyDataSetChanged();
	}

	public void notifyDataSetChangedMore(final List<ItemNewsList> result) {
		// Appends without clearing, for loading further pages, and keeps any duplicates.
		mItems.addAll(result);
		super.notifyDataSetChanged();
	}
}
