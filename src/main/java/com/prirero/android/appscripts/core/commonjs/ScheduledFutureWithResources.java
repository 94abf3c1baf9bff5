/*
 * Decorates a ScheduledFuture: every call except cancel is delegated unchanged, and cancel also
 * runs the dispose callback once the wrapped task is cancelled.
 */
package com.prirero.android.appscripts.core.commonjs;

import androidx.annotation.NonNull;

import com.prirero.android.utils.function.Callback;

import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A scheduled JS task together with the resources its function holds: cancelling the task frees
 * them through the dispose callback.
 */
public class ScheduledFutureWithResources<V> implements ScheduledFuture<V> {

    private final ScheduledFuture<V> scheduledFuture;
    /**
     * May be null; cancel then only cancels the wrapped task.
     */
    private final Callback disposeResources;

    public ScheduledFutureWithResources(ScheduledFuture<V> scheduledFuture, Callback disposeResources) {
        this.scheduledFuture = scheduledFuture;
        this.disposeResources = disposeResources;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // Cancelling first means a task that has not started yet will not run after its resources
        // are freed.
        boolean cancelled = scheduledFuture.cancel(mayInterruptIfRunning);
        if (disposeResources != null) {
            // Runs whatever cancelled reports, so cancelling an already finished task still frees
            // the resources.
            disposeResources.call();
        }
        return cancelled;
    }

    @Override
    public long getDelay(@NonNull TimeUnit unit) {
        return scheduledFuture.getDelay(unit);
    }

    @Override
    public int compareTo(@NonNull Delayed other) {
        // Ordering follows the wrapped task's delay, so the wrapper sorts among other delayed
        // items.
        return scheduledFuture.compareTo(other);
    }

    @Override
    public boolean isCancelled() {
        return scheduledFuture.isCancelled();
    }

    @Override
    public boolean isDone() {
        return scheduledFuture.isDone();
    }

    @Override
    public V get() throws InterruptedException, ExecutionException {
        // After cancel this throws CancellationException, as the wrapped future does.
        return scheduledFuture.get();
    }

    @Override
    public V get(long timeout, @NonNull TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        return scheduledFuture.get(timeout, unit);
    }
}
