// Stand-in for ShareSDK (not served here): cn.sharesdk.tencent.qq.QQ, the name and share parameters of QQ.
package cn.sharesdk.tencent.qq;

import cn.sharesdk.framework.Platform;

public class QQ {

    public static final String NAME = "QQ";

    public static class ShareParams extends Platform.ShareParams {
    }
}
