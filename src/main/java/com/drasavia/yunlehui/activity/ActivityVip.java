/*
 * Shows the signed-in user's membership page: avatar, name, tier, balance, coins and a row-wrapped
 * grid of member-right icons. Every onResume posts MSG_GET_DATA, so the data is fetched again
 * whenever the screen returns to the front, including on first start. getDataFromService shows a
 * wait dialog, parses userInfo and vipInfo into fields and signals the handler, which calls
 * refreshUI to paint those fields. Clicks on the back and manual buttons, the buy button and each
 * right icon lead to finishing, a browser page or the purchase list.
 */
package com.drasavia.yunlehui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.entity.ItemResponseBase;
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
import org.json.JSONObject;

public class ActivityVip extends BaseActivity implements View.OnClickListener {

	private Activity mActivity;
	private RequestQueue mQueue;
	private Dialog dialogWait;
	/**
	 * One listener serves every right icon and finds its item through the position tag.
	 */
	private View.OnClickListener mOnRightsClickListener;

	private View layBack;
	private View layManual;
	private ImageView ivAvatar;
	private TextView tvUserName;
	private TextView tvVipName;
	private TextView tvVipExpireTime;
	private TextView tvBuy;
	private TextView tvGrowthValue;
	private TextView tvBalance;
	private TextView tvCoin;
	private FlowLayout flUserRights;

	private String mAvatar;
	private String mUserName;
	/**
	 * Decides the buy, expiry and growth texts shown by refreshUI.
	 */
	private boolean mIsVip;
	private String mVipName;
	private String mManualUrl;
	private int mGrowthValue;
	private double mBalance;
	private int mCoin;

	/**
	 * Filled only by a successful fetch; refreshUI iterates it, so it runs only after
	 * MSG_GET_DATA_SUCCESS.
	 */
	private List<ItemVipRight> mRights;
	/**
	 * When set, the buy button shows a toast instead of opening the purchase list.
	 */
	private boolean mIsTopVip;

	private final int MSG_GET_DATA = 1000;
	private final int MSG_GET_DATA_SUCCESS = 1001;
	private final int MSG_GET_DATA_FAIL = 1002;

	public static void redirectToActivity(Context context) {
		Intent intent = new Intent(context, ActivityVip.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vip);

		initVariable();
		initView();
		initListener();
		bindData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Fetching through the handler on each resume refreshes the page after returning from
		// purchase or browser screens.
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
		mOnRightsClickListener = new OnRightsClickListener();
	}

	private void initView() {
		layBack = findViewById(R.id.lay_title_back);
		layManual = findViewById(R.id.lay_title_right);
		ivAvatar = (ImageView) findViewById(R.id.iv_vip_avatar);
		tvUserName = (TextView) findViewById(R.id.tv_vip_user_name);
		tvVipName = (TextView) findViewById(R.id.tv_vip_name);
		tvVipExpireTime = (TextView) findViewById(R.id.tv_vip_expire_time);
		tvBuy = (TextView) findViewById(R.id.tv_vip_buy);
		tvGrowthValue = (TextView) findViewById(R.id.tv_vip_growth_value);
		tvBalance = (TextView) findViewById(R.id.tv_vip_balance);
		tvCoin = (TextView) findViewById(R.id.tv_vip_coin);
		flUserRights = (FlowLayout) findViewById(R.id.fl_vip_right);

		dialogWait = DialogUtils.createProgressDialog(mActivity, null);
	}

	private void initListener() {
		layBack.setOnClickListener(this);
		layManual.setOnClickListener(this);
		tvBuy.setOnClickListener(this);
	}

	/**
	 * Nothing is bound at creation; all fields are filled after the fetch started from onResume.
	 */
	private void bindData() {
	}

	private void refreshUI(){
		// Avatar and name change only when the server sends a non-empty value, so earlier values
		// stay otherwise.
		if (!TextUtils.isEmpty(mAvatar)) {
			ImageUtils.loadImage(mActivity, mAvatar, ivAvatar,
					R.drawable.default_img);
		}

		if (!TextUtils.isEmpty(mUserName)) {
			tvUserName.setText(mUserName);
		}

		// The tier name is shown only for members whose tier has a name.
		if (mIsVip && !TextUtils.isEmpty(mVipName)) {
			tvVipName.setVisibility(View.VISIBLE);
			tvVipName.setText(mVipName);
		} else {
			tvVipName.setVisibility(View.GONE);
		}

		if (mIsVip) {
			tvBuy.setText(R.string.txt_vip_buy_already_vip);
			tvVipExpireTime.setText(R.string.txt_vip_already_vip);
			tvGrowthValue.setText(String.valueOf(mGrowthValue));
		} else {
			tvBuy.setText(R.string.txt_vip_buy);
			tvVipExpireTime.setText(R.string.txt_vip_not_buy_yet);
			tvGrowthValue.setText(R.string.txt_vip_growth_value_disable);
		}

		// "#.##" keeps at most two decimals and drops trailing zeros: 12.5 gives "12.5", 3.456
		// gives "3.46", 7.0 gives "7".
		tvBalance.setText(new DecimalFormat("#.##").format(mBalance));
		tvCoin.setText(String.valueOf(mCoin));

		//刷新vip权利
		flUserRights.removeAllViews();
		// Icons are square, three per row, leaving room for four 15 dp gaps: a 1080 px screen at
		// 3x density gives margin 45 and side (1080 - 180) / 3 = 300 px; views are rebuilt from
		// scratch each refresh so resumes do not add duplicates.
		int margin = ScreenUtils.dip2px(mActivity, 15);
		int itemLength = (ScreenUtils.getScreenWidth(mActivity) - margin * 4) / 3;
		for (int i = 0; i < mRights.size(); i++) {
			ImageView iv = new ImageView(mActivity);
			flUserRights.addView(iv, itemLength, itemLength);
			FlowLayout.LayoutParams lp = (FlowLayout.LayoutParams) iv
					.getLayoutParams();
			lp.leftMargin = margin;
			// The index tag lets OnRightsClickListener map a tapped icon back to mRights.
			iv.setTag(R.id.id_view_position_tag, i);
			iv.setOnClickListener(mOnRightsClickListener);

			ImageUtils.loadImage(mActivity, mRights.get(i).image, iv, 0);
		}
	}
	
	private void getDataFromService(){
		// Dismissed in both success and error callbacks.
		dialogWait.show();
		VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/user/vip/index",
				null,
				new VolleyUtils.OnResponseListener() {

					@Override
					public void onSuccess(String response) {
						dialogWait.dismiss();
						try {
							ItemResponseBase item = ItemResponseBase
									.parserBaseResponse(response);
							if (item.cn == 0) {
								JSONObject userObject = JsonParserBase
										.getJSONObject(item.data, "userInfo");
								JSONObject vipObject = JsonParserBase
										.getJSONObject(item.data, "vipInfo");

								mAvatar = JsonParserBase.getString(userObject,
										"avatar");
								mUserName = JsonParserBase.getString(
										userObject, "nickname");
								// Only the value 1 marks the user as a member.
								mIsVip = JsonParserBase.getInt(userObject,
										"vip") == 1;
								mVipName = JsonParserBase.getString(vipObject,
										"name");
								mGrowthValue = JsonParserBase.getInt(vipObject,
										"points");
								mBalance = JsonParserBase.getDouble(userObject, 
										"money");
								mCoin = JsonParserBase.getInt(userObject, "gold");
								mIsTopVip = JsonParserBase.getInt(vipObject, 
										"isTopVip")==1;

								// Rights come from the "interest" array of vipInfo.
								mRights = ItemVipRight.parserList(JsonParserBase
										.getJSONArray(vipObject, "interest"));

								mManualUrl = JsonParserBase.getString(item.data, "userManual");

								mHandler.sendEmptyMessage(MSG_GET_DATA_SUCCESS);

								return;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

						// Reached when cn is nonzero or the JSON could not be read.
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
			if(!TextUtils.isEmpty(mManualUrl)){
				ActivityBrowser.redirectToActivity(mActivity, mManualUrl, null);
			}
		}else if (v == tvBuy) {
			// Top-tier members are told they cannot buy instead of seeing the purchase list.
			if(mIsTopVip){
				ToastUtils.show(R.string.toast_vip_buy_disable_top_vip);
			}else{
				ActivityVipBuyList.redirectToActivity(mActivity);
			}
		}
	}

	/**
	 * Fetching, painting and error toasts are all driven through this handler's messages.
	 */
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
			}
		}

	};
	
	/**
	 * Opens the url of the tapped right; rights without a url do nothing.
	 */
	class OnRightsClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			int position = (Integer) v.getTag(R.id.id_view_position_tag);
			ItemVipRight item = mRights.get(position);

			if (!TextUtils.isEmpty(item.url)) {
				ActivityBrowser.redirectToActivity(mActivity, item.url, null);
			}
		}

	}
}
