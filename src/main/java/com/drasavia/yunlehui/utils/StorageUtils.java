/*
 * Reports the free bytes on primary external storage as the available block count times the block
 * size, both taken as longs.
 */
package com.drasavia.yunlehui.utils;

import android.os.Environment;
import android.os.StatFs;

public class StorageUtils {

    /**
     * sdcard可用空间（字节）
     */
    public static long getAvailableBlocks() {
        StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        return statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong();
    }
}
