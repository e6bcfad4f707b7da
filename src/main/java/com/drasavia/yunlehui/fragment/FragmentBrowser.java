/*
 * Shows a web page in an X5 web view and bridges it to native features: the page sends commands by
 * calling JavaScript alert() with either a keyword or a JSON payload, onJsAlert passes the text to
 * handleAlertMessage, and that method opens native screens, dials, shows maps, starts payment,
 * image upload or QR scanning, shares, or posts to the server. Results go back to the page by
 * loading "javascript:name(value)" URLs into the same web view. Arguments packed by getFragment
 * are read in onCreateView, which must run initVariable, initView, initListener and bindData in
 * that order, because each step uses fields set by the one before. Callbacks share state across
 * steps: mJSResultMethodName links payment to its result, mUploadFile links the file chooser to
 * onActivityResult, isAlertShare and hasAlertShare steer the share buttons, and mStoreUrl and
 * mStorePreUrl drive a cookie login for store pages.
 */
package com.drasavia.yunlehui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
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
import com.drasavia.yunlehui.ActivitiesContainer;
import com.drasavia.yunlehui.Constants;
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.activity.ActivityBrowser;
import com.drasavia.yunlehui.activity.ActivityCircleTopicList;
import com.drasavia.yunlehui.activity.ActivityCircleTopicPost;
import com.drasavia.yunlehui.activity.ActivityEventList;
import com.drasavia.yunlehui.activity.ActivityFavourableDetail;
import com.drasavia.yunlehui.activity.ActivityKeys;
import com.drasavia.yunlehui.activity.ActivityMyFavourable;
import com.drasavia.yunlehui.activity.ActivityNewsList;
import com.drasavia.yunlehui.activity.ActivityOrderCommit;
import com.drasavia.yunlehui.activity.ActivityOrderListOld;
import com.drasavia.yunlehui.activity.ActivityScanner;
import com.drasavia.yunlehui.chat.ui.ActivityChat;
import com.drasavia.yunlehui.chat.ui.ActivityChatHistory;
import com.drasavia.yunlehui.db.DBHelper;
import com.drasavia.yunlehui.db.tableutils.DBCacheUtils;
import com.drasavia.yunlehui.entity.ItemGarden;
import com.drasavia.yunlehui.entity.ItemOrderForm;
import com.drasavia.yunlehui.entity.ItemResponseBase;
import com.drasavia.yunlehui.entity.ItemUser;
import com.drasavia.yunlehui.entity.ItemWebAlertBase;
import com.drasavia.yunlehui.mall.activity.ActivityMallGoodsDetail;
import com.drasavia.yunlehui.tools.DialogUtils;
import com.drasavia.yunlehui.tools.SPUtils;
import com.drasavia.yunlehui.tools.ShareUtils;
import com.drasavia.yunlehui.tools.TaskUploadImages;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.tools.YLHGlobalNotifyTools;
import com.drasavia.yunlehui.tools.location.LocationUtils;
import com.drasavia.yunlehui.utils.L;
import com.drasavia.yunlehui.utils.NetWorkUtils;
import com.drasavia.yunlehui.utils.ToastUtils;
import com.drasavia.yunlehui.utils.TuSDKUtils;
import com.drasavia.yunlehui.utils.volleyimagecache.MD5Utils;
import com.drasavia.yunlehui.widget.X5WebView;
import com.drasavia.yunlehui.widget.vr.ActivityVrPlayer;
import com.pingplusplus.android.Pingpp;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.CookieSyncManager;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.File;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 加载WEB页面的Fragment
 */
public class FragmentBrowser extends Fragment implements View.OnClickListener {
    /**
     * Bundle key for the page URL; it is public so other classes can use the same key.
     */
    public static final String ARGS_URL = "args_url";
    /**
     * Intent extra key for a JavaScript callback name; onActivityResult reads it from the QR
     * scanner's result Intent next to the scanned text.
     */
    public static final String INTENT_JS_METHOD_NAME = "intent_js_method_name";

    /**
     * Bundle keys written by getFragment and read back in initVariable and initView.
     */
    private static final String ARGS_TITLE = "args_title";
    private static final String ARGS_SHOW_SHARE = "args_show_share";
    private static final String ARGS_SHOP_IMAGE_URL = "args_shop_image_url";
    private static final String ARGS_PAGE_TYPE = "args_page_type";

    /**
     * Request code for the QR scanner; onActivityResult tells it apart from 0 (file chooser) and
     * Pingpp.REQUEST_CODE_PAYMENT.
     */
    private static final int REQUEST_CODE_GET_QR_CODE = 2002;
    /**
     * One-shot flag set by handleAlertShare when the page supplies its own share content; each
     * share2* method that uses that content sets it back to false, so the next share button press
     * falls back to the other sources.
     */
    private boolean isAlertShare;
    /**
     * The four mAlertShare* fields hold the title, URL, image and text from the page's last share
     * command; they are only read while isAlertShare is true.
     */
    private String mAlertShareTitle;
    private String mAlertShareUrl;
    private String mAlertShareImage;
    private String mAlertShareContent;

    /**
     * The URL the fragment was created with. openWithBrowser and the Nearby share text use it,
     * whereas copyLink and the other share paths use mWebView.getUrl(), which follows navigation.
     */
    private String mUrl;
    /**
     * Fixed title from the arguments; when it is empty, onReceivedTitle shows each loaded page's
     * own title instead.
     */
    private String mTitle;
    private X5WebView mWebView;
    private TextView tvTitle;
    private ProgressBar pbLoading;
    private ItemUser mUser;
    /**
     * Selects the layout (YunStore), hides the title bar (NoTitle) and picks the fixed share text
     * (Nearby).
     */
    private PageType mPageType;
    /**
     * mStoreUrl is the last store URL that started a login check; mStorePreUrl is that URL cut off
     * after ".okapp.cc". It serves as the cookie domain, the base of the login endpoint and,
     * together with the user id, the cache key.
     */
    private String mStoreUrl, mStorePreUrl;

    /**
     * The X5 cookie manager; the store session cookie is written both here and to the system
     * manager below, and checkIsYunStoreUrl requires both to have it.
     */
    private CookieManager mCookieManager;
    private android.webkit.CookieManager mCookieManager2;

    /**
     * A single progress dialog shared by payment, image upload, scanning results and every server
     * request; each path dismisses it when it finishes or fails.
     */
    private Dialog dialogWait;
    private Dialog mShareDialog;

    private View mView;
    private Activity mActivity;
    private RequestQueue mQueue;

    //分享平台
    private Platform mPlatformWeixin, mPlatformCircle, mPlatformWeibo;

    //页面是否自行提供分享内容
    private boolean hasAlertShare = false;
    private String mShopImageUrl;

    private OnLoadProgressChangeListener mOnLoadProgressChangeListener;
    private View layTitle;
    private View layShare;
    private View layClose;

    private OnSharePlatformActionListener mShareListener;

    /**
     * Callback name for the payment result, stored by handleAlertPay and used in onActivityResult.
     */
    private String mJSResultMethodName;

    /**
     * File chooser callback kept between openFileChooser and onActivityResult (request code 0); it
     * is set to null once a value is delivered.
     */
    private ValueCallback<Uri> mUploadFile;

    /**
     * Page variants: YunStore uses its own layout, NoTitle hides the title bar, Nearby gets fixed
     * share wording, and Normal has no special handling.
     */
    public enum PageType {
        NoTitle,
        Normal,
        Nearby,
        YunStore,
    }

    public FragmentBrowser() {
    }

    public static FragmentBrowser getFragment(String url, String title, boolean showShare, String shareImageUrl, PageType pageType) {
        FragmentBrowser fragment = new FragmentBrowser();
        if (url != null && url.length() > 0 && !url.toLowerCase().startsWith("http:") && !url.toLowerCase().startsWith("https:")) {
            url = "http://" + url;
        }
        Bundle bundle = new Bundle();
        bundle.putString(ARGS_URL, url);
        bundle.putString(ARGS_TITLE, title);
        bundle.putBoolean(ARGS_SHOW_SHARE, showShare);
        bundle.putString(ARGS_SHOP_IMAGE_URL, shareImageUrl);
        bundle.putSerializable(ARGS_PAGE_TYPE, pageType);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The file chooser uses request code 0. It is handled before the result-code check so that
        // a cancelled pick still sends null to the page, which ends its pending upload request;
        // the callback is then cleared.
        if (requestCode == 0 && mUploadFile != null) {
            mUploadFile.onReceiveValue(resultCode == Activity.RESULT_OK && data != null ? data.getData() : null);
            mUploadFile = null;
            return;
        }
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == Pingpp.REQUEST_CODE_PAYMENT) {
                dialogWait.dismiss();
                // pay_result maps to a status: "success" gives 1, "fail" and "invalid" give -1,
                // "cancel" gives 0. Any other string keeps 0 and shows no toast. The status is
                // passed quoted, as in callback('1').
                String result = data.getExtras().getString("pay_result");
                if (result != null) {
                    int status = 0;
                    switch (result) {
                        case "success":
                            status = 1;
                            ToastUtils.show("支付成功");
                            break;
                        case "fail":
                        case "invalid":
                            status = -1;
                            ToastUtils.show("支付失败");
                            break;
                        case "cancel":
                            status = 0;
                            ToastUtils.show("取消付款");
                            break;
                    }
                    // The page is only called back when handleAlertPay stored a non-empty callback
                    // name.
                    if (!TextUtils.isEmpty(mJSResultMethodName)) {
                        mWebView.loadUrl("javascript:" + mJSResultMethodName + "('" + status + "')");
                    }
                }
            } else if (requestCode == REQUEST_CODE_GET_QR_CODE) {
                String qrcode = data.getStringExtra(ActivityScanner.INTENT_QR_CODE_RESULT);
                String methodName = data.getStringExtra(FragmentBrowser.INTENT_JS_METHOD_NAME);
                // The callback runs only when both the scanned text and the method name are
                // present; a scan started with an empty name updates nothing.
                if (!TextUtils.isEmpty(qrcode) && !TextUtils.isEmpty(methodName)) {
                    // 扫描内容作为JS字符串字面量传入
                    mWebView.loadUrl("javascript:" + methodName + "(" + JSONObject.quote(qrcode) + ")");
                }
            }
        } else {
            // Any non-OK result, including a cancelled scan or payment, dismisses the shared wait
            // dialog.
            dialogWait.dismiss();
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The order matters: initView needs mActivity and the arguments, initListener needs the
        // views, and bindData needs the configured web view.
        initVariable();
        initView(inflater);
        initListener();
        bindData();
        return mView;
    }

    @Override
    public void onDestroyView() {
        // Stops the Volley queue created in initVariable; onCreateView builds a new queue each
        // time the view is recreated.
        if (mQueue != null) {
            mQueue.stop();
        }
        super.onDestroyView();
    }

    /**
     * Collects the context, a new request queue, the current user, both cookie managers and the
     * arguments. mUser.id is used later for store login and cache keys.
     */
    private void initVariable() {
        mActivity = getActivity();
        mQueue = Volley.newRequestQueue(mActivity);
        mUser = SPUtils.getInstance().getCurrentUser();
        mCookieManager = CookieManager.getInstance();
        mCookieManager2 = android.webkit.CookieManager.getInstance();

        mShareListener = new OnSharePlatformActionListener();

        // Assumes the fragment was built through getFragment, which always sets an arguments
        // Bundle.
        mUrl = getArguments().getString(ARGS_URL);
        mTitle = getArguments().getString(ARGS_TITLE);
        mPageType = (PageType) getArguments().getSerializable(ARGS_PAGE_TYPE);
    }

    private void initView(LayoutInflater inflater) {
        if (mPageType == PageType.YunStore) {
            mView = inflater.inflate(R.layout.fragment_browser_yunstore, null);
        } else {
            mView = inflater.inflate(R.layout.fragment_browser, null);
        }
        mWebView = (X5WebView) mView.findViewById(R.id.wv_browser_content);
        layTitle = mView.findViewById(R.id.lay_title);
        layShare = mView.findViewById(R.id.lay_browser_share);
        layClose = mView.findViewById(R.id.lay_title_back);
        tvTitle = (TextView) mView.findViewById(R.id.tv_title);
        pbLoading = (ProgressBar) mView.findViewById(R.id.pb_browser_progress);
        pbLoading.setProgressDrawable(getResources().getDrawable(R.drawable.color_progressbar));
        dialogWait = DialogUtils.createProgressDialog(mActivity, null);

        if (mPageType == PageType.NoTitle) {
            layTitle.setVisibility(View.GONE);
        }

        // Defaults to showing the share button when the flag is absent; the share image URL is
        // read only when the button is shown.
        if (getArguments().getBoolean(ARGS_SHOW_SHARE, true)) {
            layShare.setVisibility(View.VISIBLE);
            mShopImageUrl = getArguments().getString(ARGS_SHOP_IMAGE_URL);
        } else {
            // INVISIBLE rather than GONE keeps the button's space in the title bar.
            layShare.setVisibility(View.INVISIBLE);
        }
        // initWebView runs last because it writes to tvTitle and pbLoading and builds the share
        // dialog.
        this.initWebView();
    }

    private void initListener() {
        layClose.setOnClickListener(this);
        layShare.setOnClickListener(this);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        if (!TextUtils.isEmpty(mTitle)) {
            tvTitle.setText(mTitle);
        }
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                // A title passed in the arguments always takes precedence over the page's own
                // title.
                if (TextUtils.isEmpty(mTitle)) {
                    tvTitle.setText(title);
                }
            }

            @Override
            public void onProgressChanged(WebView view, int progress) {
                // The bar is visible below 100 and hidden at 100. When the web view has no URL
                // yet, only the progress value changes; visibility and the external listener are
                // not updated.
                pbLoading.setProgress(progress);
                if (!TextUtils.isEmpty(view.getUrl())) {
                    if (pbLoading != null && progress != 100) {
                        pbLoading.setVisibility(View.VISIBLE);
                    } else {
                        if (pbLoading != null) {
                            pbLoading.setVisibility(View.INVISIBLE);
                        }
                    }
                    if (mOnLoadProgressChangeListener != null) {
                        mOnLoadProgressChangeListener.onProgressChange(progress);
                    }
                }
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // Confirming at once lets the page's alert() return without a native dialog. The
                // message is then read as a command, and text that is not JSON is shown in a plain
                // dialog instead.
                result.confirm();
                try {
                    handleAlertMessage(message);
                } catch (JSONException e) {
                    e.printStackTrace();
                    showAlert(message);
                }
                // Returning true tells the web view the alert has been handled, so it shows no
                // dialog of its own.
                return true;
            }

            //js调用上传图片
            @Override
            public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String captureType) {
                // Offers any openable content type; the chosen Uri comes back in onActivityResult
                // under request code 0, where mUploadFile receives it.
                Intent mIntent = new Intent("android.intent.action.GET_CONTENT");
                mIntent.addCategory("android.intent.category.OPENABLE");
                mIntent.setType("*/*");
                mUploadFile = uploadFile;
                startActivityForResult(Intent.createChooser(mIntent, "choose files"), 0);
            }
        });
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Cleared for each page so a flag set by the previous page cannot send share
                // presses to JavaScript functions the new page may not have.
                hasAlertShare = false;
                L.e("WebView loading url", url);
                // Every navigation, including redirects, goes through the store login check.
                checkIsYunStoreUrl(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Probes the page for custom sharing; a page that supports it answers through
                // alert("is_share_true"), which handleAlertMessage turns into hasAlertShare =
                // true.
                view.loadUrl("javascript:is_share()");
                super.onPageFinished(view, url);
            }
        });
        initShareDialog();
    }

    private void bindData() {
        mWebView.loadUrl(mUrl);
    }

    /**
     * Steps in order: the literal "is_share_true"; then a JSON parse, whose JSONException makes
     * onJsAlert show the raw text; then the older formats recognised by the raw text starting with
     * {"dh" or {"dz"; and finally the typed format read by ItemWebAlertBase. For example
     * {"dh":{"tel":"123"}} opens the dialer with 123.
     */
    protected void handleAlertMessage(String message) throws JSONException {
        L.e("js alert message ", message);
        if (message.equals("is_share_true")) {
            hasAlertShare = true;
        } else {
            JSONObject obj = new JSONObject(message);
            // The prefix test works on the raw text, so a payload with a space before the first
            // key, such as { "dh": ... }, falls through to the typed format.
            if (message.startsWith("{\"dh\"")) {
                String number = obj.getJSONObject("dh").getString("tel");
                makeCall(number);
            } else if (message.startsWith("{\"dz\"")) {
                handleAlertAddress(obj);
            } else {
                ItemWebAlertBase alert = ItemWebAlertBase.parse(message);
                // When ItemWebAlertBase.parse returns null, the message is silently ignored.
                if (alert != null) {
                    // closePage 1 goes back in the web history, or closes the activity when there
                    // is none; 2 always closes it; any other value dispatches on type.
                    if (alert.closePage == 1) {
                        if (mWebView.canGoBack()) {
                            mWebView.goBack();
                        } else {
                            mActivity.finish();
                        }
                    } else if (alert.closePage == 2) {
                        mActivity.finish();
                    } else {
                        switch (alert.type) {
                            case "getScanResult":         //二维码扫描
                                // The callback name is forwarded only when needResult is 1;
                                // otherwise an empty name is passed, and onActivityResult then
                                // skips the callback.
                                ActivityScanner.redirectToActivityForResult(mActivity, REQUEST_CODE_GET_QR_CODE, (alert.needResult == 1 ? alert.resultJs : ""));
                                break;
                            case "getPayBar":             //支付接口
                                handleAlertPay(alert, obj);
                                break;
                            case "getLocalImage":         //图片选择
                                handleAlertGetImage(alert);
                                break;
                            case "getNetworktype":        //获取网络
                                // The network type is handed to the page's callback as a
                                // single-quoted string argument.
                                mWebView.loadUrl("javascript:" + alert.resultJs + "('" + NetWorkUtils.getNetWorkType(mActivity) + "')");
                                break;
                            case "getLocation":           //获取位置
                                // getLocation returns JSON text, which is wrapped in single quotes
                                // and so reaches the page as a string it has to parse itself.
                                mWebView.loadUrl("javascript:" + alert.resultJs + "('" + getLocation() + "')");
                                break;
                            case "pushCall":
                                makeCall(alert.data.getString("phone"));    //打电话
                                break;
                            case "pushShareBar":          //分享
                            case "pushFriendCircleShare": //分享至微信朋友圈
                            case "pushWechatFriendShare": //分享至微信好友
                            case "pushWeiboShare":        //分享至微博
                                // All four share commands share one handler, which stores the
                                // content and then chooses the dialog or the platform by type.
                                this.handleAlertShare(alert);
                                break;
                            case "setShareInvisible":
                                // Hides the share button for the rest of this fragment's life;
                                // later page loads do not show it again.
                                layShare.setVisibility(View.INVISIBLE);
                                break;
                            case "pushNewWebview":        //创建新的WEBVIEW
                                ActivityBrowser.redirectToActivity(mActivity, alert.data.getString("url"), "");
                                break;
                            case "pushMessageList":
                                ActivityChatHistory.redirectToActivity(mActivity);      //打开消息列表
                                break;
                            case "pushKeyMODULE":
                                ActivityKeys.redirectToActivity(mActivity);
                                break;
                            case "pushMap":               //进入地图
                                handleAlertAddressNew(alert);
                                break;
                            case "pushNewsCategory":      //推送资讯分类
                                ActivityNewsList.redirectToActivity(mActivity, alert.data.getString("name"), alert.data.getInt("merchantId"), alert.data.getInt("merchantServiceId"));
                                break;
                            case "pushReservationMODULE":
                                ActivityOrderListOld.redirectToActivity(mActivity, alert.data.getString("name"), alert.data.getInt("merchantId"), alert.data.getInt("merchantServiceId"));
                                break;
                            case "pushMerchantForm":
                                this.openSingleOrder(alert.data.getInt("formId"), alert.data.getInt("merchantId"), alert.data.getInt("serviceId"));
                                break;
                            case "getUserSess":           //获取用户session
                                // The session value is given only to pages whose host matches the
                                // host of Constants.URL_ROOT, as checked by isAppHostUrl.
                                if (isAppHostUrl(mWebView.getUrl())) {
                                    mWebView.loadUrl("javascript:" + alert.resultJs + "('" + SPUtils.getInstance().getString("sess", "") + "')");
                                }
                                break;
                            case "pushActivityList":
                                ActivityEventList.redirectToActivity(mActivity);
                                break;
                            case "nearby":                // 领取优惠券
                                int merchantServiceId = alert.data.getInt("merchantServiceId");
                                int merchantId = alert.data.getInt("merchantId");
                                int couponsId = alert.data.getInt("couponsId");
                                this.getCoupons(merchantServiceId, merchantId, couponsId);
                                break;
                            case "pushInfoMODULE":        //切换到资讯
                                ActivityNewsList.redirectToActivity(mActivity, alert.data.getString("name"), alert.data.getInt("merchantId"), alert.data.getInt("merchantServiceId"));
                                break;
                            case "pushUserCoupons":       //切换到我的优惠
                                ActivityMyFavourable.redirectToActivity(mActivity);
                                break;
                            case "pushMerchantCouponsDetails"://跳转到优惠详情页
                                //展示优惠券详情
                                ActivityFavourableDetail.redirectToActivity(mActivity, alert.data.getInt("couponsId"), alert.data.getInt("merchantId"),
                                        alert.data.getInt("serviceId"), alert.data.getInt("detailedId"));
                                break;
                            case "pushMallMODULE":        //商家商城
                                ActivityBrowser.redirectToActivityYunStore(mActivity, alert.data.getString("link"), alert.data.getString("name"));
                                break;
                            case "pushCircleMODULE":      //商家圈子
                                ActivityCircleTopicList.redirectToActivity(mActivity, alert.data.getString("name"), alert.data.getInt("circleId"));
                                break;
                            case "pushTrendsMODULE":      //朋友圈帖子
                                // Passes this fragment's request queue to the chat screen.
                                ActivityChat.redirectToActivityHasTop(mActivity, mQueue, alert.data.getInt("circleId"), alert.data.getInt("topicId"), false);
                                break;
                            case "pushPublishCircle":     //发布朋友圈
                                ActivityCircleTopicPost.redirectToActivity(mActivity, alert.data.getString("name"), alert.data.getInt("circleId"), alert.data.getString("content"));
                                break;
                            case "pushServiceTab":        //切换到生活服务页
                                // Tab indexes 0 to 3 used by these four cases: service, life
                                // circle, coupons, user centre.
                                ActivitiesContainer.getInstance().finishAllActivitiesUntilHomePage(0);
                                break;
                            case "pushLifeCircleTab":     //切换到生活圈
                                ActivitiesContainer.getInstance().finishAllActivitiesUntilHomePage(1);
                                break;
                            case "pushNearByTab":         //切换到优惠劵
                                ActivitiesContainer.getInstance().finishAllActivitiesUntilHomePage(2);
                                break;
                            case "pushUserTab":           //切换到个人中心
                                ActivitiesContainer.getInstance().finishAllActivitiesUntilHomePage(3);
                                break;
                            case "pushAuthClub":          //进入社区
                                // ForceReg 1 always joins the club; any other value joins only
                                // when the stored garden_id is still 0.
                                if (alert.data.getInt("ForceReg") == 1) {
                                    this.joinGarden(alert.data.getInt("clubId"));
                                } else {
                                    if (SPUtils.getInstance().getInt("garden_id", 0) == 0) {
                                        this.joinGarden(alert.data.getInt("clubId"));
                                    }
                                }
                                break;
                            case "toast":                 //弹出提示
                            case "alert":                 //弹窗
                            case "obtainScore":           //获得积分
                                // These three types go straight to the global notifier with their
                                // type and data.
                                YLHGlobalNotifyTools.handleNotifyData(alert.type, alert.data);
                                break;
                            case "changeTitleColor":
                                // titleColor comes without '#', so "ff6600" becomes "#ff6600" for
                                // Color.parseColor.
                                layTitle.setBackgroundColor(Color.parseColor("#" + alert.data.getString("titleColor")));
                                break;
                            case "storeGoods":
                                ActivityMallGoodsDetail.redirectToActivity(mActivity, alert.data.getInt("storeId"), alert.data.getInt("goodsId"));
                                break;
                            case "appVrMODULE":
                                ActivityVrPlayer.redirectToActivityUrl(mActivity, alert.data.getString("vrVideoUrl"));
                                break;
                            default:
                                // An unrecognised type shows the raw message text in a dialog.
                                showAlert(message);
                                break;
                        }
                    }
                }
            }
        }
    }

    private void showAlert(String message) {
        DialogUtils.createAlertDialog(mActivity, message, null).show();
    }

    private boolean isAppHostUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String host = Uri.parse(url).getHost();
        return host != null && host.equalsIgnoreCase(Uri.parse(Constants.URL_ROOT).getHost());
    }

    /**
     * Host suffix test: "shop1.okapp.cc" matches, but "okapp.cc" itself does not, since the suffix
     * includes the leading dot.
     */
    private boolean isOkappHostUrl(String url) {
        String host = Uri.parse(url).getHost();
        return host != null && host.endsWith(".okapp.cc");
    }


    /**
     * ACTION_DIAL only opens the dialer with the number filled in; the user still has to place the
     * call.
     */
    private void makeCall(String number) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + number));
        startActivity(intent);
    }

    /**
     * 处理Alert的地址信息
     *
     * @param obj
     * @throws JSONException
     */
    private void handleAlertAddress(JSONObject obj) throws JSONException {
        String title = obj.getJSONObject("dz").getString("business_name");
        String address = obj.getJSONObject("dz").getString("address");
        double lat = obj.getJSONObject("dz").getDouble("coordinate_y");
        double lng = obj.getJSONObject("dz").getDouble("coordinate_x");
        String url = obj.getJSONObject("dz").getString("url");
        handleAddress(title, address, lat, lng, url);
    }

    /**
     * Newer address format from the "pushMap" command, with clearer key names; it ends in the same
     * handleAddress step.
     */
    private void handleAlertAddressNew(ItemWebAlertBase alert) throws JSONException {
        String title = alert.data.getString("clubname");
        String address = alert.data.getString("locationdesc");
        double lat = alert.data.getDouble("latitude");
        double lng = alert.data.getDouble("longitude");
        String url = alert.data.getString("baiduMapLink");
        handleAddress(title, address, lat, lng, url);
    }

    private void handleAddress(String title, String address, double lat, double lng, String url) {
        // Does nothing when either coordinate is exactly 0, which is what a missing position
        // gives.
        if (lat != 0 && lng != 0) {
            if (isBaiduMapAvailable()) {
                Intent intent;
                try {
                    // The map app intent is built from an intent: URI string with the title and
                    // address inserted as they are; a malformed URI is caught and only logged.
                    intent = Intent.getIntent("intent://map/marker?location=" + lat + "," + lng + "&title=" + title + "&content=" + address + "&src=示例科技|云乐汇#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end");
                    startActivity(intent);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
            } else {
                // Without the map app, the fallback link from the payload is opened with
                // ACTION_VIEW.
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            }
        }
    }

    /**
     * Reads the charge string from the top-level "param" key, not from alert.data. The wait dialog
     * stays open until onActivityResult gets Pingpp.REQUEST_CODE_PAYMENT, or any non-OK result.
     */
    private void handleAlertPay(ItemWebAlertBase alert, JSONObject obj) throws JSONException {
        dialogWait.show();
        mJSResultMethodName = alert.resultJs;
        String data = obj.getString("param");
        Pingpp.createPayment(mActivity, data);
    }

    private void handleAlertGetImage(final ItemWebAlertBase alert) throws JSONException {
        // "camera" limits the source to the camera; any other sourceType offers both camera and
        // album.
        String sourceType = alert.data.getString("sourceType");
        TuSDKUtils.GetPicListener mGetPicListener = new TuSDKUtils.GetPicListener() {
            @Override
            public void onTuCameraCaptured(final String imagePath) {
                dialogWait.show();
                // Each captured image is uploaded with the given path template, and
                // OnAlertImageUploadListener returns the uploaded URL to the page's callback.
                new TaskUploadImages(mQueue).startUpload(imagePath, "club/webjs/{year}{mon}/{day}/{time}{random}{.suffix}", new OnAlertImageUploadListener(alert.resultJs));
            }

            @Override
            public void onComponentError() {
                ToastUtils.show("获取图片失败");
            }
        };
        if ("camera".equals(sourceType)) {
            TuSDKUtils.getPicUseCamera(mActivity, mGetPicListener);
        } else {
            TuSDKUtils.getPicUseCameraAndAlbum(mActivity, mGetPicListener);
        }
    }


    /**
     * Asks LocationUtils for an update, then builds the JSON from the values currently stored in
     * preferences, defaulting to empty strings and 0.0 when nothing has been saved yet.
     */
    private String getLocation() throws JSONException {
        LocationUtils.getInstance().updateLocation();
        JSONObject location = new JSONObject();
        location.put("coutry", SPUtils.getInstance().getString("location_country", ""));
        location.put("longitude", SPUtils.getInstance().getFloat("location_longitude", 0.00f));
        location.put("latitude", SPUtils.getInstance().getFloat("location_latitude", 0.00f));
        location.put("administrativeArea", SPUtils.getInstance().getString("location_province", ""));
        location.put("city", SPUtils.getInstance().getString("location_city", ""));
        location.put("subLocality", SPUtils.getInstance().getString("location_district", ""));
        location.put("thoroughfare", SPUtils.getInstance().getString("location_street", ""));
        return location.toString();
    }

    /**
     * Requires title, content, img_ioc and url in the data. "pushShareBar" opens the dialog so the
     * user picks a target; the other three types share at once to their platform.
     */
    private void handleAlertShare(ItemWebAlertBase alert) throws JSONException {
        isAlertShare = true;
        mAlertShareTitle = alert.data.getString("title");
        mAlertShareContent = alert.data.getString("content");
        mAlertShareImage = alert.data.getString("img_ioc");
        mAlertShareUrl = alert.data.getString("url");
        switch (alert.type) {
            case "pushShareBar":
                mShareDialog.show();
                break;
            case "pushFriendCircleShare":
                share2WechatCircle();
                break;
            case "pushWechatFriendShare":
                share2Wechat();
                break;
            case "pushWeiboShare":
                share2Weibo();
                break;
        }

    }

    /**
     * 获取优惠券信息
     */
    protected void getCoupons(final int merchantServiceId, final int merchantId, final int couponsId) {
        dialogWait.show();
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("merchantServiceId", "" + merchantServiceId);
        params.put("merchantId", "" + merchantId);
        params.put("couponsId", "" + couponsId);
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/merchant/service/coupons/get-coupons-one", params,
                new VolleyUtils.OnResponseListener() {
                    @Override
                    public void onSuccess(String response) {
                        dialogWait.dismiss();
                        try {
                            ItemResponseBase responseBase = ItemResponseBase.parserBaseResponse(response);
                            if (responseBase.cn == 0) {
                                parserCouponData(responseBase.data, merchantServiceId, merchantId);
                            } else {
                                ToastUtils.show(responseBase.message);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(VolleyError error) {
                        dialogWait.dismiss();
                        ToastUtils.show(R.string.toast_network_error);
                    }
                });
    }

    /**
     * The detail screen gets the coupon id and detailedId from couponsData; the ids passed in are
     * handed on in the order merchantId, merchantServiceId.
     */
    protected void parserCouponData(JSONObject data, int merchantServiceId, int merchantId) throws JSONException {
        JSONObject obj = data.getJSONObject("couponsData");
        int id = obj.getInt("id");
        int detailedId = obj.getInt("detailedId");
        //展示优惠券详情
        ActivityFavourableDetail.redirectToActivity(mActivity, id, merchantId, merchantServiceId, detailedId);
    }

    /**
     * Joins the community given as gardenId. On cn 0 it shows the server message and passes the
     * data to ItemGarden.parserJoinGarden; otherwise it only shows the message.
     */
    private void joinGarden(int gardenId) {
        dialogWait.show();
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("communityId", "" + gardenId);
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/users/join-community", params,
                new VolleyUtils.OnResponseListener() {
                    @Override
                    public void onSuccess(String response) {
                        dialogWait.dismiss();
                        try {
                            ItemResponseBase responseBase = ItemResponseBase.parserBaseResponse(response);
                            if (responseBase.cn == 0) {
                                ToastUtils.show(responseBase.message);
                                ItemGarden.parserJoinGarden(responseBase.data);
                            } else {
                                ToastUtils.show(responseBase.message);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            ToastUtils.show(R.string.toast_network_error);
                        }
                    }

                    @Override
                    public void onError(VolleyError error) {
                        dialogWait.dismiss();
                        ToastUtils.show(R.string.toast_network_error);
                    }
                });
    }

    /**
     * 检查是否为商城链接，缺少登录信息时请求商城登录
     *
     * @param url
     */
    private void checkIsYunStoreUrl(String url) {
        if (isOkappHostUrl(url) && !url.contains("app.portal.example/app") && !url.contains("ylh.dev.app.okapp.cc/app") && !(url.contains("notify_url") && url.contains("alipay")) && (mStoreUrl == null || !url.startsWith(mStoreUrl))) {
            mStoreUrl = url;
            mStorePreUrl = String.format("%s.okapp.cc", url.split(".okapp.cc")[0]);
            DBCacheUtils.getInstance().getData(mStorePreUrl + mUser.id, new DBHelper.GetDbData() {
                @Override
                public void getData(String data) {
                    // Login is requested when no session is cached for this store and user, or
                    // when either cookie manager lacks a cookie for the store prefix.
                    if (TextUtils.isEmpty(data) || TextUtils.isEmpty(mCookieManager.getCookie(mStorePreUrl)) || TextUtils.isEmpty(mCookieManager2.getCookie(mStorePreUrl))) {
                        requestYunStoreData();
                    }
                }
            });
        }
    }

    /**
     * Posts the user id and the current time with a signature: the MD5 of a fixed prefix,
     * "&userId=", the user id and the time joined without a separator. For user 42 at time 1000
     * the hashed tail is "&userId=421000".
     */
    private void requestYunStoreData() {
        dialogWait.show();
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        int userId = mUser.id;
        params.put("userId", "" + userId);
        long time = System.currentTimeMillis();
        params.put("time", "" + time);
        String key = MD5Utils.md5("SIGN_SALT_PLACEHOLDER&userId=" + userId + time);
        params.put("sign", key);
        VolleyUtils.post(mQueue, mStorePreUrl + "/wxapps/yunlh/login", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                dialogWait.dismiss();
                try {
                    JSONObject obj = new JSONObject(response);
                    int cn = obj.getInt("code");
                    // On code 0 the "message" field holds the session id. It is set as sp_sid in
                    // both cookie managers and synced before mStoreUrl is reloaded, so the reload
                    // carries the cookie, and it is cached so later checks can skip the login.
                    if (cn == 0) {
                        String code = obj.getString("message");
                        mCookieManager.setCookie(mStorePreUrl, "sp_sid=" + code);
                        CookieSyncManager.getInstance().sync();
                        mCookieManager2.setCookie(mStorePreUrl, "sp_sid=" + code);
                        android.webkit.CookieSyncManager.getInstance().sync();
                        mWebView.loadUrl(mStoreUrl);
                        DBCacheUtils.getInstance().saveData(mStorePreUrl + mUser.id, code);
                    }
                } catch (JSONException e) {
                    ToastUtils.show(R.string.toast_network_error);
                }
            }

            @Override
            public void onError(VolleyError error) {
                dialogWait.dismiss();
                // A network failure still reloads the store page, this time without a new session
                // cookie.
                mWebView.loadUrl(mStoreUrl);
            }
        });
    }

    /**
     * Fetches the merchant form. On cn 0 the first parsed form opens the order screen; otherwise
     * the server message is shown.
     */
    private void openSingleOrder(final int formId, final int merchantId, final int serviceId) {
        dialogWait.show();
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("formId", "" + formId);
        params.put("merchantId", "" + merchantId);
        params.put("serviceId", "" + serviceId);
        VolleyUtils.post(mQueue, Constants.URL_ROOT + "/app/merchant/service/form/get-form", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                dialogWait.dismiss();
                try {
                    ItemResponseBase baseResponse = ItemResponseBase.parserBaseResponse(response);
                    List<ItemOrderForm> forms = ItemOrderForm.parser(baseResponse.data);
                    if (baseResponse.cn == 0) {
                        ActivityOrderCommit.redirectToActivity(mActivity, forms.get(0), merchantId, serviceId);
                    } else {
                        ToastUtils.show(baseResponse.message);
                    }
                } catch (JSONException e) {
                    ToastUtils.show(R.string.toast_network_error);
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError error) {
                dialogWait.dismiss();
                ToastUtils.show(R.string.toast_network_error);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lay_title_back:
                mActivity.finish();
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
                mShareDialog.dismiss();
                openWithBrowser();
                break;
            case R.id.lay_share_cancel:
                mShareDialog.dismiss();
                break;
            case R.id.lay_browser_share:
                share();
                break;
        }
    }

    private void share() {
        showDialog();
    }

    /**
     * Toggles the share dialog: a second press of the share button while it is showing closes it.
     */
    private void showDialog() {
        if (mShareDialog.isShowing()) {
            mShareDialog.dismiss();
        } else {
            mShareDialog.show();
        }
    }

    /**
     * 初始化分享对话框
     */
    private void initShareDialog() {
        ShareSDK.initSDK(mActivity, "YOUR_SHARESDK_APP_KEY");
        mShareDialog = new Dialog(mActivity, R.style.CustomDialog);
        ShareUtils.initShareDialog(mShareDialog, mActivity.getLayoutInflater(), this);


        mPlatformWeixin = ShareSDK.getPlatform(Wechat.NAME);
        mPlatformCircle = ShareSDK.getPlatform(WechatMoments.NAME);
        mPlatformWeibo = ShareSDK.getPlatform(SinaWeibo.NAME);

        mPlatformWeixin.setPlatformActionListener(mShareListener);
        mPlatformCircle.setPlatformActionListener(mShareListener);
        mPlatformWeibo.setPlatformActionListener(mShareListener);
    }

    /**
     * 分享至微信
     */
    private void share2Wechat() {
        // Share sources in order of priority: the page's last share command (used once), then the
        // page's own get_Share_wxhy function when it answered the probe, then fixed text. Nearby
        // pages share mTitle with the initial URL and shop image; other pages share the current
        // title and URL with no image.
        if (isAlertShare) {
            Wechat.ShareParams sp = ShareUtils.getShareParamsWeixin(mAlertShareTitle, mAlertShareContent, mAlertShareUrl, mAlertShareImage);
            isAlertShare = false;
            mPlatformWeixin.share(sp);
        } else {
            if (hasAlertShare) {
                mWebView.loadUrl("javascript:get_Share_wxhy()");
            } else {
                Wechat.ShareParams sp;
                if (mPageType == PageType.Nearby) {
                    sp = ShareUtils.getShareParamsWeixin("推荐一个好商家给你," + mTitle, "成为云乐汇会员商家优惠不限额领取，领取即可用！", mUrl, mShopImageUrl);
                } else {
                    sp = ShareUtils.getShareParamsWeixin(null, mWebView.getTitle(), mWebView.getUrl(), "");
                }
                mPlatformWeixin.share(sp);
            }
        }
    }


    /**
     * 分享至微信朋友圈
     */
    private void share2WechatCircle() {
        // Same priority as share2Wechat, calling get_Share_pyq on the page. The Moments parameters
        // have no separate text, so the page's content field is not used here.
        if (isAlertShare) {
            WechatMoments.ShareParams sp = ShareUtils.getShareParamsCircle(mAlertShareTitle, mAlertShareUrl, mAlertShareImage);
            isAlertShare = false;
            mPlatformCircle.share(sp);
        } else {
            if (hasAlertShare) {
                mWebView.loadUrl("javascript:get_Share_pyq()");
            } else {
                WechatMoments.ShareParams sp;
                if (mPageType == PageType.Nearby) {
                    sp = ShareUtils.getShareParamsCircle(mTitle + " 商家优惠不限额领取，领取即可用！", mUrl, mShopImageUrl);
                } else {
                    sp = ShareUtils.getShareParamsCircle(mWebView.getTitle(), mWebView.getUrl(), null);
                }
                mPlatformCircle.share(sp);
            }
        }
    }

    /**
     * 分享至微博
     */
    private void share2Weibo() {
        // Same priority as share2Wechat, calling get_Share_weibo on the page. For commands from
        // the page, Weibo receives the content text instead of the title.
        if (isAlertShare) {
            SinaWeibo.ShareParams sp = ShareUtils.getShareParamsWeibo(mAlertShareContent, mAlertShareUrl, mAlertShareImage);
            isAlertShare = false;
            mPlatformWeibo.share(sp);
        } else {
            if (hasAlertShare) {
                mWebView.loadUrl("javascript:get_Share_weibo()");
            } else {
                SinaWeibo.ShareParams sp;
                if (mPageType == PageType.Nearby) {
                    sp = ShareUtils.getShareParamsWeibo(mTitle + " 商家优惠不限额领取，领取即可用！", mUrl, mShopImageUrl);
                } else {
                    sp = ShareUtils.getShareParamsWeibo(mWebView.getTitle(), mWebView.getUrl(), null);
                }
                mPlatformWeibo.share(sp);
            }
        }
    }

    /**
     * 复制链接
     */
    private void copyLink() {
        // Copies the URL currently shown, which after navigation can differ from the initial mUrl.
        ClipboardManager cmb = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("simple text", mWebView.getUrl());
        cmb.setPrimaryClip(clip);
        ToastUtils.show(R.string.toast_share_copy_link_success);
    }

    private void openWithBrowser() {
        // Opens the initial mUrl, not the page currently shown, in an external viewer.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(mUrl));
        startActivity(intent);
    }

    /**
     * 分享结果监听器
     */
    private class OnSharePlatformActionListener implements PlatformActionListener {

        @Override
        public void onError(Platform plat, int action, Throwable t) {
            t.printStackTrace();
        }

        @Override
        public void onComplete(Platform plat, int action, HashMap<String, Object> res) {

        }

        @Override
        public void onCancel(Platform plat, int action) {

        }
    }

    /**
     * Carries the page's callback name for one upload. A single uploaded image closes the wait
     * dialog and passes its URL to the callback in single quotes; a failed upload or failed key
     * request shows a toast.
     */
    private class OnAlertImageUploadListener implements TaskUploadImages.OnUploadImagesListener {
        private String mJSMethodName;

        public OnAlertImageUploadListener(String jsMethodName) {
            mJSMethodName = jsMethodName;
        }

        @Override
        public void onGetUpYunSecretSuccess(String upyunPolicy, String upyunSignature) {

        }

        @Override
        public void onGetUpYunSecretFail() {
            dialogWait.dismiss();
            ToastUtils.show("图片上传失败");
        }

        @Override
        public void onSingleSuccess(int count, int total, String newUrl) {
            dialogWait.dismiss();
            mWebView.loadUrl("javascript:" + mJSMethodName + "('" + newUrl + "')");
        }

        @Override
        public void onUploadImageError(String error) {
            dialogWait.dismiss();
            ToastUtils.show("图片上传失败");
        }

        @Override
        public void onSuccess(List<String> imageUrls) {

        }

        @Override
        public void onCancelSuccess() {

        }
    }

    /**
     * 检查百度地图
     */
    @SuppressLint("SdCardPath")
    private boolean isBaiduMapAvailable() {
        // Treats Baidu Map as installed when its package data directory exists at this fixed path.
        File f = new File("/data/data/com.baidu.BaiduMap");
        return f.exists();
    }

    /**
     * Hosts implement this to follow loading progress; it is only called while the web view has a
     * non-empty URL.
     */
    public interface OnLoadProgressChangeListener {
        void onProgressChange(int progress);
    }

    /**
     * Can be set before or after the view exists, because the field is read on every progress
     * event.
     */
    public void setOnProgress(OnLoadProgressChangeListener listener) {
        mOnLoadProgressChangeListener = listener;
    }

    /**
     * 返回键功能<br/>
     * 当有父Activity时，若用户触摸了返回键，用户可以在Fragment内部退回上一页面
     */
    public boolean onBackButtonClick() {
        if (this.mWebView != null && this.mWebView.canGoBack()) {
            this.mWebView.goBack();
            return true;
        } else {
            return false;
        }
    }

    /**
     * 加载指定的URL
     *
     * @param url 指定的URL
     */
    public void loadUrl(String url) {
        this.mWebView.loadUrl(url);
    }
}
