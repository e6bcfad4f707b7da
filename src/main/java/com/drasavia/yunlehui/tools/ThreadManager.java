package com.drasavia.yunlehui.tools;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 后台任务线程池
 */
public class ThreadManager {
    private static ExecutorService mPoolProxy;

    /**
     * Synchronized so that concurrent first calls still create only one pool.
     */
    public static synchronized ExecutorService getPoolProxy() {
        if (mPoolProxy == null) {
            // A cached pool reuses idle threads and starts new ones without limit.
            mPoolProxy = Executors.newCachedThreadPool();
        }
        return mPoolProxy;
    }
}
