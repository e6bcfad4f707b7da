// Stand-in for ShareSDK (not served here): cn.sharesdk.wechat.moments.WechatMoments, the name and share parameters of WeChat moments.
package cn.sharesdk.wechat.moments;

import cn.sharesdk.framework.Platform;

public class WechatMoments {

    public static final String NAME = "WechatMoments";

    public static class ShareParams extends Platform.ShareParams {
    }
}
