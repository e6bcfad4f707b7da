// Stand-in for ShareSDK (not served here): cn.sharesdk.sina.weibo.SinaWeibo, the name and share parameters of Sina Weibo.
package cn.sharesdk.sina.weibo;

import cn.sharesdk.framework.Platform;

public class SinaWeibo {

    public static final String NAME = "SinaWeibo";

    public static class ShareParams extends Platform.ShareParams {
    }
}
