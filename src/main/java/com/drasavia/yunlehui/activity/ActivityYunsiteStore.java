/*
 * Shows a store site inside an embedded WebView after logging the current user in to that site. On
 * creation it reads the base URL and title from the launching intent. It then looks up a session
 * id cached locally under that URL plus the user id. If one is found, the id is set as the sp_sid
 * cookie and the mall page loads directly; otherwise requestData posts a signed login request, and
 * on success it stores the cookie, caches the session and loads the mall. A failed login swaps the
 * web view for a retry layout, and a share dialog sends the current page to social platforms or an
 * external browser.
 */
package com.drasavia.yunlehui.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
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
import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.db.DBUtil;
import com.drasavia.yunlehui.entity.ItemUser;
import com.drasavia.yunlehui.tools.DialogUtils;
import com.drasavia.yunlehui.tools.SPUtils;
import com.drasavia.yunlehui.tools.ShareUtils;
import com.drasavia.yunlehui.tools.VolleyUtils;
import com.drasavia.yunlehui.utils.ToastUtils;
import com.drasavia.yunlehui.utils.volleyimagecache.MD5Utils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is the click listener for both its own title bar and the share dialog's views, and
 * it receives ShareSDK result callbacks for all three platforms.
 */
public class ActivityYunsiteStore extends BaseActivity implements View.OnClickListener, PlatformActionListener {
    /**
     * Extra keys written by redirectToActivity and read back in initVariable.
     */
    public static final String INTENT_URL = "INTENT_URL";
    public static final String INTENT_TITLE = "INTENT_TITLE";
    /**
     * Base site URL: paths such as /wxapps/mall are appended to it, and it is also the prefix of
     * the local session cache key.
     */
    private String mUrl;
    private WebView mWebView;
    private LinearLayout layShare;
    private LinearLayout layClose;
    private TextView tvTitle;
    private ProgressBar pbLoading;

    private Dialog mShareDialog;
    private Platform mPlatformWeixin;//微信好友
    private Platform mPlatformCircle;//微信朋友圈
    private Platform mPlatformWeibo;//新浪微博
    /**
     * These share params are rebuilt on every share from the page currently shown, not kept
     * between shares.
     */
    private Wechat.ShareParams mParamsWeixin;
    private WechatMoments.ShareParams mParamsCircle;
    private SinaWeibo.ShareParams mParamsWeibo;

    private String mTitle;

    private RequestQueue mQueue;
    private ItemUser user;

    /**
     * Progress dialog created lazily on the first login attempt and reused by later retries.
     */
    private Dialog dialog;
    /**
     * Shown in place of the web view when login fails; it holds the retry button.
     */
    private LinearLayout layFail;
    private LinearLayout layTryAgain;
    private CookieManager manager;

    /**
     * An empty or null url only shows a toast and starts nothing. FLAG_ACTIVITY_NEW_TASK lets
     * callers without an activity context, such as services, start this screen.
     */
    public static void redirectToActivity(Context context, String url, String title) {
        if (TextUtils.isEmpty(url)) {
            ToastUtils.show(R.string.toast_store_empty_url);
        } else {
            Intent intent = new Intent(context, ActivityYunsiteStore.class);
            intent.putExtra(INTENT_URL, url);
            intent.putExtra(INTENT_TITLE, title);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The order matters: init needs the URL, user and queue from initVariable and the views
        // from initView, and setListener needs those views to be found first.
        initVariable();
        initView();
        setListener();
        init();
    }

    @Override
    protected void onDestroy() {
        if (mQueue != null) {
            // Stops the dispatcher threads of the queue created in initVariable, so no further
            // queued work is dispatched after the screen is gone.
            mQueue.stop();
        }
        super.onDestroy();
    }

    private void initVariable() {
        mUrl = getIntent().getStringExtra(INTENT_URL);
        mQueue = Volley.newRequestQueue(this);
        mTitle = getIntent().getStringExtra(INTENT_TITLE);
        // The id of this user becomes part of the session cache key, so each user of the device
        // keeps a separate store session.
        user = SPUtils.getInstance().getCurrentUser();
    }

    private void initView() {
        setContentView(R.layout.activity_yunstorer);
        mWebView = (WebView) findViewById(R.id.wv_browser_content);
        layShare = (LinearLayout) findViewById(R.id.lay_browser_share);
        layClose = (LinearLayout) findViewById(R.id.lay_browser_close);
        tvTitle = (TextView) findViewById(R.id.tv_browser_title);
        pbLoading = (ProgressBar) findViewById(R.id.pb_browser_progress);

        layFail = (LinearLayout) findViewById(R.id.lay_store_fail);
        layTryAgain = (LinearLayout) findViewById(R.id.lay_store_try);

        //设置ProgressBar的最大值
        pbLoading.setMax(100);
        //设置ProgressBar为自定义的水平进度条的样式
        pbLoading.setProgressDrawable(getResources().getDrawable(R.drawable.color_store_progressbar));

    }

    private void setListener() {
        layClose.setOnClickListener(this);
        layShare.setOnClickListener(this);
        layTryAgain.setOnClickListener(this);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void init() {
        tvTitle.setText(mTitle);
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false keeps every link inside this WebView instead of handing it to
                // another app.
                return false;
            }

            @SuppressLint("NewApi")
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

        });

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                pbLoading.setProgress(newProgress);
                // The bar stays visible while loading and hides at completion; for example, 45
                // shows it and 100 hides it. INVISIBLE keeps its layout space, so the page does
                // not jump.
                if (pbLoading != null && newProgress != 100) {
                    pbLoading.setVisibility(View.VISIBLE);
                } else if (pbLoading != null) {
                    pbLoading.setVisibility(View.INVISIBLE);
                }
            }
        });

        WebSettings webSetting = mWebView.getSettings();
        webSetting.setJavaScriptEnabled(true);        //启用支持javascript
        // With no cache, every page is fetched from the network.
        webSetting.setCacheMode(WebSettings.LOAD_NO_CACHE);    //设置缓存
        webSetting.setBuiltInZoomControls(false);    //关闭内置缩放控件
        webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        // Together with overview mode, a wide viewport zooms the page out to fit the screen width.
        webSetting.setUseWideViewPort(true);
        webSetting.setLoadWithOverviewMode(true);    //适应屏幕，内容将自动缩放

        // A fixed user agent string is sent with every request this WebView makes.
        webSetting.setUserAgentString("Mozilla/5.0 (Linux; U; Android 2.3.6; zh-cn; GT-S5660 Build/GINGERBREAD) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1 yunsite/2");
        // createInstance must run before the CookieSyncManager.getInstance calls in the callbacks
        // below; getInstance throws IllegalStateException if no instance was created.
        CookieSyncManager.createInstance(ActivityYunsiteStore.this);
        manager = CookieManager.getInstance();
        /**
         * 做本地数据保存,从本地获取数据,如果没有数据从网络请求
         */
        DBUtil.getData(mUrl + user.id, new DBUtil.GetDbData() {
            @Override
            public void getData(String message) {
                // An empty or null cached value means no session is stored, so a network login is
                // needed.
                if (TextUtils.isEmpty(message)) {
                    requestData();
                } else {
                    // The cookie is set and synced before loadUrl so the first mall request
                    // already carries sp_sid.
                    manager.setCookie(mUrl, "sp_sid=" + message);
                    //同步cookie
                    CookieSyncManager.getInstance().sync();
                    mWebView.loadUrl(mUrl + "/wxapps/mall");
                }
            }
        });
        // The share dialog must exist before the share button calls showDialog.
        initShareDialog();
    }

    /**
     * Runs on a cache miss and again whenever the retry layout is tapped.
     */
    private void requestData() {
        if (dialog == null) {
            dialog = DialogUtils.createProgressDialog(ActivityYunsiteStore.this, null);
        }
        dialog.show();
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        int userId = SPUtils.getInstance().getCurrentUser().id;
        params.put("userId", userId + "");
        long time = System.currentTimeMillis();
        params.put("time", time + "");
        // The signature is the MD5 of the salt text, then "userId=" and the id, with the time
        // appended directly and no separator; for user 7 at time 1000 the text ends in
        // "userId=71000". The server must rebuild the same text.
        StringBuilder sb = new StringBuilder();
        sb.append("YOUR_SIGN_SALT&");
        sb.append("userId=").append(userId);
        sb.append(time);
        String sign = MD5Utils.md5(sb.toString());    //签名
        params.put("sign", sign);
        VolleyUtils.post(mQueue, mUrl + "/wxapps/yunlh/login", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String message) {

                dialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(message);
                    int code = jsonObject.getInt("code");
                    // A code of 0 means success, and the "message" field then carries the session
                    // id.
                    if (code == 0) {

                        String sessionId = jsonObject.getString("message");
                        manager.setCookie(mUrl, "sp_sid=" + sessionId);

                        //同步cookie
                        CookieSyncManager.getInstance().sync();
                        mWebView.setVisibility(View.VISIBLE);
                        layFail.setVisibility(View.GONE);
                        mWebView.loadUrl(mUrl + "/wxapps/mall");
                        // The session is cached only after a successful login, so the next launch
                        // skips the network request.
                        DBUtil.saveData(mUrl + user.id, sessionId);
                    } else {
                        mWebView.setVisibility(View.GONE);
                        layFail.setVisibility(View.VISIBLE);
                        ToastUtils.show(R.string.toast_network_error);
                    }
                } catch (JSONException e) {
                    ToastUtils.show(R.string.toast_network_error);
                }
            }

            @Override
            public void onError(VolleyError error) {
                dialog.dismiss();
                mWebView.setVisibility(View.GONE);
                layFail.setVisibility(View.VISIBLE);
                ToastUtils.show(R.string.toast_network_error);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps through the web history; with no history left, the default handling
        // closes the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (mWebView != null && mWebView.canGoBack()) {
                mWebView.goBack();
                return true;
            } else {
                return super.onKeyDown(keyCode, event);
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lay_browser_close:
                finish();
                break;
            case R.id.lay_browser_share:
                share();
                break;
            case R.id.lay_store_try:
                requestData();
                break;

            //以下为share dialog
            case R.id.lay_share_weixin:
                mShareDialog.dismiss();
                share2Wechat();
                break;
            case R.id.lay_share_circle:
                mShareDialog.dismiss();
                share2WechatCircle();
                break;
            case R.id.lay_share_weibo:
                mShareDialog.dismiss();
                share2Weibo();
                break;
            case R.id.lay_share_browser:
                mShareDialog.dismiss();
                openWithBrower();
                break;
            case R.id.lay_share_cancel:
                mShareDialog.dismiss();
                break;
        }
    }

    private void share() {
        showDialog();
    }

    /**
     * Tapping the share button again while the dialog is open closes it.
     */
    private void showDialog() {
        if (mShareDialog.isShowing()) {
            mShareDialog.dismiss();
        } else {
            mShareDialog.show();
        }
    }

    /**
     * 初始化分享dialog
     */
    private void initShareDialog() {
        // The SDK must be initialised before getPlatform is called below.
        ShareSDK.initSDK(this, "YOUR_SHARESDK_APPKEY");
        mShareDialog = new Dialog(this, R.style.CustomDialog);
        ShareUtils.initShareDialog(mShareDialog, getLayoutInflater(), this);

        mPlatformWeixin = ShareSDK.getPlatform(Wechat.NAME);
        mPlatformCircle = ShareSDK.getPlatform(WechatMoments.NAME);
        mPlatformWeibo = ShareSDK.getPlatform(SinaWeibo.NAME);
        // All three platforms report to this activity's onCancel, onComplete and onError.
        mPlatformWeixin.setPlatformActionListener(this);
        mPlatformCircle.setPlatformActionListener(this);
        mPlatformWeibo.setPlatformActionListener(this);
    }

    /**
     * 微信分享文字
     */
    private void share2Wechat() {
        // The page URL currently shown is shared, not mUrl, so the user shares whatever page they
        // navigated to.
        mParamsWeixin = ShareUtils.getShareParamsWeixin(null, mTitle, mWebView.getUrl(), (String) null);
        mPlatformWeixin.share(mParamsWeixin);
    }

    /**
     * 分享到微信朋友圈
     */
    private void share2WechatCircle() {
        mParamsCircle = ShareUtils.getShareParamsCircle(mTitle, mWebView.getUrl(), null);
        mPlatformCircle.share(mParamsCircle);
    }

    /**
     * 分享到新浪微博
     */
    private void share2Weibo() {
        mParamsWeibo = ShareUtils.getShareParamsWeibo(mTitle, mWebView.getUrl(), null);
        mPlatformWeibo.share(mParamsWeibo);
    }

    /**
     * 用浏览器打开
     */
    private void openWithBrower() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        String url = mWebView.getUrl();
        // Before any page has loaded there is no URL, so nothing is opened.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    /**
     * Share results are only logged; the user is given no feedback.
     */
    @Override
    public void onCancel(Platform platform, int action) {
        Log.i("---取消分享---", "" + platform);
    }

    @Override
    public void onComplete(Platform platform, int action, HashMap<String, Object> result) {
        Log.i("---分享完成---", "" + platform);
    }

    @Override
    public void onError(Platform plat, int action, Throwable t) {
        t.printStackTrace();
        Log.i("---分享错误---", plat + " wrong" + t.getMessage());
    }
}
