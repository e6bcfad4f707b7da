/*
 * Holds server addresses and run-mode flags read from app resources. The choice between the dev
 * and normal URL follows the dev-server preference in SPUtils.
 */
package com.drasavia.yunlehui;

import com.drasavia.yunlehui.tools.SPUtils;

/**
 * 全局常量：服务器地址（res/values/config.xml 中的设置）、运行模式
 */
public class Constants {

    /** 服务器根地址，不带结尾的 "/" */
    public static String URL_ROOT = getRootUrl();

    /** 智能家居服务地址 */
    public static String URL_SMART = getSmartUrl();

    /** 预约说明页地址 */
    public static String EXPLAIN_URL = "";

    /** 引导页版本，比保存的版本高时显示引导页 */
    public static final int GUIDE_PAGE_VERSION = 1;

    /**
     * 根据是否为开发服务器返回根地址
     */
    public static String getRootUrl() {
        return App.getInstance().getString(SPUtils.getInstance().getIsDevServer() ? R.string.url_root_dev : R.string.url_root);
    }

    public static String getSmartUrl() {
        return App.getInstance().getString(SPUtils.getInstance().getIsDevServer() ? R.string.url_smart_dev : R.string.url_smart);
    }

    /**
     * 是否为测试登录（测试帐号自动登录）
     */
    public static boolean isTestIn() {
        // Read from resources on every call, not cached.
        return App.getInstance().getResources().getBoolean(R.bool.test_in);
    }

    /**
     * 是否为调试模式（可切换服务器、打印日志）
     */
    public static boolean isDebugMode() {
        return App.getInstance().getResources().getBoolean(R.bool.debug_mode);
    }
}
