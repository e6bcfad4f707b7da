/*
 * Shows a list of ordered items, each row with a status view, an icon, a name and call and comment
 * buttons whose visibility follows the order's status. The list starts empty;
 * notifyDataSetChanged(List) replaces its contents and notifyDataSetChangedMore appends to them,
 * and both refresh the view. Two listeners, created once and shared by every row, read the row
 * position from the clicked button's tag. They then look up the item to either dial the staff
 * phone or open the comment screen, so a position tag must be set on each bind.
 */
package com.drasavia.yunlehui.adapter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.activity.ActivityOrderedComment;
import com.drasavia.yunlehui.entity.ItemOrdered;
import com.drasavia.yunlehui.tools.ImageUtils;
import com.drasavia.yunlehui.view.OrderStatusView;

import java.util.ArrayList;
import java.util.List;

public class AdapterOrderedList extends BaseAdapter {
	private Activity mActivity;
	private List<ItemOrdered> mItems;
	private View.OnClickListener mOnCallButtonClick;
	private View.OnClickListener mOnCommentButtonClick;

	public AdapterOrderedList(Activity activity
			) {
		this.mActivity = activity;
		// One listener instance per button kind serves all rows, which works only because each
		// button carries its row position as its tag.
		this.mOnCallButtonClick = new OnCallButtonClickListener();
		this.mOnCommentButtonClick = new OnCommentButtonClickListener();
		this.mItems = new ArrayList<>();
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder h;
		if (convertView == null) {
			convertView = View.inflate(mActivity, R.layout.item_ordered_list,
					null);
			h = new Holder();
			h.ivOrder = (ImageView) convertView
					.findViewById(R.id.iv_item_ordered);
			h.tvOrder = (TextView) convertView
					.findViewById(R.id.tv_item_ordered_title);
			h.layStatus = (OrderStatusView) convertView
					.findViewById(R.id.lay_item_ordered_status);
			h.layButtons = convertView
					.findViewById(R.id.lay_item_ordered_buttons);
			h.layCall = convertView.findViewById(R.id.iv_item_ordered_call);
			h.layComment = convertView
					.findViewById(R.id.iv_item_ordered_comment);

			convertView.setTag(h);
		} else {
			h = (Holder) convertView.getTag();
		}
		ItemOrdered item = getItem(position);
		// Committed orders show no buttons, confirmed orders show only the call button, and
		// finished orders also show the comment button until a comment time is recorded.
		if (item.status == ItemOrdered.Status.committed) {
			h.layStatus.setStatus(OrderStatusView.Status.committed, item.commitTime,
					item.confirmTime, item.finishTime);
			h.layButtons.setVisibility(View.GONE);
		} else if (item.status == ItemOrdered.Status.confirmed) {
			h.layStatus.setStatus(OrderStatusView.Status.confirmed, item.commitTime,
					item.confirmTime, item.finishTime);
			h.layButtons.setVisibility(View.VISIBLE);
			h.layComment.setVisibility(View.GONE);
		} else if (item.status == ItemOrdered.Status.finished) {
			h.layStatus.setStatus(OrderStatusView.Status.finished, item.commitTime,
					item.confirmTime, item.finishTime);
			h.layButtons.setVisibility(View.VISIBLE);
			// A commentTime of 0 is taken to mean not yet commented, so the comment button is
			// offered; any other value hides it.
			if (item.commentTime == 0) {
				h.layComment.setVisibility(View.VISIBLE);
			} else {
				h.layComment.setVisibility(View.GONE);
			}
		}
		ImageUtils.loadImage(mActivity, item.icon, h.ivOrder,
				R.drawable.default_pic);
		h.tvOrder.setText(item.name);
		// Tags are reset on every bind because a recycled row can now stand for a different
		// position.
		h.layCall.setTag(position);
		h.layComment.setTag(position);

		h.layCall.setOnClickListener(mOnCallButtonClick);
		h.layComment.setOnClickListener(mOnCommentButtonClick);
		return convertView;
	}

	class Holder {
		ImageView ivOrder;
		TextView tvOrder;
		OrderStatusView layStatus;
		View layButtons;
		View layCall;
		View layComment;

	}

	public void notifyDataSetChanged(List<ItemOrdered> result) {
		// A null result keeps the current items but still triggers a refresh.
		if (result != null) {
			mItems.clear();
			mItems.addAll(result);
		}
		notifyDataSetChanged();
	}

	public void notifyDataSetChangedMore(List<ItemOrdered> result) {
		if (result != null) {
			// Appends after the existing items, so rows already shown keep their positions.
			mItems.addAll(result);
		}
		notifyDataSetChanged();
	}

	class OnCallButtonClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// The tag holds a boxed Integer set in getView, and the cast unboxes it.
			int position = (int) v.getTag();
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_DIAL);
			// ACTION_DIAL with a tel: URI opens the dialer with the number filled in rather than
			// placing the call directly.
			intent.setData(Uri.parse("tel:" + getItem(position).staff.phone));
			mActivity.startActivity(intent);
		}
	}

	class OnCommentButtonClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			int position = (int) v.getTag();
			// Opens the comment screen for the order id of the tapped row.
			ActivityOrderedComment.redirectToActivity(mActivity,
					getItem(position).id, 3);
		}
	}
}
