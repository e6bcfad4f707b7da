/*
 * Delegates to StringUtils.md5, giving the same 32-character lowercase hex MD5 of the UTF-8 text.
 */
package com.drasavia.yunlehui.utils.volleyimagecache;

import com.drasavia.yunlehui.utils.StringUtils;

public class MD5Utils {

    public static String md5(String text) {
        return StringUtils.md5(text);
    }
}
