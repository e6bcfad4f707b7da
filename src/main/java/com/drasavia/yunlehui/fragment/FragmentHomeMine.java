/*
 * Shows the home screen's "mine" page: the stored user's avatar, name, VIP flag and a day or night
 * background. It also has a list of service menu rows built from the user's mineMenu JSON, and
 * entries that open profile, card, wallet, order and settings screens. onResume calls bindData
 * each time, which re-reads the user from SPUtils and rebuilds the menu rows. Menu rows carry
 * their index as a tag; OnMenuItemClickListener re-parses the same JSON to find the tapped item.
 * The unread-message badge is set from the activity's count when the view is built and can be
 * updated later through updateUnreadLabel.
 */
package com.drasavia.yunlehui.fragment;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.YLHServeManager;
import com.drasavia.yunlehui.activity.ActivityBrowser;
import com.drasavia.yunlehui.activity.ActivityCardActivate;
import com.drasavia.yunlehui.activity.ActivityCardList;
import com.drasavia.yunlehui.activity.ActivityCoinRecord;
import com.drasavia.yunlehui.activity.ActivityCouponList;
import com.drasavia.yunlehui.activity.ActivityDiaryList;
import com.drasavia.yunlehui.activity.ActivityHome;
import com.drasavia.yunlehui.activity.ActivityProfile;
import com.drasavia.yunlehui.activity.ActivityServeOrder;
import com.drasavia.yunlehui.activity.ActivitySetting;
import com.drasavia.yunlehui.chat.ui.ActivityChatHistory;
import com.drasavia.yunlehui.entity.ItemServe;
import com.drasavia.yunlehui.entity.ItemUser;
import com.drasavia.yunlehui.mall.activity.ActivityMallAddressList;
import com.drasavia.yunlehui.mall.activity.ActivityMallOrderList;
import com.drasavia.yunlehui.mall.activity.ActivityMallPrepaidCard;
import com.drasavia.yunlehui.tools.ImageUtils;
import com.drasavia.yunlehui.tools.SPUtils;
import com.drasavia.yunlehui.utils.ScreenUtils;
import com.drasavia.yunlehui.widget.roundedimageview.RoundedImageView;

import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class FragmentHomeMine extends Fragment implements View.OnClickListener {

	private ActivityHome mActivity;
	private RequestQueue mQueue;
	private View mView;
	private View layBackground;
	private LinearLayout layEdit;
	private RoundedImageView ivAvatar;
	private TextView tvName;
	private ImageView ivVipFlag;
	private ImageView ivCard;
	private View layWallet;
	private View layCoin;
	private View layCoupon;
	private View layMessage;
	private TextView tvUnreadCount;
	private View layOrder;
	private View layAddress;
	private LinearLayout layServe;
	private View laySend;
	private View layStatistics;
	private View laySetting;
	private ItemUser mUser;
	/**
	 * One shared listener for all dynamic menu rows; the row is identified by its tag, not by view
	 * identity.
	 */
	private View.OnClickListener mOnMenuItemClick;

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_home_mine, null);
		initVariable();
		initView();
		initListener();
		return mView;
	}

	@Override
	public void onResume() {
		bindData();
		super.onResume();
	}

	private void initVariable() {
		mActivity = (ActivityHome) getActivity();
		mQueue = mActivity.getQueue();
		mOnMenuItemClick = new OnMenuItemClickListener();
	}

	private void initView() {
		layBackground = mView.findViewById(R.id.lay_mine_bg);
		layEdit = (LinearLayout) mView.findViewById(R.id.lay_mine_edit);
		ivAvatar = (RoundedImageView) mView.findViewById(R.id.iv_mine_avatar);
		tvName = (TextView) mView.findViewById(R.id.tv_mine_name);
		// A light shadow, 3.5 px down and about 26% opaque black, to keep the name readable over
		// the background image.
		tvName.setShadowLayer(1.0f, 0.0f, 3.5f, Color.argb(66, 0, 0, 0));
		ivVipFlag = (ImageView) mView.findViewById(R.id.iv_mine_vip_flag);
		ivCard = (ImageView) mView.findViewById(R.id.iv_mine_card);
		// The card image height is 4/15 of the screen width, e.g. 288 px on a 1080 px screen.
		ivCard.getLayoutParams().height = ScreenUtils.getScreenWidth(mActivity) * 4 / 15;
		layWallet = mView.findViewById(R.id.lay_mine_wallet);
		layCoin = mView.findViewById(R.id.lay_mine_coin);
		layCoupon = mView.findViewById(R.id.lay_mine_coupon);
		layMessage = mView.findViewById(R.id.lay_mine_message);
		tvUnreadCount = (TextView) mView.findViewById(R.id.tv_mine_message_unread);
		layOrder = mView.findViewById(R.id.lay_mine_order);
		layAddress = mView.findViewById(R.id.lay_mine_address);
		layServe = (LinearLayout) mView.findViewById(R.id.lay_mine_serve);
		laySend = mView.findViewById(R.id.lay_mine_send);
		layStatistics = mView.findViewById(R.id.lay_mine_statistics);
		laySetting = mView.findViewById(R.id.lay_mine_setting);
		// The badge starts with the activity's current unread count so it is correct before any
		// later update.
		updateUnreadLabel(mActivity.getUnreadCount());
	}

	private void initListener() {
		layEdit.setOnClickListener(this);
		ivAvatar.setOnClickListener(this);
		ivVipFlag.setOnClickListener(this);
		ivCard.setOnClickListener(this);
		layWallet.setOnClickListener(this);
		layCoin.setOnClickListener(this);
		layCoupon.setOnClickListener(this);
		layMessage.setOnClickListener(this);
		layOrder.setOnClickListener(this);
		layAddress.setOnClickListener(this);
		laySend.setOnClickListener(this);
		laySetting.setOnClickListener(this);
		layStatistics.setOnClickListener(this);
	}

	public void bindData() {
		updateInfo();
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		// Hours 6 through 18 inclusive count as day, so 18:59 shows the day image while 19:00 and
		// 05:59 show the night one.
		if (hour <= 18 && hour >= 6) {
			layBackground.setBackgroundResource(R.drawable.ic_mine_bg_day);
		} else {
			layBackground.setBackgroundResource(R.drawable.ic_mine_bg_night);
		}
	}

	public void refreshFragment() {
		updateInfo();
	}

	private void updateInfo() {
		// The user is re-read on every call, so changes saved elsewhere appear on resume or after
		// refreshFragment.
		mUser = SPUtils.getInstance().getCurrentUser();
		ImageUtils.loadImage(mActivity, mUser.avatar, ivAvatar, R.drawable.default_avatar);
		tvName.setText(mUser.name);
		if (mUser.hasCard) {
			ivVipFlag.setImageResource(R.drawable.ic_mine_vip_enable);
		} else {
			ivVipFlag.setImageResource(R.drawable.ic_mine_vip_disable);
		}
		// The statistics entry is shown for any non-zero isBoss value and hidden only for 0.
		if (mUser.isBoss == 0) {
			layStatistics.setVisibility(View.GONE);
		} else {
			layStatistics.setVisibility(View.VISIBLE);
		}
		// A malformed mineMenu string is logged, and the menu section keeps the rows and
		// visibility it had before.
		try {
			addMenus();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void addMenus() throws JSONException {
		List<ItemServe> menus = ItemServe.parserMineMenuList(new JSONArray(mUser.mineMenu));
		if (menus.size() == 0) {
			layServe.setVisibility(View.GONE);
		} else {
			layServe.setVisibility(View.VISIBLE);
			// Old rows are cleared first, so the repeated calls from onResume do not stack
			// duplicate menus.
			layServe.removeAllViews();
			for (int i = 0; i < menus.size(); i++) {
				ItemServe menu = menus.get(i);
				View menuView = View.inflate(mActivity, R.layout.item_mine_menu, null);
				TextView tvTitle = (TextView) menuView.findViewById(R.id.tv_mine_menu);
				ImageView ivMenu = (ImageView) menuView.findViewById(R.id.iv_mine_menu);
				View divide = menuView.findViewById(R.id.lay_mine_menu_divide);
				tvTitle.setText(menu.name);
				ImageUtils.loadImage(mActivity, menu.icon, ivMenu, R.drawable.default_pic);
				// Only the first row hides its divider, so dividers appear between rows and not
				// above the first.
				if (i == 0) {
					divide.setVisibility(View.GONE);
				} else {
					divide.setVisibility(View.VISIBLE);
				}
				// The index is meaningful only while mUser.mineMenu is the same string the rows
				// were built from; updateInfo reassigns mUser and rebuilds the rows together,
				// keeping them in step.
				menuView.setTag(i);
				menuView.setOnClickListener(mOnMenuItemClick);
				layServe.addView(menuView);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Targets are matched by view identity against the fields set in initView.
		if (v == layEdit || v == ivAvatar) {
			ActivityProfile.redirectToActivity(mActivity);
		} else if (v == ivCard || v == ivVipFlag) {
			// Users with a card go to their card list; others go to card activation.
			if (mUser.hasCard) {
				ActivityCardList.redirectToActivity(mActivity);
			} else {
				ActivityCardActivate.redirectToActivity(mActivity);
			}
		} else if (v == layWallet) {
			ActivityMallPrepaidCard.redirectToActivity(mActivity);
		} else if (v == layCoin) {
			ActivityCoinRecord.redirectToActivity(mActivity);
		} else if (v == layCoupon) {
			ActivityCouponList.redirectToActivity(mActivity);
		} else if (v == layMessage) {
			ActivityChatHistory.redirectToActivity(mActivity);
		} else if (v == layOrder) {
			ActivityMallOrderList.redirectToActivity(mActivity, 0, 0);
		} else if (v == layAddress) {
			ActivityMallAddressList.redirectToActivityEdit(mActivity);
		} else if (v == layServe) {
			ActivityServeOrder.redirectToActivity(mActivity);
		} else if (v == laySend) {
			ActivityDiaryList.redirectToActivity(mActivity, mUser.id);
		} else if (v == layStatistics) {
			ActivityBrowser.redirectToActivity(mActivity, "http://app.example/app/pages/chart", getString(R.string.txt_home_mine_statistics));
		} else if (v == laySetting) {
			ActivitySetting.redirectToActivity(mActivity);
		}
	}

	class OnMenuItemClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			try {
				// Parsing the JSON again, instead of keeping the built list, relies on the same
				// string yielding the same order, so the tag index picks the row the user saw.
				int position = (Integer) v.getTag();
				List<ItemServe> menus = ItemServe.parserMineMenuList(new JSONArray(mUser.mineMenu));
				ItemServe item = menus.get(position);
				YLHServeManager.openActivity(mActivity, mQueue, item);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 更新未读消息数
	 * 
	 * @param unreadCount
	 */
	public void updateUnreadLabel(int unreadCount) {
		// tvUnreadCount is null until initView runs, so calls made before the view exists do
		// nothing.
		if (tvUnreadCount != null) {
			if (unreadCount > 0) {
				tvUnreadCount.setText(String.valueOf(unreadCount));
				tvUnreadCount.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE rather than GONE keeps the badge's space, so the message row layout
				// does not shift when the count drops to zero.
				tvUnreadCount.setVisibility(View.INVISIBLE);
			}
		}
	}
}
