package com.prirero.android.appscripts.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.annotation.WorkerThread;

import com.annimon.stream.function.Supplier;
import com.prirero.android.appscripts.core.commonjs.ScheduledFutureWithResources;
import com.prirero.android.appscripts.core.context.MapAdapter;
import com.prirero.android.appscripts.core.context.WritableArray;
import com.prirero.android.appscripts.core.jscallback.AsFunction;
import com.prirero.android.appscripts.core.jscallback.AsFunctionWithResources;
import com.prirero.android.models.AppScriptInfo;
import com.prirero.android.models.JsSources;
import com.prirero.android.utils.concurrent.VoidCallable;
import com.prirero.android.utils.function.Callback;

import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.SingleTransformer;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

/**
 * Entry point for running app scripts on the JS engine's event loops.
 */
public interface AsExecutor {
    /**
     * Looks up the executor through JsEngine on every call instead of caching it, so callers get
     * whatever executor the engine currently holds.
     */
    static AsExecutor getInstance() {
        return JsEngine.getInstance().getAsExecutor();
    }
    /**
     * Cleans all JS scripts & reruns JS engine, clears uncommitted changes,
     * but saves all read data in cache. Looks similar to fresh app run.
     */
    void reInitInstance() throws ExecutionException;

    /**
     * Clean all JS scripts & cache the JS engine, clears uncommitted changes and cached data.
     */
    @WorkerThread
    void killInstance() throws ExecutionException;

    /**
     * Clean JS scripts & cache.
     */
    @WorkerThread
    void cleanJsScriptsCache() throws ExecutionException;

    /**
     * Callback-based overloads. New code uses performScript, which returns a Single.
     */
    @Deprecated
    void runScript(@Nullable final AppScriptInfo appScript, final String function, final Object argsObject, final OnScriptExecutedCallBack callback);
    @Deprecated
    void runScript(@Nullable final AppScriptInfo appScript, final String function, final Object argsObject);
    @Deprecated
    void runScript(@Nullable final AppScriptInfo appScript);
    @Deprecated
    void runScript(@Nullable final AppScriptInfo appScript, final OnScriptExecutedCallBack callback);

    /**
     * Runs the script and tells the listener its result as JSON text, or its error message.
     */
    @Deprecated
    default void runScript(@Nullable final AppScriptInfo appScript, final Listener listener) {
        runScript(appScript, (OnScriptExecutedCallBack) new AsAbstractCallback() {
            @Override
            public void onResult(String jsonResult) {
                listener.onResult(jsonResult);
            }

            @Override
            public void onError(String error) {
                listener.onError(error);
            }
        });
    }

    /**
     * Runs the script and hands its error (as a one-element array) or its result (as a map) to
     * the callback's success methods.
     */
    @Deprecated
    default void runScript(@Nullable final AppScriptInfo appScript, final com.prirero.android.appscripts.core.context.Callback<?> callback) {
        runScript(appScript, new OnScriptExecutedCallBack() {
            @Override
            public void onSuccessResult(Object results) {
                callback.success(new MapAdapter(results), results);
            }

            @Override
            public void onErrorResult(Throwable err) {
                WritableArray errMessage = new WritableArray();
                errMessage.add(err instanceof ErrorResultException ? ((ErrorResultException) err).getJsErrorResult() : (err != null ? err.getMessage() : null));
                callback.success(errMessage, null);
            }
        });
    }

    /**
     * Result of a script run as text: its result as JSON, or its error message.
     */
    interface Listener {
        void onResult(String jsonResult);

        void onError(String error);
    }
    /**
     * Blocks the calling thread until the script finishes. Any failure surfaces as a Throwable, so
     * callers must catch Throwable rather than Exception.
     */
    @Deprecated
    Object runScriptSynchronously(final AppScriptInfo appScript, final String function,
                                  final Object argsObject) throws Throwable;
    @Deprecated
    Object runScriptSynchronously(final AppScriptInfo appScript) throws Throwable;
    @Deprecated
    Object runScriptSynchronously(String scriptName, Map<String, Object> argsMap, String functionName) throws Throwable;
    /**
     * Same as the overload above, but bounded by timeout. Besides a script error, this can throw
     * InterruptedException and ErrorResultException.
     */
    @Deprecated
    Object runScriptSynchronously(String scriptName, Map<String, Object> argsMap, String functionName, int timeout)
            throws InterruptedException, Throwable, ErrorResultException;
    @Deprecated
    void executeAppScriptsWorker(VoidCallable task);
    @Deprecated
    void runScript(String scriptName, Map<String, Object> argsMap, String functionName, OnScriptExecutedCallBack callback);

    /**
     * Run specified script once for each running event loop. If for whatever reason event loops are changed cancelAll()
     * or restarted, the script is not dispatched but EventLoopChangedException returned instead.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    void executeOnEachEventLoopSync(String function, VoidCallable f) throws ExecutionException;

    @Deprecated
    @VisibleForTesting
    Future<?> executeFunctionOnEventLoop(AsFunction fn, Object[] args);

    /**
     * dispose is handed over together with fn. The returned future carries the resources alongside
     * the scheduled work.
     */
    ScheduledFutureWithResources<?> scheduleInGlobalScope(AsFunctionWithResources fn, Callback dispose, long delay);

    @Deprecated
    @NonNull
    Future<?> executeFunctionOnEventLoop(@NonNull final ScheduledExecutorService eventLoop,
                                         @NonNull final AsFunction fn, @NonNull final Object[] args);

    @Deprecated
    Future<?> executeFunctionOnCurrentEventLoop(AsFunction fn, Object[] args);

    @Deprecated
    ScheduledExecutorService getCurrentEventLoopExecutorService();

    /**
     * Schedule on current js event loop.
     */
    <V> ScheduledFuture<V> scheduleOnCurrentEventLoop(Callable<V> callable, long delay);

    /**
     * Create an onWorker chain using js event loop scheduler
     */
    Scheduler getCurrentJsEventLoopScheduler();

    /**
     * Get the scheduler that should be used for running workers.
     * Returns random (but constant) js event loop scheduler.
     */
    @VisibleForTesting
    Scheduler getRandomJsEventLoopScheduler();

    /**
     * Get the js scheduler (io + js loop thread).
     */
    Scheduler getJsWorkersScheduler();

    /**
     * Single-based counterpart to the runScript and runScriptSynchronously overloads. The result
     * or error is delivered through the Single instead of a callback.
     */
    Single<Object> performScript(String scriptName, Map<String, Object> params, String function);

    /**
     * Run callback on some event loop thread.
     */
    <V> Future<V> executeOnEventLoop(Callable<V> callable);

    /**
     * app may be null, as in the matching runScript overloads.
     */
    Single<Object> performScript(@Nullable AppScriptInfo app);

    Single<Object> performScript(@Nullable AppScriptInfo app, String function, Object params);

    <T> SingleTransformer<T, T> applyJsSchedulers();

    /**
     * Run given task on rx scheduler using current loop when dealing with deprecated stuff like `executeAppScriptsWorker`
     */
    @Deprecated
    void executeAppScriptsWorker(Supplier<Object[]> task, @NonNull AsFunction fn);

    /**
     * Never returns null, so it can be logged or concatenated directly.
     */
    @NonNull
    String getDebugInfo();

    /**
     * Lets tests replace the script sources the executor runs.
     */
    @VisibleForTesting
    void setAppScripts(JsSources appScripts);
}
