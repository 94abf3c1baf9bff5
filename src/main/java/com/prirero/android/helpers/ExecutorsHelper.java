package com.prirero.android.helpers;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;

/** Executor factories. */
public final class ExecutorsHelper {

    private ExecutorsHelper() {
    }

    /**
     * One thread that runs tasks in order, now or delayed. Cancelled delayed tasks leave the queue
     * at once.
     */
    public static ScheduledThreadPoolExecutor newSingleThreadScheduledExecutor(ThreadFactory threadFactory) {
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, threadFactory);
        executor.setRemoveOnCancelPolicy(true);
        return executor;
    }
}
