/*
 * Shows an article page inside a Tencent smtt WebView and lets the user share or reopen it.
 * Callers start it with redirectToActivity, which packs the URL, image URL, title and id into
 * intent extras. onCreate then reads those extras, finds the views and builds the share dialog,
 * attaches the click handlers, and configures and loads the page, in that order. The title, URL
 * and image URL fields are read again later by the share methods, which build per-platform
 * parameters for ShareSDK; results come back through this activity's PlatformActionListener
 * callbacks. The back key steps through the WebView's history before leaving the page.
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
import android.view.View;
import android.widget.ProgressBar;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.tools.ShareUtils;
import com.drasavia.yunlehui.utils.ToastUtils;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.util.HashMap;

/**
 * 文章详情页面WebView
 */
@SuppressLint("SetJavaScriptEnabled")
public class ActivityNewsDetail extends BaseActivity implements View.OnClickListener, PlatformActionListener {
    /**
     * ShareSDK
     */
    private Dialog mShareDialog;
    private Activity mActivity;
    /**
     * The three platforms are fetched in initShareDialog, and each reports its share results back
     * to this activity.
     */
    private Platform mPlatformWeixin, mPlatformCircle, mPlatformWeibo;
    /**
     * Intent跳转参数
     */
    private static final String NEWS_TITLE = "newsTitle", NEWS_URL = "newUrl", NEWS_IMAGE = "newsImageUrl", NEWS_ID =
            "newsId";
    /**
     * WebView分享参数
     */
    private String url, imageUrl, title;
    /**
     * View
     * 标题栏返回、分享菜单
     */
    private View layTitleBack, btnShare;
    /**
     * WebView
     */
    private WebView mWebView;
    /**
     * 进度条
     */
    private ProgressBar mProgressBar;

    /**
     * 跳转
     *
     * @param fromActivity       打开请求页面
     * @param shareAndInfoLinkId 文章链接
     */
    public static void redirectToActivity(Context fromActivity, String shareAndInfoLinkId, String imgUrl, String
            newsTitle, long id) {
        // FLAG_ACTIVITY_NEW_TASK lets the caller pass any Context, such as an application context.
        // Android requires this flag when the Context is not an Activity.
        Intent intent = new Intent(fromActivity, ActivityNewsDetail.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(NEWS_URL, shareAndInfoLinkId);
        intent.putExtra(NEWS_IMAGE, imgUrl);
        intent.putExtra(NEWS_TITLE, newsTitle);
        intent.putExtra(NEWS_ID, id);
        fromActivity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_detail);
        // The order matters. initView calls initShareDialog, which passes mActivity to
        // ShareSDK.initSDK, so initVariable must run first to set it. initListener uses the views
        // that initView looks up, so it must come after initView.
        initVariable();
        initView();
        initListener();
        bindData();
    }

    private void initVariable() {
        mActivity = this;
        url = getIntent().getStringExtra(NEWS_URL);
        imageUrl = getIntent().getStringExtra(NEWS_IMAGE);
        title = getIntent().getStringExtra(NEWS_TITLE);
    }

    private void initView() {
        layTitleBack = findViewById(R.id.lay_title_back);
        btnShare = findViewById(R.id.lay_title_share);
        mProgressBar = (ProgressBar) findViewById(R.id.pb_news_detail);
        mWebView = (WebView) findViewById(R.id.wv_news_detail);
        initShareDialog();
    }

    private void initListener() {
        layTitleBack.setOnClickListener(this);
        btnShare.setOnClickListener(this);
    }

    private void bindData() {
        mWebView.loadUrl(url);
        // Each override only calls super, so page loading and resource handling keep the default
        // WebViewClient behaviour.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public void onLoadResource(WebView view, String s) {
                super.onLoadResource(view, s);
            }
        });

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress runs from 0 to 100. The bar stays visible below 100 and is hidden at
                // 100. For example, a value of 40 shows the bar and a value of 100 hides it.
                mProgressBar.setProgress(newProgress);
                if (mProgressBar != null && newProgress != 100) {
                    mProgressBar.setVisibility(View.VISIBLE);
                } else if (mProgressBar != null) {
                    mProgressBar.setVisibility(View.GONE);
                }
            }
        });

        WebSettings s = mWebView.getSettings();
        s.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);//只要本地有，无论是否过期，或者no-cache，都使用缓存中的数据
        s.setBuiltInZoomControls(false); //不显示缩放控件
        s.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL); //支持内容重新布局
        //设置自适应屏幕，两者合用
        s.setUseWideViewPort(true);  //将图片调整到适合webview的大小
        s.setLoadWithOverviewMode(true); // 缩放至屏幕的大小
        //Webkit内核
        s.setUserAgentString("Mozilla/5.0 (Linux; U; Android 2.3.6; zh-cn; GT-S5660 Build/GINGERBREAD) " +
                "AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1 yunsite/0.1");
        // JavaScript is enabled here, which is why the class carries the SetJavaScriptEnabled
        // suppression.
        s.setJavaScriptEnabled(true); // 设置支持javascript脚本
        mWebView.requestFocus(); //触摸焦点起作用
        mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);
        mWebView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        mWebView.setDrawingCacheEnabled(true);
    }

    private void initShareDialog() {
        // The SDK is initialised with this activity before any getPlatform call, and the platforms
        // below are looked up only after that.
        ShareSDK.initSDK(mActivity, "YOUR_SHARESDK_APP_KEY");
        mShareDialog = new Dialog(this, R.style.CustomDialog);
        ShareUtils.initShareDialog(mShareDialog, getLayoutInflater(), this);
        mPlatformWeixin = ShareSDK.getPlatform(Wechat.NAME);
        mPlatformCircle = ShareSDK.getPlatform(WechatMoments.NAME);
        mPlatformWeibo = ShareSDK.getPlatform(SinaWeibo.NAME);
        // All three platforms use this activity as their listener, so onComplete, onError and
        // onCancel below receive results from all of them.
        mPlatformWeixin.setPlatformActionListener(this); // 设置分享事件回调
        mPlatformCircle.setPlatformActionListener(this); // 设置分享事件回调
        mPlatformWeibo.setPlatformActionListener(this); // 设置分享事件回调

    }


    private void share2Wechat() {
        Wechat.ShareParams mParamsWeixin = new Wechat.ShareParams();
        // The share type is set to web page, so the title, text, URL and image URL are sent
        // together as a link share.
        mParamsWeixin.setShareType(Platform.SHARE_WEBPAGE);
        mParamsWeixin.setTitle(title);
        mParamsWeixin.setText("从云乐汇分享了一篇文章给您");
        mParamsWeixin.setUrl(url);
        mParamsWeixin.setImageUrl(imageUrl);
        mPlatformWeixin.share(mParamsWeixin);
    }

    private void share2WechatCircle() {
        // These parameters carry the title, URL and image, but they set no text, unlike the Wechat
        // parameters above.
        WechatMoments.ShareParams mParamsCircle = new WechatMoments.ShareParams();
        mParamsCircle.setShareType(Platform.SHARE_WEBPAGE);
        mParamsCircle.setTitle(title);
        mParamsCircle.setUrl(url);
        mParamsCircle.setImageUrl(imageUrl);
        mPlatformCircle.share(mParamsCircle);
    }

    private void share2Weibo() {
        SinaWeibo.ShareParams mParamsWeibo = new SinaWeibo.ShareParams();
        // No share type or URL field is set, so the title and link are folded into the text. For
        // example, a title of A gives a text containing 《A》 followed by the url.
        mParamsWeibo.setText("从云乐汇分享了一篇文章,《" + title + "》," + url);
        mParamsWeibo.setImageUrl(imageUrl);
        mPlatformWeibo.share(mParamsWeibo);
    }

    private void copyLink() {
        ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // This copies the WebView's current URL, not the url extra. After the user follows links
        // inside the page, the copied link can differ from the one the share methods send.
        ClipData clip = ClipData.newPlainText("simple text", mWebView.getUrl());
        cmb.setPrimaryClip(clip);
        ToastUtils.show(R.string.toast_share_copy_link_success);
    }

    private void openWithBrowser() {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        // This uses the url extra rather than the current page. The implicit VIEW action lets the
        // system choose which app opens it.
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }


    @Override
    public void onClick(View v) {
        // The back and share ids come from the title bar. Each share-option id dismisses the
        // dialog before acting, so the dialog is not left open over a browser, a toast or a share
        // screen.
        switch (v.getId()) {
            case R.id.lay_title_back:
                finish();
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
                mShareDialog.dismiss();
                openWithBrowser();
                break;
            case R.id.lay_share_cancel:
                mShareDialog.dismiss();
                break;
        }
    }


    /**
     * Successful shares and cancelled shares are ignored. Only onError gives the user feedback.
     */
    @Override
    public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
    }

    @Override
    public void onError(Platform platform, int i, Throwable throwable) {
        // Errors from any of the three platforms land here and produce the same error toast,
        // whichever platform failed.
        throwable.printStackTrace();
        ToastUtils.show(R.string.toast_share_error);
    }

    @Override
    public void onCancel(Platform platform, int i) {
    }

    @Override
    public void onBackPressed() {
        // The back key first walks back through pages opened inside the WebView. Only once there
        // is no history left does it fall through to the default behaviour and close the activity.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
