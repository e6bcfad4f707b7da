/*
 * Shows the lower, web-based part of the goods detail page and a pull-down hint. Load progress
 * from the web view drives the progress bar of the hosting ActivityMallGoodsDetail. The activity
 * loads content with loadUrl and toggles the hint with showPullText, and both rely on views found
 * in onCreateView.
 */
package com.drasavia.yunlehui.mall.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import com.drasavia.yunlehui.R;
import com.drasavia.yunlehui.mall.activity.ActivityMallGoodsDetail;
import com.drasavia.yunlehui.widget.verticalslideview.VerticalSlideWebView;

public class FragmentMallGoodsDetailWeb extends Fragment {
    private ActivityMallGoodsDetail mActivity;
    private View mView;
    //VIEW
    private TextView tvPull;
    private VerticalSlideWebView mWebView;

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_mall_goods_detail_web, null);
        initVariable();
        initView();
        return mView;
    }

    private void initVariable() {
        mActivity = (ActivityMallGoodsDetail) getActivity();
    }

    private void initView() {
        tvPull = (TextView) mView.findViewById(R.id.tv_mall_goods_detail_web_pull);
        mWebView = (VerticalSlideWebView) mView.findViewById(R.id.wv_mall_goods_detail);
        initWebView();
    }

    private void initWebView() {
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar is hidden at 100 percent or while the web view has no URL yet. Otherwise
                // it is shown with the current value, e.g. 40.
                if (newProgress == 100 || TextUtils.isEmpty(mWebView.getUrl())) {
                    mActivity.setWebProgressBarStatus(false,0);
                } else {
                    mActivity.setWebProgressBarStatus(true,newProgress);
                }
            }
        });
    }

    public void showPullText(boolean show) {
        tvPull.setText(show ? getString(R.string.txt_mall_goods_detail_pull_down_to_top) : "");
    }

    public void loadUrl(String url) {
        // Needs onCreateView to have run first, since mWebView is found there.
        mWebView.loadUrl(url);
    }
}
