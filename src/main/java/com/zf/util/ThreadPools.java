package com.zf.util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPools {

    public static ThreadPoolExecutor newThreadPool(int maxThreads, int maxKeepAliveTimeSeconds) {
        // Up to maxThreads run at once, as an unbounded queue never makes a pool grow past its core
        // size; extra tasks wait in the queue instead of being rejected, and idle threads end.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(maxThreads, maxThreads, maxKeepAliveTimeSeconds, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }

}
