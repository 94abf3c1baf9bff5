package com.prirero.android.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import timber.log.Timber;

/**
 * A background task: {@link #doInBackground} runs off the main thread and may throw; its result
 * goes to {@link #onSuccess} or its failure to {@link #onError}, both on the main thread.
 * {@link #onPreExecute} runs on the calling thread before the work is queued. A cancelled task
 * reports neither success nor error, except that a failure caused by the cancellation itself still
 * reaches onError (which may check {@link #isCancelled()}).
 */
public abstract class AsyncTask<Params, Progress, Result> {

    private final AtomicBoolean started = new AtomicBoolean();
    private final AtomicBoolean cancelled = new AtomicBoolean();
    private volatile Future<?> future;

    protected abstract Result doInBackground(Params... params) throws Exception;

    protected void onPreExecute() {
    }

    protected void onSuccess(Result result) {
    }

    protected void onError(Throwable e) {
        Timber.w(e, "%s failed", getClass().getName());
    }

    protected void onProgressUpdate(Progress... values) {
    }

    /** Hands progress to {@link #onProgressUpdate} on the main thread. */
    @SafeVarargs
    protected final void publishProgress(final Progress... values) {
        if (!isCancelled()) {
            ThreadManager.runOnMainThread(() -> onProgressUpdate(values));
        }
    }

    public final boolean isCancelled() {
        return cancelled.get();
    }

    /**
     * @return false when the task had already been cancelled.
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        boolean changed = cancelled.compareAndSet(false, true);
        Future<?> running = future;
        if (running != null) {
            running.cancel(mayInterruptIfRunning);
        }
        return changed;
    }

    /** Runs on the shared pool, in parallel with other tasks. */
    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> execute(Params... params) {
        return executeOnExecutor(ThreadManager.getParallelExecutor(), params);
    }

    /** Runs on the single serial thread, after the tasks queued there before. */
    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> executeSerial(Params... params) {
        return executeOnExecutor(ThreadManager.getSerialExecutor(), params);
    }

    /** Runs on the single thread kept for Couchbase Lite work. */
    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> executeForCbl(Params... params) {
        return executeOnExecutor(ThreadManager.getCblExecutor(), params);
    }

    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> executeOnExecutor(Executor executor, final Params... params) {
        if (!started.compareAndSet(false, true)) {
            throw new IllegalStateException("A task can be executed only once");
        }
        onPreExecute();
        Runnable work = () -> {
            if (isCancelled()) {
                return;
            }
            try {
                final Result result = doInBackground(params);
                ThreadManager.runOnMainThread(() -> {
                    if (!isCancelled()) {
                        onSuccess(result);
                    }
                });
            } catch (final Throwable e) {
                ThreadManager.runOnMainThread(() -> onError(e));
            }
        };
        if (executor instanceof ExecutorService) {
            future = ((ExecutorService) executor).submit(work);
        } else {
            executor.execute(work);
        }
        return this;
    }
}
