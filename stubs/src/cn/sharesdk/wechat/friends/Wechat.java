// Stand-in for ShareSDK (not served here): cn.sharesdk.wechat.friends.Wechat, the name and share parameters of WeChat friends.
package cn.sharesdk.wechat.friends;

import cn.sharesdk.framework.Platform;

public class Wechat {

    public static final String NAME = "Wechat";

    public static class ShareParams extends Platform.ShareParams {
    }
}
