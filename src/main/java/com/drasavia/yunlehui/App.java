/*
 * Application entry point. It records itself as a static instance, sets up analytics, the file
 * downloader and the chat client in `onCreate`, and exposes a lazily built, app-wide Volley
 * request queue. `initX5` starts the browser core on demand.
 */
package com.drasavia.yunlehui;

import android.app.Application;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMOptions;
import com.liulishuo.filedownloader.FileDownloader;
import com.tencent.smtt.sdk.QbSdk;
import com.umeng.analytics.MobclickAgent;

/**
 * 全局Application：保存实例、公用的请求队列，初始化各个SDK
 */
public class App extends Application {

    private static App sInstance;

    private RequestQueue mRequestQueue;

    public static App getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before SDK setup. `getInstance` returns null until this runs, and Constants reads
        // resources through it.
        sInstance = this;
        // 友盟统计
        MobclickAgent.setScenarioType(this, MobclickAgent.EScenarioType.E_UM_NORMAL);
        // 文件下载（视频新闻）
        FileDownloader.setup(this);
        // 聊天（环信）的初始化：由聊天模块在此接入
        EMClient.getInstance().init(this, new EMOptions());
    }

    /**
     * 初始化腾讯X5浏览器内核
     */
    public void initX5() {
        // Both callbacks are empty, so the result of the initialisation is not acted on here.
        QbSdk.initX5Environment(this, new QbSdk.PreInitCallback() {
            @Override
            public void onCoreInitFinished() {
            }

            @Override
            public void onViewInitFinished(boolean isX5Core) {
            }
        });
    }

    /**
     * Built with the application context on first use and shared after that.
     */
    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(this);
        }
        return mRequestQueue;
    }
}
