// Stand-in for ShareSDK (not served here): cn.sharesdk.framework.ShareSDK, one Platform per name.
package cn.sharesdk.framework;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class ShareSDK {

    private static final Map<String, Platform> platforms = new HashMap<>();

    /**
     * This body is empty, so the app key is ignored; ShareSDK initializes itself with it.
     */
    public static void initSDK(Context context, String appKey) {
    }

    public static synchronized Platform getPlatform(String name) {
        Platform platform = platforms.get(name);
        if (platform == null) {
            platform = new Platform(name);
            platforms.put(name, platform);
        }
        return platform;
    }
}
