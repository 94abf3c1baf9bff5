package com.prirero.android.concurrent;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The executors the app's background tasks run on: a pool for parallel work, one thread for serial
 * work and one thread for Couchbase Lite work. They are shut down while an active event is torn
 * down and created again afterwards.
 */
public final class ThreadManager {

    private static final int PARALLEL_THREADS = Math.max(2, Math.min(4, Runtime.getRuntime().availableProcessors()));

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private static ExecutorService parallelExecutor;
    private static ExecutorService serialExecutor;
    private static ExecutorService cblExecutor;

    static {
        initializeExecutors();
    }

    private ThreadManager() {
    }

    /**
     * Creates every executor that is missing or shut down; running ones are kept.
     */
    public static synchronized void initializeExecutors() {
        if (parallelExecutor == null || parallelExecutor.isShutdown()) {
            parallelExecutor = Executors.newFixedThreadPool(PARALLEL_THREADS, namedFactory("task-pool"));
        }
        if (serialExecutor == null || serialExecutor.isShutdown()) {
            serialExecutor = Executors.newSingleThreadExecutor(namedFactory("task-serial"));
        }
        if (cblExecutor == null || cblExecutor.isShutdown()) {
            cblExecutor = Executors.newSingleThreadExecutor(namedFactory("task-cbl"));
        }
    }

    /**
     * Lets the running tasks finish and refuses new ones until initializeExecutors is called.
     */
    public static synchronized void shutDownExecutors() {
        parallelExecutor.shutdown();
        serialExecutor.shutdown();
        cblExecutor.shutdown();
    }

    public static synchronized ExecutorService getParallelExecutor() {
        initializeExecutors();
        return parallelExecutor;
    }

    public static synchronized ExecutorService getSerialExecutor() {
        initializeExecutors();
        return serialExecutor;
    }

    public static synchronized ExecutorService getCblExecutor() {
        initializeExecutors();
        return cblExecutor;
    }

    /** Runs the runnable on the main thread: at once when already there, else posted. */
    public static void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    private static ThreadFactory namedFactory(final String prefix) {
        final AtomicInteger count = new AtomicInteger();
        return runnable -> {
            Thread thread = new Thread(runnable, prefix + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }
}
