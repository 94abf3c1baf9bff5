package com.prirero.android.appscripts.core;

import androidx.annotation.NonNull;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread factory of the app scripts pools: threads are named "{pool name}-{pool no}-thread-{no}"
 * so the JS threads can be told apart in logs and debug info.
 */
public class JsDefaultThreadFactory implements ThreadFactory {

    public static final String JS_WORKERS_THREAD_POOL_NAME = "js-workers-pool";

    private static final AtomicInteger poolNumber = new AtomicInteger(1);
    private final AtomicInteger threadNumber = new AtomicInteger(1);
    private final int poolNo = poolNumber.getAndIncrement();

    protected String getThreadPoolName() {
        return JS_WORKERS_THREAD_POOL_NAME;
    }

    @Override
    public Thread newThread(@NonNull Runnable runnable) {
        Thread thread = new Thread(runnable, getThreadPoolName() + "-" + poolNo + "-thread-" + threadNumber.getAndIncrement());
        if (thread.isDaemon()) {
            thread.setDaemon(false);
        }
        if (thread.getPriority() != Thread.NORM_PRIORITY) {
            thread.setPriority(Thread.NORM_PRIORITY);
        }
        return thread;
    }
}
