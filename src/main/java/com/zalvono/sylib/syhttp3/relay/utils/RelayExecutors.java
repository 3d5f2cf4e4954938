package com.zalvono.sylib.syhttp3.relay.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread pools for relay work, with threads named after the caller's tag.
 */
public final class RelayExecutors {
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();

    private RelayExecutors() {
    }

    /**
     * A pool sized like AsyncTask's: a few core threads, more while busy, idle ones end after
     * 30 seconds.
     */
    public static ExecutorService newAsyncTaskExecutor(String tag) {
        int core = Math.max(2, Math.min(CPU_COUNT - 1, 4));
        ThreadPoolExecutor executor = new ThreadPoolExecutor(core, core, 30, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), newThreadFactory(tag));
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    private static ThreadFactory newThreadFactory(final String tag) {
        final AtomicInteger count = new AtomicInteger(1);
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, tag + " #" + count.getAndIncrement());
            }
        };
    }
}
