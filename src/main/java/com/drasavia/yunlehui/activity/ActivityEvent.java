/*
 * Shows one community or merchant event: a header image with a blurred copy that fades in on
 * scroll, the event page in an embedded WebView, a join/quit button and a share dialog. Callers
 * start it through redirectToActivity, which packs the event fields into intent extras. onCreate
 * then reads them, finds the views, wires listeners and loads data, in that order. The joined flag
 * mIsJoined is shared state: it starts from the extra, is replaced by the server's check, is
 * flipped by successful join or quit calls, and is read by onClick to choose which request to
 * send. All HTTP calls go through one Volley queue created in initVariable.
 */
package com.drasavia.yunlehui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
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
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.target.Target;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.tools.ImageUtils;
import com.drasavia.yunlehui.tools.ShareUtils;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.utils.ToastUtils;
import com.drasavia.yunlehui.widget.ObservableScrollView;
import com.drasavia.yunlehui.widget.blurry.Blurry;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityEvent extends BaseActivity implements
		View.OnClickListener,
		PlatformActionListener,
		ObservableScrollView.OnScrollListener {
	private Activity mActivity;
	private RequestQueue mQueue;

	private View layTitleBack;
	private View btnShare;
	private ImageView mImageView;
	private ImageView mImageViewBlur;
	private ProgressBar mProgressBar;
	private WebView mWebView;
	private ObservableScrollView mScrollView;
	private TextView btnJoin;
	private View divideJoin;
	/**
	 * Heights in pixels, read in initVariable from dimension resources. Their difference is the
	 * scroll distance over which the blurred header fades in and slides up.
	 */
	private float mImageHeight;
	private float mTitleHeight;

	private static final String INTENT_EVENT_URL = "eventUrl";
	private static final String INTENT_EVENT_IMAGE = "eventImageUrl";
	private static final String INTENT_EVENT_TITLE = "eventTitle";
	private static final String INTENT_EVENT_ID = "eventId";
	private static final String INTENT_IS_JOINED = "isJoinedEvent";

	/**
	 * 跳转参数：商户ID
	 */
	private static final String INTENT_MERCHANT_ID = "intent_merchant_id";
	/**
	 * 跳转参数：商户服务ID
	 */
	private static final String INTENT_MERCHANT_SERVICE_ID = "intent_merchant_service_id";

	/**
	 * 活动网页地址
	 */
	private String mUrl;
	/**
	 * 活动背景图地址
	 */
	private String mImageUrl;
	/**
	 * 活动标题
	 */
	private String mTitle;
	/**
	 * 活动ID
	 */
	private long mEventId;
	/**
	 * 当前用户是否参与了当前活动
	 */
	private boolean mIsJoined;
	/**
	 * 商户ID
	 */
	private int mMerchantId;
	/**
	 * 商户服务ID
	 */
	private int mMerchantServiceId;

	/**
	 * Created in initShareDialog. The three platforms report share results back to this activity's
	 * onComplete, onError and onCancel.
	 */
	private Dialog mShareDialog;
	private Platform mPlatformWeixin;
	private Platform mPlatformCircle;
	private Platform mPlatformWeibo;

	/**
	 * 检查当前用户是否参与了当前活动的接口
	 */
	private String mIsJoinUrl;
	/**
	 * 参与当前活动的接口
	 */
	private String mJoinUrl;
	/**
	 * 取消参与当前活动的接口
	 */
	private String mQuitUrl;

	/**
	 * Overload for community events. Merchant and service ids of 0 make initVariable choose the
	 * community endpoints and keep merchant params out of every request.
	 */
	public static void redirectToActivity(Context context, String url,
			String imageUrl, String title, long eventId, long isJoined) {
		redirectToActivity(context, url, imageUrl, title, eventId, isJoined, 0,
				0);
	}

	/**
	 * isJoined is passed as a long and read back as joined only when it equals 1.
	 * FLAG_ACTIVITY_NEW_TASK lets a non-activity context start this screen.
	 */
	public static void redirectToActivity(Context context, String url,
			String imageUrl, String title, long eventId, long isJoined,
			int merchantId, int merchantServiceId) {
		Intent intent = new Intent(context, ActivityEvent.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(INTENT_EVENT_URL, url);
		intent.putExtra(INTENT_EVENT_IMAGE, imageUrl);
		intent.putExtra(INTENT_EVENT_TITLE, title);
		intent.putExtra(INTENT_EVENT_ID, eventId);
		intent.putExtra(INTENT_IS_JOINED, isJoined);
		intent.putExtra(INTENT_MERCHANT_ID, merchantId);
		intent.putExtra(INTENT_MERCHANT_SERVICE_ID, merchantServiceId);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_event);
		// initVariable must run first, because initView's share dialog uses mActivity and bindData
		// needs the URLs and ids it reads. initListener in turn needs the views that initView
		// finds.
		initVariable();
		initView();
		initListener();
		bindData();
	}

	private void initVariable() {
		mActivity = this;
		mQueue = Volley.newRequestQueue(mActivity);

		mUrl = getIntent().getStringExtra(INTENT_EVENT_URL);
		mImageUrl = getIntent().getStringExtra(INTENT_EVENT_IMAGE);
		mTitle = getIntent().getStringExtra(INTENT_EVENT_TITLE);
		// A missing event id falls back to -1, which is still sent as activityId.
		mEventId = getIntent().getLongExtra(INTENT_EVENT_ID, -1);
		mIsJoined = getIntent().getLongExtra(INTENT_IS_JOINED, 0) == 1;
		mMerchantId = getIntent().getIntExtra(INTENT_MERCHANT_ID, 0);
		mMerchantServiceId = getIntent().getIntExtra(
				INTENT_MERCHANT_SERVICE_ID, 0);
		// The product is zero when either id is zero, so the merchant endpoints are used only when
		// both ids are set. For example, 3 and 7 give 21 and select the merchant URLs, while 3 and
		// 0 give 0 and select the community URLs.
		if (mMerchantId * mMerchantServiceId == 0) {
			mIsJoinUrl = Constants.URL_ROOT
					+ "/app/community/activity/has-participate-activity";
			mJoinUrl = Constants.URL_ROOT
					+ "/app/community/activity/participate-activity";
			mQuitUrl = Constants.URL_ROOT
					+ "/app/community/activity/unsubscribe";
		} else {
			mIsJoinUrl = Constants.URL_ROOT
					+ "/app/merchant/service/activity/has-participate-activity";
			mJoinUrl = Constants.URL_ROOT
					+ "/app/merchant/service/activity/participate-activity";
			mQuitUrl = Constants.URL_ROOT
					+ "/app/merchant/service/activity/unsubscribe";
		}
		mImageHeight = getResources().getDimension(
				R.dimen.height_image_above_list);
		mTitleHeight = getResources().getDimension(R.dimen.height_title);
	}

	private void initView() {
		layTitleBack = findViewById(R.id.lay_title_back);
		btnShare = findViewById(R.id.lay_title_share);
		mScrollView = (ObservableScrollView) findViewById(R.id.sv_event);
		mProgressBar = (ProgressBar) findViewById(R.id.pb_event);
		mImageView = (ImageView) findViewById(R.id.iv_event);
		mImageViewBlur = (ImageView) findViewById(R.id.iv_event_blur);
		mWebView = (WebView) findViewById(R.id.wv_event);
		btnJoin = (TextView) findViewById(R.id.tv_event_join);
		divideJoin = findViewById(R.id.view_event_divide);

		initShareDialog();
	}

	private void initListener() {
		layTitleBack.setOnClickListener(this);
		btnShare.setOnClickListener(this);
		btnJoin.setOnClickListener(this);
		mScrollView.setOnScrollListener(this);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void bindData() {
		// The button stays disabled until checkJoinStatus gets a reply, so the user cannot act on
		// the flag from the intent before the server confirms it.
		btnJoin.setEnabled(false);
		if (mIsJoined) {
			btnJoin.setText(getString(R.string.btn_event_quit));
			divideJoin.setBackgroundColor(Color.parseColor("#b3b3b3"));
		} else {
			btnJoin.setText(getString(R.string.btn_event_join));
		}
		checkJoinStatus();

		ImageUtils.loadImage(mActivity, mImageUrl, mImageView,
				R.drawable.default_img, true, new ImageUtils.OnLoadImageListener() {
					@Override
					public void onSuccess(GlideDrawable resource, String model,
							Target<GlideDrawable> target,
							boolean isFromMemoryCache, boolean isFirstResource) {
						// Blurring is deferred 500 ms through mHandler after the header image has
						// loaded. If loading fails, no blurred copy is made.
						mHandler.sendEmptyMessageDelayed(MSG_INIT_BLUR_IMAGE,
								500);
					}

					@Override
					public void onError(Exception e, String model,
							Target<GlideDrawable> target, boolean isFirstResource) {
					}
				});

		mWebView.loadUrl(mUrl);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// 页面内的链接交给内置浏览器页打开
				ActivityBrowser.redirectToActivity(mActivity, url, mTitle);
				// Returning true stops this WebView from navigating. It keeps showing the event
				// page while the link opens in ActivityBrowser with the event title.
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}

			@Override
			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);
			}
		});
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				mProgressBar.setProgress(newProgress);
				if (mProgressBar != null && newProgress != 100) {
					mProgressBar.setVisibility(View.VISIBLE);
				} else if (mProgressBar != null) {
					mProgressBar.setVisibility(View.INVISIBLE);
				}
			}
		});
		WebSettings s = mWebView.getSettings();
		// A cached copy is used whenever one exists, even an expired one, and the network is used
		// only when nothing is cached.
		s.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		s.setBuiltInZoomControls(false);
		s.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		// A wide viewport together with overview mode scales the page to fit the screen width.
		s.setUseWideViewPort(true);
		s.setLoadWithOverviewMode(true);
		s.setUserAgentString("Mozilla/5.0 (Linux; U; Android 2.3.6; zh-cn; GT-S5660 Build/GINGERBREAD) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1 yunsite/0.1");
		s.setJavaScriptEnabled(true);
		mWebView.requestFocus();
		mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		mWebView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		mWebView.setDrawingCacheEnabled(true);
	}

	/**
	 * 检查当前用户是否参与了当前活动
	 */
	private void checkJoinStatus() {
		// Merchant ids are added only for merchant events, matching the endpoint chosen in
		// initVariable.
		HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
		params.put("activityId", mEventId + "");
		if (mMerchantId * mMerchantServiceId != 0) {
			params.put("merchantId", mMerchantId + "");
			params.put("merchantServiceId", mMerchantServiceId + "");
		}
		VolleyUtils.post(mQueue, mIsJoinUrl, params,
				new VolleyUtils.OnResponseListener() {
					@Override
					public void onSuccess(String responseText) {
						try {
							JSONObject jsobRet = new JSONObject(responseText);
							// Expects a body like {"data":{"hasIn":1}}. Any value other than 1
							// counts as not joined.
							int hasIn = jsobRet.getJSONObject("data").getInt(
									"hasIn");
							mIsJoined = (hasIn == 1);
							refreshJoinStatus();
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// The button is re-enabled on every outcome. If parsing failed, the label
						// keeps the state taken from the intent.
						btnJoin.setEnabled(true);
					}

					@Override
					public void onError(VolleyError error) {
						btnJoin.setEnabled(true);
					}
				});
	}

	/**
	 * 根据当前参与状态刷新显示
	 */
	private void refreshJoinStatus() {
		// Unlike bindData, this also swaps the button's background selector and takes the divider
		// colour from color resources.
		if (mIsJoined) {
			btnJoin.setText(R.string.btn_event_quit);
			btnJoin.setBackgroundResource(R.drawable.selector_btn_quit_event);
			divideJoin.setBackgroundColor(ContextCompat.getColor(mActivity,
					R.color.btn_blue_press));
		} else {
			btnJoin.setText(R.string.btn_event_join);
			btnJoin.setBackgroundResource(R.drawable.selector_btn_join_event);
			divideJoin.setBackgroundColor(ContextCompat.getColor(mActivity,
					R.color.btn_join_event_press));
		}
	}

	/**
	 * 初始化分享弹窗
	 */
	private void initShareDialog() {
		ShareSDK.initSDK(mActivity, "YOUR_SHARESDK_APP_KEY");

		mShareDialog = new Dialog(this, R.style.CustomDialog);
		ShareUtils.initShareDialog(mShareDialog, getLayoutInflater(), this);
		// getPlatform is called only after initSDK above, and each platform reports back to this
		// activity.
		mPlatformWeixin = ShareSDK.getPlatform(Wechat.NAME);
		mPlatformCircle = ShareSDK.getPlatform(WechatMoments.NAME);
		mPlatformWeibo = ShareSDK.getPlatform(SinaWeibo.NAME);

		mPlatformWeixin.setPlatformActionListener(this);
		mPlatformCircle.setPlatformActionListener(this);
		mPlatformWeibo.setPlatformActionListener(this);
	}

	/**
	 * 分享到微信朋友
	 */
	private void share2Wechat() {
		// Shares the event title, the page URL and the header image URL. The first argument is
		// null.
		Wechat.ShareParams mParamsWeixin = ShareUtils.getShareParamsWeixin(null,
				mTitle, mUrl, mImageUrl);
		mPlatformWeixin.share(mParamsWeixin);
	}

	/**
	 * 分享到微信朋友圈
	 */
	private void share2WechatCircle() {
		WechatMoments.ShareParams mParamsCircle = ShareUtils.getShareParamsCircle(mTitle,
				mUrl, mImageUrl);
		mPlatformCircle.share(mParamsCircle);
	}

	/**
	 * 分享到新浪微博
	 */
	private void share2Weibo() {
		SinaWeibo.ShareParams mParamsWeibo = ShareUtils.getShareParamsWeibo(mTitle, mUrl,
				mImageUrl);
		mPlatformWeibo.share(mParamsWeibo);
	}

	/**
	 * 复制当前页面链接
	 */
	private void copyLink() {
		ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		// Copies the WebView's current URL, which can differ from mUrl after in-page navigation.
		// openWithBrowser always opens mUrl.
		ClipData clip = ClipData.newPlainText("simple text", mWebView.getUrl());
		cmb.setPrimaryClip(clip);
		ToastUtils.show(R.string.toast_share_copy_link_success);
	}

	/**
	 * 使用浏览器打开当前页面
	 */
	private void openWithBrowser() {
		Intent intent = new Intent();
		// An ACTION_VIEW intent with the event URI lets the system choose an app to open it.
		intent.setAction("android.intent.action.VIEW");
		Uri content_url = Uri.parse(mUrl);
		intent.setData(content_url);
		startActivity(intent);
	}

	/**
	 * 参加活动
	 */
	private void joinEvent() {
		// The button is disabled while the request is in flight, so repeated taps cannot send
		// duplicate joins.
		btnJoin.setEnabled(false);
		HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
		params.put("activityId", mEventId + "");
		if (mMerchantId * mMerchantServiceId != 0) {
			params.put("merchantId", mMerchantId + "");
			params.put("merchantServiceId", mMerchantServiceId + "");
		}
		VolleyUtils.post(mQueue, mJoinUrl, params,
				new VolleyUtils.OnResponseListener() {
					@Override
					public void onSuccess(String responseText) {
						try {
							ItemResponseBase base = ItemResponseBase
									.parserBaseResponse(responseText);
							// cn == 0 marks success. Any other code shows the server's message and
							// leaves mIsJoined unchanged.
							if (base.cn == 0) {
								mIsJoined = true;
								ToastUtils.show(R.string.toast_event_join_success);
							} else {
								ToastUtils.show(base.message);
							}
						} catch (JSONException e) {
							ToastUtils.show(R.string.toast_network_error);
							e.printStackTrace();
						}
						btnJoin.setEnabled(true);
						// Runs on every HTTP reply, even a rejected one, so the button's text and
						// colours match mIsJoined afterwards.
						refreshJoinStatus();
					}

					@Override
					public void onError(VolleyError error) {
						btnJoin.setEnabled(true);
						ToastUtils.show(R.string.toast_event_join_error);
					}
				});
	}

	/**
	 * 取消参加活动
	 */
	private void quitEvent() {
		// Mirrors joinEvent with the quit endpoint. Only a reply with cn == 0 clears mIsJoined.
		btnJoin.setEnabled(false);
		HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
		params.put("activityId", mEventId + "");
		if (mMerchantId * mMerchantServiceId != 0) {
			params.put("merchantId", mMerchantId + "");
			params.put("merchantServiceId", mMerchantServiceId + "");
		}
		VolleyUtils.post(mQueue, mQuitUrl, params, new VolleyUtils.OnResponseListener() {
			@Override
			public void onSuccess(String responseText) {
				try {
					ItemResponseBase base = ItemResponseBase
							.parserBaseResponse(responseText);
					if (base.cn == 0) {
						mIsJoined = false;
						ToastUtils.show(R.string.toast_event_quit_success);
					} else {
						ToastUtils.show(base.message);
					}
				} catch (JSONException e) {
					ToastUtils.show(R.string.toast_network_error);
					e.printStackTrace();
				}
				btnJoin.setEnabled(true);
				refreshJoinStatus();
			}

			@Override
			public void onError(VolleyError error) {
				btnJoin.setEnabled(true);
				ToastUtils.show(R.string.toast_event_quit_error);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.lay_title_back:
			finish();
			break;
		case R.id.tv_event_join:
			// The current flag decides which request is sent, so the same button toggles between
			// join and quit.
			if (mIsJoined) {
				quitEvent();
			} else {
				joinEvent();
			}
			break;
		case R.id.lay_title_share:
			mShareDialog.show();
			break;
		case R.id.lay_share_weixin:
			mShareDialog.dismiss();
			share2Wechat();
			break;
		case R.id.lay_share_circle:
			mShareDialog.dismiss();
			share2WechatCircle();
			break;
		case R.id.lay_share_copy_link:
			mShareDialog.dismiss();
			copyLink();
			break;
		case R.id.lay_share_weibo:
			mShareDialog.dismiss();
			share2Weibo();
			break;
		case R.id.lay_share_browser:
			openWithBrowser();
			break;
		case R.id.lay_share_cancel:
			mShareDialog.dismiss();
			break;
		}
	}

	@Override
	public void onCancel(Platform plat, int arg1) {

	}

	@Override
	public void onComplete(Platform plat, int arg1, HashMap<String, Object> arg2) {
		try {
			HashMap<String, String> params = VolleyUtils.getBaseHttpParams();

			// After a completed share, this reports the share to the trigger endpoint. The event
			// id and platform name go as a JSON string in the data param, and the null listener
			// means the reply is ignored.
			params.put("triggerType", "ShareActivities");
			JSONObject object = new JSONObject();
			object.put("eventId", mEventId);
			object.put("shareType", plat.getName());
			params.put("data", object.toString());
			VolleyUtils.post(mQueue,
					Constants.URL_ROOT + "/app/goldtrigger/trigger", params,
					null);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onError(Platform plat, int action, Throwable t) {
		// Logs the failure and shows a generic share error toast, whatever the platform or action.
		t.printStackTrace();
		ToastUtils.show(R.string.toast_share_error);
	}

	@Override
	public void onScroll(int scrollY) {
		// The fraction of the fade distance scrolled, clamped to 0..1. For example, with an image
		// height of 200 and a title height of 50 the distance is 150, so scrollY 75 gives alpha
		// 0.5 and scrollY 300 clamps to 1.
		float alpha = scrollY / (mImageHeight - mTitleHeight);
		if (alpha < 0) {
			alpha = 0;
		} else if (alpha > 1) {
			alpha = 1;
		}
		mImageViewBlur.setAlpha(alpha);
		// Up to the fade distance, the blurred image moves up with the content (scrollY 75 gives
		// topMargin -75). Past it, the margin is held at title minus image height (-150 in the
		// example), so the image stops moving and stays behind the title.
		if (scrollY <= mImageHeight - mTitleHeight) {
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mImageViewBlur.getLayoutParams();
			lp.topMargin = -scrollY;
			mImageViewBlur.setLayoutParams(lp);
		} else {
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mImageViewBlur.getLayoutParams();
			lp.topMargin = (int) (mTitleHeight - mImageHeight);
			mImageViewBlur.setLayoutParams(lp);
		}
	}

	private static final int MSG_INIT_BLUR_IMAGE = 1;
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_INIT_BLUR_IMAGE:
				// Captures the loaded header image and blurs it at radius 18 with 4x downsampling
				// and a dark tint of alpha 64 out of 255. The result goes into the overlay image
				// whose alpha and position onScroll controls.
				Blurry.with(ActivityEvent.this).radius(18).sampling(4)
						.color(Color.argb(64, 0, 0, 0)).async()
						.capture(mImageView).into(mImageViewBlur);
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void onBackPressed() {
		// Steps back through the WebView's history before leaving the screen.
		if (mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		// Stops the dispatchers of the queue created in initVariable before the activity is torn
		// down.
		mQueue.stop();
		super.onDestroy();
	}
}
