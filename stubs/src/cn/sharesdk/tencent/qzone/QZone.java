// Stand-in for ShareSDK (not served here): cn.sharesdk.tencent.qzone.QZone, the name and share parameters of QQ zone.
package cn.sharesdk.tencent.qzone;

import cn.sharesdk.framework.Platform;

public class QZone {

    public static final String NAME = "QZone";

    public static class ShareParams extends Platform.ShareParams {
    }
}
