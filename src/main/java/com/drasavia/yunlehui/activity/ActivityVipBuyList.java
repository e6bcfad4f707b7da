/*
 * Lists the VIP packages from the buyChoose endpoint as selectable cards, with the rights of the
 * selected package shown as image tiles below them. Each onResume posts MSG_GET_DATA to mHandler,
 * which starts the request. The callback stores mVipItems and mManualUrl, then posts success or
 * failure back to the handler, which rebuilds the UI or shows a toast. mCheckedPosition holds the
 * selection: card clicks change it and rebuild both grids, the rights tiles read the package at
 * that position, and the buy button forwards that package's vipId to ActivityVipBuy.
 */
package com.drasavia.yunlehui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.entity.ItemVipBuy;
import com.drasavia.yunlehui.entity.ItemVipRight;
import com.drasavia.yunlehui.tools.DialogUtils;
import com.drasavia.yunlehui.tools.ImageUtils;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.tools.parser.JsonParserBase;
import com.drasavia.yunlehui.utils.ScreenUtils;
import com.drasavia.yunlehui.utils.ToastUtils;
import com.drasavia.yunlehui.widget.FlowLayout;

import java.text.DecimalFormat;
import java.util.List;

import org.json.JSONException;

public class ActivityVipBuyList extends BaseActivity implements View.OnClickListener {
	private Activity mActivity;
	private RequestQueue mQueue;

	private String mManualUrl;// 手册地址
	private List<ItemVipBuy> mVipItems;// 服务套餐列表
	/**
	 * Index into mVipItems. It starts at 0, so the first package is selected on the first load,
	 * and it is kept across the reloads triggered in onResume.
	 */
	private int mCheckedPosition;// 当前选中的套餐位置

	private View layBack;
	private View layManual;
	private FlowLayout flVipItems;
	private FlowLayout flRights;
	private TextView btnBuy;
	private Dialog dialogWait;

	private View.OnClickListener mOnVipItemClickListener;
	private View.OnClickListener mOnRightsClickListener;

	/**
	 * Message codes handled by mHandler. The handler is built with the default constructor on the
	 * thread creating the activity, so it dispatches on the main thread.
	 */
	private final int MSG_GET_DATA = 1000;
	private final int MSG_GET_DATA_SUCCESS = 1001;
	private final int MSG_GET_DATA_FAIL = 1002;

	@SuppressLint("handlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_GET_DATA:
				getDataFromService();
				break;
			case MSG_GET_DATA_SUCCESS:
				refreshUI();
				break;
			case MSG_GET_DATA_FAIL:
				ToastUtils.show(R.string.toast_network_error);
				break;
			default:
				break;
			}
		}
	};

	public static void redirectToActivity(Context context) {
		Intent intent = new Intent(context, ActivityVipBuyList.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_vip_list);

		initVariable();

		initView();

		initListener();

		bindData();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Fetches on every return to the screen, not only the first, so packages reload after
		// coming back from another activity.
		mHandler.sendEmptyMessage(MSG_GET_DATA);
	}

	@Override
	protected void onDestroy() {
		if (mQueue != null) {
			mQueue.stop();
		}
		super.onDestroy();
	}

	private void initVariable() {
		mActivity = this;
		mQueue = Volley.newRequestQueue(mActivity);
		mOnVipItemClickListener = new OnVipItemClickListener();
		mOnRightsClickListener = new OnRightsClickListener();
	}

	private void initView() {
		layBack = findViewById(R.id.lay_title_back);
		layManual = findViewById(R.id.lay_title_right);
		flVipItems = (FlowLayout) findViewById(R.id.fl_vip_list);
		flRights = (FlowLayout) findViewById(R.id.fl_vip_list_right);
		btnBuy = (TextView) findViewById(R.id.tv_vip_list_buy);
		dialogWait = DialogUtils.createProgressDialog(mActivity, null);
	}

	private void initListener() {
		layBack.setOnClickListener(this);
		layManual.setOnClickListener(this);
		btnBuy.setOnClickListener(this);
	}

	private void bindData() {
	}

	private void refreshUI() {
		// All cards are removed and rebuilt on each call, so a change of selection simply redraws
		// the whole list.
		flVipItems.removeAllViews();

		// Two cards per row. For example, on a 1080px-wide screen where 20dp is 60px, each card is
		// (1080 - 60) / 2 = 510px wide.
		int itemSize = (ScreenUtils.getScreenWidth(mActivity) - ScreenUtils.dip2px(mActivity, 20)) / 2;
		for (int i = 0; i < mVipItems.size(); i++) {
			final ItemVipBuy item = mVipItems.get(i);
			final View vipItem = LayoutInflater.from(mActivity).inflate(R.layout.item_vip_list, null);
			flVipItems.addView(vipItem, itemSize, LayoutParams.WRAP_CONTENT);
			View layItem = vipItem.findViewById(R.id.lay_vip_list_item_item);
			TextView tvName = (TextView) vipItem.findViewById(R.id.tv_vip_list_item_name);
			TextView tvPrice = (TextView) vipItem.findViewById(R.id.tv_vip_list_item_price);

			tvName.setText(item.name);
			tvPrice.setText("￥" + new DecimalFormat("#.##").format(item.price));

			// The selected card is disabled, so tapping it again fires no click, while the other
			// cards stay clickable.
			vipItem.setEnabled(i != mCheckedPosition);
			layItem.setBackgroundResource(i == mCheckedPosition ? R.drawable.shape_vip_list_item_bg_checked
					: R.drawable.shape_vip_list_item_bg_normal);
			tvName.setTextColor(Color.parseColor(i == mCheckedPosition ? "#ffffff" : "#ffb400"));
			tvPrice.setTextColor(Color.parseColor(i == mCheckedPosition ? "#ffffff" : "#ffb400"));

			// OnVipItemClickListener reads this position back as the new selection.
			vipItem.setTag(i);
			vipItem.setOnClickListener(mOnVipItemClickListener);

			// Only the selected package fills the rights area, so that area is cleared and rebuilt
			// once per refresh.
			if (i == mCheckedPosition) {
				flRights.removeAllViews();
				final int itemMargin = ScreenUtils.dip2px(mActivity, 15);
				// Three square tiles per row, with four margins in total. For example, a 1080px
				// width with 15dp as 45px gives (1080 - 4 * 45) / 3 = 300px.
				int rightItemSize = (ScreenUtils.getScreenWidth(mActivity) - itemMargin * 4) / 3;
				for (int j = 0; j < item.rights.size(); j++) {
					ImageView ivRights = new ImageView(mActivity);
					flRights.addView(ivRights, rightItemSize, rightItemSize);
					FlowLayout.LayoutParams layParams = (FlowLayout.LayoutParams) ivRights.getLayoutParams();
					layParams.leftMargin = itemMargin;
					// Uses a keyed tag, kept apart from the plain tag. OnRightsClickListener reads
					// it back with the same key.
					ivRights.setTag(R.id.id_view_position_tag, j);
					ivRights.setOnClickListener(mOnRightsClickListener);
					ImageUtils.loadImage(mActivity, item.rights.get(j).image, ivRights, 0);
				}
			}

		}
	}

	private void getDataFromService() {
		dialogWait.show();
		VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/user/vip/buyChoose", null, new VolleyUtils.OnResponseListener() {
			@Override
			public void onSuccess(String response) {
				// Dismissed before parsing, so the dialog closes on every outcome of a response.
				dialogWait.dismiss();
				try {
					ItemResponseBase baseResponse = ItemResponseBase.parserBaseResponse(response);
					// Only code 0 with a parseable body reaches the return. A non-zero code or a
					// JSONException falls through to MSG_GET_DATA_FAIL below.
					if (baseResponse.cn == 0) {
						mVipItems = ItemVipBuy.parserList(baseResponse.data);
						mManualUrl = JsonParserBase.getString(baseResponse.data, "userManual");
						mHandler.sendEmptyMessage(MSG_GET_DATA_SUCCESS);
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				mHandler.sendEmptyMessage(MSG_GET_DATA_FAIL);
			}

			@Override
			public void onError(VolleyError error) {
				dialogWait.dismiss();
				mHandler.sendEmptyMessage(MSG_GET_DATA_FAIL);
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v == layBack) {
			finish();
		} else if (v == layManual) {
			if (!TextUtils.isEmpty(mManualUrl)) {
				ActivityBrowser.redirectToActivity(mActivity, mManualUrl, null);
			}
		} else if (v == btnBuy) {
			// The buy button does nothing until at least one package has loaded.
			if (mVipItems == null || mVipItems.size() == 0) {
				return;
			}
			// Forwards only the id of the selected package; the next screen fetches the details
			// itself.
			ActivityVipBuy.redirectToActivity(mActivity, mVipItems.get(mCheckedPosition).vipId);
			finish();
		}
	}

	/**
	 * Takes the position tag set in refreshUI as the new selection, then rebuilds both grids
	 * around it.
	 */
	class OnVipItemClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			mCheckedPosition = (int) v.getTag();
			refreshUI();
		}
	}

	/**
	 * Finds the tapped right by its tile position within the selected package. Tiles whose url is
	 * empty do nothing.
	 */
	class OnRightsClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			int position = (int) v.getTag(R.id.id_view_position_tag);
			ItemVipRight rightItem = mVipItems.get(mCheckedPosition).rights.get(position);
			if (!TextUtils.isEmpty(rightItem.url)) {
				ActivityBrowser.redirectToActivity(mActivity, rightItem.url, null);
			}
		}
	}

}
