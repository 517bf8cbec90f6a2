package com.zf.util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPools {

    public static ThreadPoolExecutor newThreadPool(int maxThreads, int maxKeepAliveTimeSeconds) {
        // Core size is 1 and the queue is unbounded, so extra tasks wait in the queue instead of
        // being rejected.
        return new ThreadPoolExecutor(1, maxThreads, maxKeepAliveTimeSeconds, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    }

}
