/*
 * Backs a list of service orders: each row shows the order's icon, title, address, submit time,
 * submitter and a row of photo thumbnails, plus call, confirm and finish buttons chosen by the
 * order's status. getView fills the thumbnails from cache and records the pending network loads
 * per position in mLoadImages, and loadImages later fetches only the positions in a given range
 * and drops the rest. The listener passed to the constructor is called after every data refresh.
 * Buttons and thumbnails carry their row position in their view tag, which the inner click
 * listeners read to find the order, and a successful confirm removes that order from this list.
 */
package com.drasavia.yunlehui.adapter;

import android.content.Intent;
import android.net.Uri;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.activity.ActivityImageViewer;
import com.drasavia.yunlehui.activity.ActivityServeOrder;
import com.drasavia.yunlehui.activity.ActivityServeOrderFinish;
import com.drasavia.yunlehui.entity.ItemLoadImage;
import com.drasavia.yunlehui.entity.ItemOrdered;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.fragment.FragmentServeOrderList;
import com.drasavia.yunlehui.tools.ImageUtils;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.tools.YLHZhugeStatisticalTools;
import com.drasavia.yunlehui.utils.ScreenUtils;
import com.drasavia.yunlehui.utils.TimeUtils;
import com.drasavia.yunlehui.utils.ToastUtils;
import com.drasavia.yunlehui.view.OrderStatusView;
import com.drasavia.yunlehui.widget.FlowLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class AdapterServeOrderList extends BaseAdapter {
	private ActivityServeOrder mActivity;
	private RequestQueue mQueue;
	private List<ItemOrdered> mItems;
	private View.OnClickListener mOnCallButtonClick, mOnConfirmButtonClick,
			mOnFinishButtonClick, mOnImageClick;
	private ItemLoadImage.OnLoadImagesListener mOnLoadImagesListener;
	/**
	 * Keyed by list position; each entry holds a row's thumbnail views with the URLs still to
	 * fetch from the network, and is replaced each time that row is bound.
	 */
	private SparseArray<List<ItemLoadImage>> mLoadImages;

	public AdapterServeOrderList(ActivityServeOrder activity,
                                 RequestQueue queue,
								 ItemLoadImage.OnLoadImagesListener loadImageListener) {
		mActivity = activity;
		mQueue = queue;
		mOnCallButtonClick = new OnCallButtonClickListener();
		mOnConfirmButtonClick = new OnConfirmButtonClickListener();
		mOnFinishButtonClick = new OnFinishButtonClickListener();
		mOnImageClick = new OnImageClickListener();
		mOnLoadImagesListener = loadImageListener;
		mItems = new ArrayList<ItemOrdered>();
		mLoadImages = new SparseArray<List<ItemLoadImage>>();
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public ItemOrdered getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Uses the order's own id rather than the position as the row id.
		return mItems.get(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		// Child views are inflated and looked up only for a new row; a recycled row keeps its
		// Holder in the view tag.
		if (convertView == null) {
			convertView = View.inflate(mActivity, R.layout.item_serve_order,
                    null);
			holder = new Holder();
			holder.ivOrder = (ImageView) convertView
                    .findViewById(R.id.iv_item_serve_order);
			holder.tvTitle = (TextView) convertView
                    .findViewById(R.id.tv_item_serve_order_item_title);
			holder.layNew = convertView
                    .findViewById(R.id.iv_item_serve_order_new);
			holder.tvAddress = (TextView) convertView
                    .findViewById(R.id.tv_item_serve_order_address);
			holder.tvTime = (TextView) convertView
                    .findViewById(R.id.tv_item_serve_order_time);
			holder.tvUserName = (TextView) convertView
                    .findViewById(R.id.tv_item_serve_order_user);
			holder.layImages = (FlowLayout) convertView
                    .findViewById(R.id.lay_item_serve_order_images);
			holder.btnCall = convertView.findViewById(R.id.tv_item_serve_order_call);
			holder.btnConfirm = convertView.findViewById(R.id.lay_item_serve_order_confirm);
			holder.tvConfirm = (TextView)convertView.findViewById(R.id.tv_item_serve_order_confirm);
			holder.pbConfirm = (ProgressBar)convertView.findViewById(R.id.pb_item_serve_order_confirm);
			holder.btnFinish = convertView
                    .findViewById(R.id.tv_item_serve_order_finish);
			convertView.setTag(holder);
		} else
			holder = (Holder) convertView.getTag();
		ItemOrdered item = getItem(position);
		// The new marker shows only for orders that are both flagged new and still in the
		// committed state.
		holder.layNew
                .setVisibility(item.isNew
                && item.status == ItemOrdered.Status.committed ? View.VISIBLE
                : View.GONE);
		holder.tvTitle.setText(item.name);
		ImageUtils.loadImage(mActivity,
                item.icon,
                holder.ivOrder,
                R.drawable.default_pic);
		holder.tvAddress.setText(item.user.address);
		holder.tvTime.setText(mActivity.getString(
                R.string.txt_serve_order_item_time,
                OrderStatusView.formatStatusTime(item.commitTime)));
		holder.tvUserName.setText(mActivity.getString(
                R.string.txt_serve_order_item_user,
                item.user.realName));
		List<ItemLoadImage> loadImages = new ArrayList<ItemLoadImage>();
		List<String> images = ItemOrdered.calculateImageToItem(item, 4);
		int imageMargin = ScreenUtils.dip2px(mActivity, 10);
		// Four thumbnails share the screen width less 70dp; e.g. a 1080px screen at density 3
		// gives (1080 - 210) / 4 = 217px per side, which is also used as the row height.
		int imageLength = (ScreenUtils.getScreenWidth(mActivity) - ScreenUtils
                .dip2px(mActivity, 70)) / 4;
		// With no images the row is hidden, but its existing thumbnail children stay in place for
		// reuse.
		if (images.size() == 0)
			holder.layImages.setVisibility(View.GONE);
		else {
			holder.layImages.setVisibility(View.VISIBLE);
			holder.layImages.getLayoutParams().height = imageLength;
			for (int i = 0; i < images.size(); i++) {
				// On the last pass, children of a recycled row beyond the current image count are
				// removed; e.g. 2 images in a row that had 4 children removes the last 2.
				if (i == images.size() - 1 && images.size() < holder.layImages.getChildCount())
                    holder.layImages.removeViews(images.size(), holder.layImages.getChildCount() - images.size());
				ImageView iv;
				// Existing child ImageViews are reused by index, and new ones are added only when
				// the row has fewer children than images.
				if (i < holder.layImages.getChildCount())
					iv = (ImageView) holder.layImages.getChildAt(i);
				else {
					iv = new ImageView(mActivity);
					iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
					holder.layImages.addView(iv);
				}
				FlowLayout.LayoutParams lp = (FlowLayout.LayoutParams) iv
                        .getLayoutParams();
				lp.height = imageLength;
				lp.width = imageLength;
				// Only the first three thumbnails get a right margin, so the fourth sits flush at
				// the end.
				if (i < 3)
                    lp.setMargins(0, 0, imageMargin, 0);
				// Shows whatever is already cached right away; the network fetch is recorded below
				// and done later by loadImages(int, int).
				VolleyUtils.loadImageFromCache(ImageUtils.formatImageUrl(images.get(i), 100), iv,
                        R.drawable.default_pic);
				loadImages.add(new ItemLoadImage(ImageUtils.formatImageUrl(images.get(i),
                        100),
                        iv));
				// OnImageClickListener parses this position&index tag to open the viewer at this
				// image.
				iv.setTag(position + "&" + i);
				iv.setOnClickListener(mOnImageClick);
			}
		}
		// SparseArray.append falls back to put when the key is not above the largest key, so
		// rebinding a position replaces its earlier entry, even with an empty list.
		mLoadImages.append(position, loadImages);
		// Committed orders offer the confirm button and confirmed orders offer the finish button.
		if (item.status == ItemOrdered.Status.committed) {
			holder.btnConfirm.setVisibility(View.VISIBLE);
			holder.btnFinish.setVisibility(View.GONE);
		} else if (item.status == ItemOrdered.Status.confirmed) {
			holder.btnConfirm.setVisibility(View.GONE);
			holder.btnFinish.setVisibility(View.VISIBLE);
		}
		// Each button carries its row position so the shared listeners can look up the order.
		holder.btnCall.setTag(position);
		holder.btnConfirm.setTag(position);
		holder.btnFinish.setTag(position);
		holder.btnCall.setOnClickListener(mOnCallButtonClick);
		holder.btnConfirm.setOnClickListener(mOnConfirmButtonClick);
		holder.btnFinish.setOnClickListener(mOnFinishButtonClick);
		return convertView;
	}

    /**
     * Fetches from the network every thumbnail recorded for positions startPosition to endPosition
     * inclusive, then keeps only those entries. For example, with entries for rows 0 to 9,
     * loadImages(3, 6) loads rows 3 to 6 and leaves only keys 3 to 6. Nothing happens while
     * mLoadImages is empty.
     */
    public void loadImages(
            int startPosition,
            int endPosition) {
        if (mLoadImages.size() > 0) {
			SparseArray<List<ItemLoadImage>> loadImages = new SparseArray<List<ItemLoadImage>>();
            for (int i = startPosition; i <= endPosition; i++)
				if (mLoadImages.get(i) != null) {
					loadImages.append(i, mLoadImages.get(i));
					for (int j = 0; j < mLoadImages.get(i).size(); j++) {
						ItemLoadImage item = mLoadImages.get(i).get(j);
						VolleyUtils.loadImage(mQueue,
                                item.url,
                                item.iv,
                                item.defaultRes,
                                true,
                                null);
					}
				}
			// The map is rebuilt from the kept entries, so rows outside the range are not fetched
			// again until getView binds them anew.
			mLoadImages.clear();
			for (int i = 0; i < loadImages.size(); i++) {
				int key = loadImages.keyAt(i);
				List<ItemLoadImage> value = loadImages.get(key);
				mLoadImages.append(key, value);
			}
		}
	}

	/**
	 * Replaces the whole list with items, while notifyDataSetChangedMore appends them to the
	 * current list.
	 */
	public void notifyDataSetChanged(List<ItemOrdered> items) {
		mItems.clear();
		mItems.addAll(items);
		notifyDataSetChanged();
	}

	public void notifyDataSetChangedMore(List<ItemOrdered> items) {
		mItems.addAll(items);
		notifyDataSetChanged();
	}

	/**
	 * Every data change, including those from the confirm callbacks, also calls the listener given
	 * to the constructor after the list has been told to redraw.
	 */
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		mOnLoadImagesListener.onLoadImage();
	}

	/**
	 * Caches a row's child views in its tag so recycled rows skip findViewById.
	 */
	static class Holder {
		ImageView ivOrder;
		TextView tvTitle;
		View layNew;
		TextView tvAddress;
		TextView tvTime;
		TextView tvUserName;
		FlowLayout layImages;
		View btnCall;
		View btnConfirm;
		TextView tvConfirm;
		ProgressBar pbConfirm;
		View btnFinish;
	}

	class OnCallButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			int position = (Integer) v.getTag();
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_DIAL);
			// Opens the dialer with the submitter's phone number filled in; ACTION_DIAL does not
			// place the call itself.
			intent.setData(Uri.parse("tel:"
					+ getItem(position).user.phone));
			mActivity.startActivity(intent);
		}
	}

	class OnConfirmButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			int position = (Integer) v.getTag();
			final ItemOrdered item = getItem(position);
			// Marks the order as being confirmed before the request; both failure paths reset the
			// flag.
			item.isConfirming = true;
			HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
			// The order is identified to the server by its id, sent as formRecordId alongside the
			// base parameters.
			params.put("formRecordId", item.id + "");

			VolleyUtils.post(
					mQueue,
					Constants.URL_ROOT + "/app/user/formrecord/staff-orders",
					params, new VolleyUtils.OnResponseListener() {
						@Override
						public void onSuccess(
								String response) {
							try {
								ItemResponseBase base = ItemResponseBase
										.parserBaseResponse(response);
								// A cn of 0 means success; any other value, like a JSONException,
								// falls through to the failure handling below.
								if (base.cn == 0) {
									ToastUtils
											.show(R.string.toast_serve_order_confirm_success);
                                    YLHZhugeStatisticalTools.setReceiveOrderEvent(mActivity,
                                            item.icon,item.name,
                                            item.staff.realName,
                                            item.staff.staffId,
                                            item.name,
                                            TimeUtils.getStringByFormat(item.commitTime,
                                            "yyyy年MM月dd日 HH:mm"),
                                            item.id,
                                            "提交人:" + item.user.realName);
									mActivity.refreshFragment(1);

									// Removes the confirmed order by id; the break ends the
									// for-each loop right after the removal, since continuing
									// could throw ConcurrentModificationException.
									for (ItemOrdered listItem : mItems) {
										if (item.id == listItem.id) {
											mItems.remove(listItem);
											break;
										}
									}
									AdapterServeOrderList.this
											.notifyDataSetChanged();
									// Returning here skips the failure toast and reset below.
									return;
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							item.isConfirming = false;
							ToastUtils
									.show(R.string.toast_serve_order_confirm_fail);
							AdapterServeOrderList.this
									.notifyDataSetChanged();
						}

						@Override
						public void onError(VolleyError error) {
							item.isConfirming = false;
							ToastUtils
									.show(R.string.toast_serve_order_confirm_fail);
							AdapterServeOrderList.this
									.notifyDataSetChanged();
						}
					});
		}
	}

	class OnFinishButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			int position = (Integer) v.getTag();
			// Opens the finish screen for this order with the list fragment's request code, then
			// records the order's details for statistics.
			ActivityServeOrderFinish.redirectToActivity(mActivity, getItem(position).id, FragmentServeOrderList.REQUEST_CODE_FINISH);

            YLHZhugeStatisticalTools.getInstance().saveConfirmOrderValue(getItem(position).icon,
                    getItem(position).name,
                    getItem(position).staff.realName,
                    getItem(position).staff.staffId,
                    getItem(position).name,
                    TimeUtils.getStringByFormat(getItem(position).commitTime,
                    "yyyy年MM月dd日 HH:mm"),
                    getItem(position).id,
                    TimeUtils.getStringByFormat(getItem(position).confirmTime,
                    "yyyy年MM月dd日 HH:mm"),
                    "提交人:" + getItem(position).user.realName);
		}
	}

	class OnImageClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The tag holds position&index as set in getView.
			String info = (String) v.getTag();
			int position = Integer.parseInt(info.split("&")[0]);
			int index = Integer.parseInt(info.split("&")[1]);
			ActivityImageViewer.redirectToActivity(
                    mActivity, ItemOrdered.calculateImageToItem(getItem(position), 0), index);
		}
	}
}
