/*
 * Shows one VR video or audio item, with a grid of related items and actions to favorite, share,
 * copy its link, open it in a browser, play it or dial a contact number. The item passed in the
 * launch intent is drawn at once, then a POST to the get-one endpoint replaces it and the related
 * list; the raw response is saved to the database cache. Network callbacks hand results to
 * mHandler through sendHandlerMSGWithDelay, which holds the refresh spinner for at least 1.5
 * seconds after a pull-to-refresh. The favorite state lives in mItem.isCollected and is flipped
 * only after the server accepts the change.
 */
package com.drasavia.yunlehui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.adapter.AdapterVrListGrid;
import com.drasavia.yunlehui.db.DBHelper;
import com.drasavia.yunlehui.db.tableutils.DBCacheUtils;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.entity.ItemVRList;
import com.drasavia.yunlehui.tools.DialogUtils;
import com.drasavia.yunlehui.tools.ImageUtils;
import com.drasavia.yunlehui.tools.ShareUtils;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.tools.parser.JsonParserBase;
import com.drasavia.yunlehui.utils.TimeUtils;
import com.drasavia.yunlehui.utils.ToastUtils;
import com.drasavia.yunlehui.widget.MeasuredGridView;
import com.drasavia.yunlehui.widget.vr.ActivityVrPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * Acts as its own refresh, grid-item and click listener, so one onClick serves both the page's
 * views and the share dialog's entries.
 */
public class ActivityVRDetail extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener,
		AdapterView.OnItemClickListener, View.OnClickListener {
	private static final String INTENT_MERCHANT_ID = "intent_merchant_id";
	private static final String INTENT_MERCHANT_SERVICE_ID = "intent_merchant_service_id";
	private static final String INTENT_CATEGORY_ID = "intent_category_id";
	private static final String INTENT_ITEM = "intent_item";
	/**
	 * Prefix of the cache key; category id and item id are appended, e.g. category 3 and item 42
	 * give "vr_detail_activity_cache3&42".
	 */
	private static final String DB_CACHE_KEY = "vr_detail_activity_cache";

	private int mMerchantId;
	private int mMerchantServiceId;
	private int mCategoryId;
	private ItemVRList mItem;
	/**
	 * Related items shown in the grid; filled from the "relate" array of a successful response.
	 */
	private List<ItemVRList> mGridItems;

	private Activity mActivity; // reference to this
	private RequestQueue mQueue;
	/**
	 * Stays 0 until the first pull-to-refresh, so the first load's result is never delayed.
	 */
	private long mRefreshStartTime;
	private OnSharePlatformActionListener mShareListener;
	private Dialog dialogWait; // 等待dialog
	private Dialog dialogShare; // 分享dialog
	private Platform mPlatformWeixin;
	private Platform mPlatformCircle;
	private Platform mPlatformWeibo;

	private View layBack;
	private ImageView ivCollect;
	private View ivShare;
	private ImageView ivFilmBg;
	private ImageView ivFilm;
	private TextView tvTitle;
	private TextView tvSubTitle;
	private TextView tvDuration;
	private TextView tvHitCount;
	private TextView tvDes;
	private TextView tvCreateTime;
	private View tvContactUs;
	private SwipeRefreshLayout swipeContent;
	private MeasuredGridView gvRelated;

	/**
	 * What values of mHandler messages, sent through sendHandlerMSGWithDelay by the network
	 * callbacks.
	 */
	private static final int MSG_LOAD_DATA_SUCCESS = 101;
	private static final int MSG_LOAD_DATA_FAIL = 102;
	private static final int MSG_NETWORK_BREAK = 301;
	private static final int MSG_SHOW_SWIPE = 302;

	private AdapterVrListGrid mAdapterGrid;

	/**
	 * 启动这个Activity的Intent
	 * 
	 * @param context
	 * @param merchantId
	 * @param merchantServiceId 
	 * @param categoryId
	 * @param item
	 */
	public static void redirectToActivity(Context context, int merchantId, int merchantServiceId,
			int categoryId, ItemVRList item) {
		// NEW_TASK lets callers start this screen from a context that is not an Activity.
		Intent intent = new Intent(context, ActivityVRDetail.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(INTENT_MERCHANT_ID, merchantId);
		intent.putExtra(INTENT_MERCHANT_SERVICE_ID, merchantServiceId);
		intent.putExtra(INTENT_CATEGORY_ID, categoryId);
		// ItemVRList goes in as a Serializable extra and is read back with getSerializableExtra;
		// refreshView dereferences it at once, so callers must pass a non-null item.
		intent.putExtra(INTENT_ITEM, item);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_vr_detail);

		// Order matters: initVariable sets mActivity and mShareListener, which initView and
		// initShareDialog use; listeners are attached only after the views exist; bindData needs
		// mItem and the views.
		initVariable();
		initView();
		initListener();
		bindData();
	}

	@Override
	protected void onDestroy() {
		if (mQueue != null) {
			// The queue belongs to this activity (created in initVariable), so stopping it here
			// halts its dispatcher threads for any request still pending.
			mQueue.stop();
		}
		super.onDestroy();
	}

	private void initVariable() {
		mActivity = this;
		mQueue = Volley.newRequestQueue(mActivity);
		mShareListener = new OnSharePlatformActionListener();
		mMerchantId = getIntent().getIntExtra(INTENT_MERCHANT_ID, 0);
		mMerchantServiceId = getIntent().getIntExtra(INTENT_MERCHANT_SERVICE_ID, 0);
		mCategoryId = getIntent().getIntExtra(INTENT_CATEGORY_ID, 0);
		mItem = (ItemVRList) getIntent().getSerializableExtra(INTENT_ITEM);
		mGridItems = new ArrayList<ItemVRList>();
	}

	private void initView() {
		layBack = findViewById(R.id.lay_title_back);
		ivCollect = (ImageView) findViewById(R.id.iv_vr_detail_collect);
		ivShare = findViewById(R.id.iv_vr_detail_share);

		ivFilmBg = (ImageView) findViewById(R.id.iv_vr_detail_top_bg);
		ivFilm = (ImageView) findViewById(R.id.iv_vr_detail_top_film);
		tvTitle = (TextView) findViewById(R.id.tv_vr_detail_title);
		tvSubTitle = (TextView) findViewById(R.id.tv_vr_detail_sub_title);
		tvDuration = (TextView) findViewById(R.id.tv_vr_detail_duration);
		tvHitCount = (TextView) findViewById(R.id.tv_vr_detail_hit_count);
		tvDes = (TextView) findViewById(R.id.tv_vr_detail_des);
		tvCreateTime = (TextView) findViewById(R.id.tv_vr_detail_create_time);
		tvContactUs = findViewById(R.id.lay_vr_detail_contact_us);
		swipeContent = (SwipeRefreshLayout) findViewById(R.id.swipe_vr_detail);
		swipeContent.setColorSchemeResources(R.color.base_blue);
		mAdapterGrid = new AdapterVrListGrid(mActivity);
		gvRelated = (MeasuredGridView) findViewById(R.id.gv_vr_detail);
		gvRelated.setAdapter(mAdapterGrid);
		gvRelated.setFocusable(false);

		dialogWait = DialogUtils.createProgressDialog(mActivity, null);
		initShareDialog();
	}

	/**
	 * 初始化分享dialog
	 */
	private void initShareDialog() {
		// The SDK must be initialised before getPlatform is called below.
		ShareSDK.initSDK(this, "YOUR_SHARESDK_APP_KEY");
		dialogShare = new Dialog(this, R.style.CustomDialog);

		// 初始化分享dialog
		ShareUtils.initShareDialog(dialogShare, getLayoutInflater(), this);

		// 初始化分享实例
		mPlatformWeixin = ShareSDK.getPlatform(Wechat.NAME);
		// One listener instance serves all three platforms, so it can only tell them apart by its
		// platform argument.
		mPlatformCircle = ShareSDK.getPlatform(WechatMoments.NAME);
		mPlatformWeibo = ShareSDK.getPlatform(SinaWeibo.NAME);

		// 设置监听器
		mPlatformWeixin.setPlatformActionListener(mShareListener);
		mPlatformCircle.setPlatformActionListener(mShareListener);
		mPlatformWeibo.setPlatformActionListener(mShareListener);
	}

	private void initListener() {
		layBack.setOnClickListener(this);
		ivCollect.setOnClickListener(this);
		ivShare.setOnClickListener(this);
		ivFilm.setOnClickListener(this);
		swipeContent.setOnRefreshListener(this);
		gvRelated.setOnItemClickListener(this);
		tvContactUs.setOnClickListener(this);
	}

	private void bindData() {
		refreshView();
		getDataFromService();
	}

	private void refreshView() {
		// Fills every header view from mItem; called once with the intent's item and again after
		// each successful load.
		ImageUtils.loadImage(mActivity, mItem.imageBg, ivFilmBg, R.drawable.default_img);
		ImageUtils.loadImage(mActivity, mItem.image, ivFilm, R.drawable.default_img);
		tvTitle.setText(mItem.title);
		tvSubTitle.setText(mItem.subTitle);
		tvDuration.setText(String.format("时长 %s", mItem.videoLength));
		// An empty hit count is replaced with "0" in mItem itself, not only in the view.
		if (TextUtils.isEmpty(mItem.hitCount)) {mItem.hitCount = "0";}
		tvHitCount.setText(mItem.hitCount);
		tvDes.setText(mItem.content);
		// insertTime is formatted with the Chinese year-month-day pattern.
		tvCreateTime.setText("发布于 " + TimeUtils.formatDate(mItem.insertTime, "yyyy年MM月dd日"));
		refreshCollect();
	}

	@SuppressWarnings("unused")
	private void getDataFromCache() {
		DBCacheUtils.getInstance().getData(DB_CACHE_KEY + mCategoryId + "&" + mItem.id, new DBHelper.GetDbData() {
			@Override
			public void getData(String json) {
				if (!TextUtils.isEmpty(json)) {
					try {
						ItemResponseBase base = ItemResponseBase.parserBaseResponse(json);
						mItem = ItemVRList.parserSingle(JsonParserBase.getJSONObject(base.data, "list"));
						mGridItems.clear();
						mGridItems.addAll(ItemVRList.parserList(base.data, "relate"));
						mAdapterGrid.notifyDataSetChanged(mGridItems);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	private void getDataFromService() {
		HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
		// Sends the three ids from the intent plus the current item id on top of the base
		// parameters.
		params.put("merchantId", String.valueOf(mMerchantId));
		params.put("merchantServiceId", String.valueOf(mMerchantServiceId));
		params.put("category", String.valueOf(mCategoryId));
		params.put("id", String.valueOf(mItem.id));
		VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/merchant/service/vrVideo/get-one", params,
				new VolleyUtils.OnResponseListener() {
					@Override
					public void onSuccess(String json) {
						try {
							ItemResponseBase base = ItemResponseBase.parserBaseResponse(json);
							// cn == 0 is treated as success; any other code, or a JSONException
							// while parsing, falls through to the failure message.
							if (base.cn == 0) {
								// Both mItem and mGridItems are replaced before the handler
								// redraws, so the views catch up only when the message is handled.
								mItem = ItemVRList.parserSingle(JsonParserBase.getJSONObject(base.data, "list"));
								mGridItems.clear();
								mGridItems.addAll(ItemVRList.parserList(base.data, "relate"));
								sendHandlerMSGWithDelay(MSG_LOAD_DATA_SUCCESS);

								// The key uses the id of the newly parsed item, which keeps the
								// cache aligned with what was shown.
								DBCacheUtils.getInstance().saveData(
										DB_CACHE_KEY + mCategoryId + "&" + mItem.id, json);
								// Returning here skips the failure message below.
								return;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						sendHandlerMSGWithDelay(MSG_LOAD_DATA_FAIL);
					}

					@Override
					public void onError(VolleyError error) {
						sendHandlerMSGWithDelay(MSG_LOAD_DATA_FAIL);
					}
				});
	}

	/**
	 * 分享vr和图片到微信
	 */
	private void share2Wechat() {
		// WeChat friends gets the subtitle as text and the title separately; the Moments and Weibo
		// shares use only the title.
		Wechat.ShareParams sp = ShareUtils.getShareParamsWeixin(mItem.subTitle, // 分享内容
				mItem.title, mItem.shareUrl, mItem.image);
		mPlatformWeixin.share(sp);
	}

	/**
	 * 分享vr和图片到微信朋友圈
	 */
	private void share2WechatCircle() {
		WechatMoments.ShareParams sp = ShareUtils.getShareParamsCircle(mItem.title, // 分享内容
				mItem.shareUrl, mItem.image);
		mPlatformCircle.share(sp);
	}

	/**
	 * 分享vr和图片到新浪微博
	 */
	private void share2Weibo() {
		SinaWeibo.ShareParams sp = ShareUtils.getShareParamsWeibo( //
				mItem.title, // 分享内容
				mItem.shareUrl, // 分享的URL
				mItem.image); // 分享图片
		mPlatformWeibo.share(sp);
	}

	/**
	 * 收藏或取消收藏
	 */
	private void switchCollect() {
		// The wait dialog blocks further taps until either callback dismisses it.
		dialogWait.show();

		HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
		params.put("merchantId", String.valueOf(mMerchantId));
		params.put("serviceId", String.valueOf(mMerchantServiceId));
		params.put("origin", "movie");
		params.put("originId", String.valueOf(mItem.id));
		// The endpoint is chosen from the current state: a collected item calls unFavorites,
		// otherwise addFavorites.
		VolleyUtils.post(
				mQueue,
				Constants.URL_ROOT
						+ (mItem.isCollected ? "/app/users/unFavorites" : "/app/users/addFavorites"), params,
				new VolleyUtils.OnResponseListener() {

					@Override
					public void onSuccess(String json) {
						dialogWait.dismiss();
						try {
							ItemResponseBase base = ItemResponseBase.parserBaseResponse(json);
							// The server's message is shown whether or not the change succeeded;
							// if parsing fails, no toast appears.
							ToastUtils.show(base.message);

							if (base.cn == 0) {
								// The flag flips only on cn == 0, so a rejected request leaves the
								// icon unchanged.
								mItem.isCollected = !mItem.isCollected;
								refreshCollect();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onError(VolleyError error) {
						dialogWait.dismiss();
					}
				});
	}

	private void refreshCollect() {
		ivCollect.setImageResource(mItem.isCollected ? R.drawable.ic_vr_detail_collected
				: R.drawable.ic_vr_detail_not_collected);
	}

	@Override
	public void onRefresh() {
		// Marks when the refresh began so sendHandlerMSGWithDelay can keep the spinner up long
		// enough.
		mRefreshStartTime = System.currentTimeMillis();
		getDataFromService();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ItemVRList item = mAdapterGrid.getItem(position);
		if (item != null) {
			// Opens another instance of this screen for the related item, keeping the current
			// merchant, service and category ids.
			redirectToActivity(mActivity, mMerchantId, mMerchantServiceId, //
					mCategoryId, item);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == layBack) {
			finish();
		} else if (v == ivCollect) {
			switchCollect();
		} else if (v == ivShare) {
			dialogShare.show();
		} else if (v == ivFilm) {
			// Only types 1 and 2 start the player; any other type makes the tap do nothing.
			if (mItem.type == 1) { // 格式类型 1视频 2音频
				// 视频类型
				ActivityVrPlayer.redirectToActivityUrl(mActivity, mItem.videoUrl);

			} else if (mItem.type == 2) {
				// 音频类型
				ActivityVrPlayer.redirectToActivityAudio(mActivity, mItem.videoUrl,
						mItem.image, mItem.title);
			}

		} else if (v == tvContactUs) {
			Intent callIntent = new Intent();
			callIntent.setAction(Intent.ACTION_DIAL);
			// ACTION_DIAL opens the dialer with the number filled in; the user still has to place
			// the call.
			callIntent.setData(Uri.parse("tel:" + mItem.contactPhone));
			startActivity(callIntent);
		}

		// Runs after the if-chain for every click; the page's own views match no case and reach
		// default, while the lay_share_* ids dismiss the dialog before acting.
		switch (v.getId()) {
		case R.id.lay_share_weixin:
			dialogShare.dismiss();
			share2Wechat();
			break;
		case R.id.lay_share_circle:
			dialogShare.dismiss();
			share2WechatCircle();
			break;
		case R.id.lay_share_copy_link:
			dialogShare.dismiss();
			copyLink();
			break;
		case R.id.lay_share_weibo:
			dialogShare.dismiss();
			share2Weibo();
			break;
		case R.id.lay_share_browser:
			dialogShare.dismiss();
			openWithBrowser();
			break;
		case R.id.lay_share_cancel:
			dialogShare.dismiss();
			break;
		default:
			break;
		}
	}

	/**
	 * 复制分享链接
	 */
	private void copyLink() {
		ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		// The share URL goes to the clipboard as plain text under the label "simple text".
		ClipData clip = ClipData.newPlainText("simple text", mItem.shareUrl);
		cmb.setPrimaryClip(clip);
		ToastUtils.show(R.string.toast_share_copy_link_success);
	}

	/**
	 * 跳到浏览器
	 */
	private void openWithBrowser() {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		// Hands shareUrl to whatever app handles ACTION_VIEW for that URI.
		intent.setData(Uri.parse(mItem.shareUrl));
		startActivity(intent);
	}

	/**
	 * 延时发送handler消息,让进度友好
	 * 
	 * @param msg
	 */
	private void sendHandlerMSGWithDelay(int msg) {
		// Minimum time the spinner stays visible, counted from mRefreshStartTime.
		long defaultLoadTime = 1500L;
		// With mRefreshStartTime at 0 on the first load, elapsed time is huge and the message goes
		// out at once.
		if (System.currentTimeMillis() - mRefreshStartTime > defaultLoadTime) {// 超过了加载等待时间，直接显示
			mHandler.sendEmptyMessage(msg);
		} else {// 停留LOAD_TIME再显示，留出一点时间造成刷新的假象
			// The delay is the rest of the 1.5 seconds: a reply 400 ms after the pull waits 1100
			// ms, while a reply after 2000 ms takes the branch above.
			mHandler.sendEmptyMessageDelayed(msg, defaultLoadTime
					- (System.currentTimeMillis() - mRefreshStartTime));
		}
	}

	/**
	 * The Handler is created on the thread that builds the activity, so handleMessage runs there
	 * and can touch the views.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_LOAD_DATA_SUCCESS:
				// Success stops the spinner, redraws the header from the new mItem and pushes
				// mGridItems into the adapter.
				swipeContent.setRefreshing(false);
				refreshView();
				mAdapterGrid.notifyDataSetChanged(mGridItems);
				break;
			case MSG_LOAD_DATA_FAIL:
				// Failure only stops the spinner and shows a toast; the views keep their earlier
				// data.
				swipeContent.setRefreshing(false);
				ToastUtils.show(R.string.toast_network_error);
				break;
			case MSG_NETWORK_BREAK:
				ToastUtils.show(R.string.toast_network_break);
				swipeContent.setRefreshing(false);
				break;
			// Starts the spinner without a user pull.
			case MSG_SHOW_SWIPE:
				swipeContent.setRefreshing(true);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * 分享监听器
	 * 
	 */
	private class OnSharePlatformActionListener implements PlatformActionListener {

		/**
		 * Cancellation is ignored.
		 */
		@Override
		public void onCancel(Platform platform, int action) {
			// 取消

		}

		/**
		 * Success is not reported to the user.
		 */
		@Override
		public void onComplete(Platform platform, int action, HashMap<String, Object> result) {
			// 分享成功
		}

		/**
		 * Errors are only printed to the log; the user sees nothing.
		 */
		@Override
		public void onError(Platform plat, int action, Throwable t) {
			// 分享失败
			t.printStackTrace();
		}
	}
}
