/*
 * Runs app scripts through a JS engine supplied by subclasses, on a set of single-thread event
 * loops plus a fixed pool of worker threads. Construction creates the loops, binds each loop
 * thread to its own executor in a thread-local, then starts the engine; shutdown reverses this,
 * engine first, then unbinding and stopping the executors. Every runScript overload funnels into
 * runScript(code, params, path, callback), which checks the script and the enabled flag before
 * handing off to runScriptInner. performScript wraps these calls in an Rx Single, and
 * runScriptSynchronously blocks on a latch. Code already on a loop thread reaches its own loop
 * through the thread-local, while other callers get an idle or random loop.
 */
package com.prirero.android.appscripts.core;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.annotation.WorkerThread;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.annimon.stream.function.Consumer;
import com.annimon.stream.function.Supplier;
import com.google.common.base.MoreObjects;
import com.google.common.base.Verify;
import com.prirero.android.appscripts.core.commonjs.ScheduledFutureWithResources;
import com.prirero.android.appscripts.core.context.AsEvent;
import com.prirero.android.appscripts.core.jscallback.AsFunction;
import com.prirero.android.appscripts.core.jscallback.AsFunctionWithResources;
import com.prirero.android.appscripts.core.utils.CallableDecorator;
import com.prirero.android.appscripts.core.utils.LoggingCallableDecorator;
import com.prirero.android.helpers.ExecutorsHelper;
import com.prirero.android.models.AppScriptInfo;
import com.prirero.android.models.AppScripts;
import com.prirero.android.models.JsSources;
import com.prirero.android.utils.concurrent.ThrowingCountDownLatch;
import com.prirero.android.utils.concurrent.VoidCallable;
import com.prirero.android.utils.function.Callback;

import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleTransformer;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import timber.log.Timber;

public abstract class BaseAsExecutor implements AsExecutor {

    /**
     * Shared empty argument array for functions scheduled without arguments in
     * scheduleInGlobalScope.
     */
    private static final Object[] EMPTY_ARGS = new Object[]{};
    /**
     * Number of event loops created per executor; it defaults to the processor count and is read
     * only in initializeExecutorServices, so setJsLoopThreadsCount affects only executors built
     * afterwards.
     */
    private static int JS_LOOP_THREADS_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * Size of the fixed worker pool, also the processor count.
     */
    private static int JS_WORKER_THREADS_COUNT = Runtime.getRuntime().availableProcessors();

    /**
     * One single-thread scheduled executor per loop; getEventLoopExecutorService reads it and
     * shutdownExecutorServices clears it, both under the instance lock.
     */
    private List<ScheduledThreadPoolExecutor> eventLoopExecutorServices;
    private ExecutorService workersExecutorService;
    private JsSources appScripts = null;
    /**
     * On each loop thread this holds the executor that owns that thread; on worker threads and any
     * other thread it is null.
     */
    private ThreadLocal<ScheduledThreadPoolExecutor> threadLocalExecutor = new ThreadLocal<>();

    protected BaseAsExecutor() {
        initialize();
    }

    protected void initialize() {
        initializeExecutorServices();
        initializeJsEngine();
    }

    protected abstract void initializeJsEngine();

    protected void initializeExecutorServices() {
        eventLoopExecutorServices = new ArrayList<>();

        for (int i = 0; i < JS_LOOP_THREADS_COUNT; i++) {
            ScheduledThreadPoolExecutor executor =
                    ExecutorsHelper.newSingleThreadScheduledExecutor(
                            new EventLoopThreadFactory());

            eventLoopExecutorServices.add(executor);

            // The binding task is the first one queued on this single-thread loop, so it runs
            // before any later task there, and those tasks can find their loop through
            // getCurrentEventLoopExecutorService.
            executeOnEventLoop(executor, () -> threadLocalExecutor.set(executor));
        }
        // Worker threads get no thread-local binding, so getCurrentEventLoopExecutorService fails
        // its check when called on them.
        workersExecutorService = Executors.newFixedThreadPool(
                JS_WORKER_THREADS_COUNT,
                new JsDefaultThreadFactory());

        Timber.w("Initializing ex-rs " + getStateInfo());
    }

    @WorkerThread
    protected void shutdown() throws ExecutionException {
        shutdownJsEngine();
        shutdownExecutorServices();
    }

    private void shutdownExecutorServices() throws ExecutionException {
        Timber.w("Cleaning-up  ex-rs " + getStateInfo());
        // This must run before the loops are shut down, because executeOnEventLoop skips a
        // shut-down loop; it waits up to 5 seconds per loop.
        executeOnEachEventLoopSync("clean-up executors refs", () -> threadLocalExecutor.remove());
        // Workers get shutdownNow, which interrupts running tasks and drops queued ones, while the
        // loops below get shutdown, which lets already submitted tasks finish.
        workersExecutorService.shutdownNow();
        Stream.of(eventLoopExecutorServices).forEach(ScheduledThreadPoolExecutor::shutdown);
        synchronized (this) {
            // Emptying the list makes later getEventLoopExecutorService calls fail its verify
            // check instead of handing out a stopped loop.
            eventLoopExecutorServices.clear();
        }
    }

    @CallSuper
    protected void shutdownJsEngine() throws ExecutionException {
        // Clears every pending timeout held by the engine's time-out provider, then the shared
        // event state.
        getJsEngine()
                .getTimeOutProvider()
                .clearAll();
        AsEvent.cleanShared();

    }

    /**
     * Prefers the first loop with no task running and falls back to a random one when every loop
     * is busy. With four loops where loops 0 and 1 are running tasks and loop 2 is idle, loop 2 is
     * returned; with all four busy, nextInt(0, 4) picks any index from 0 to 3.
     */
    protected synchronized ScheduledExecutorService getEventLoopExecutorService() {
        // Fails after shutdown has cleared the list, or if no loops were created.
        Verify.verify(
                !eventLoopExecutorServices.isEmpty(),
                "No event loops found: " + getStateInfo());

        for (ScheduledThreadPoolExecutor executor : eventLoopExecutorServices) {
            if (executor.getActiveCount() == 0) {
                return executor;
            }
        }

        int randomLoop = ThreadLocalRandom.current().nextInt(0, eventLoopExecutorServices.size());
        return eventLoopExecutorServices.get(randomLoop);
    }

    protected synchronized ExecutorService getWorkersExecutorService() {
        return workersExecutorService;
    }

    @Override
    public ScheduledExecutorService getCurrentEventLoopExecutorService() {
        // Only a loop thread has a bound executor; on any other thread this is null and the verify
        // throws.
        ScheduledThreadPoolExecutor scheduledExecutor = threadLocalExecutor.get();
        Verify.verifyNotNull(
                scheduledExecutor,
                "No context found for thread: " + getDebugInfo());

        return scheduledExecutor;
    }

    @NonNull
    protected JsEngine<?, ?> getJsEngine() {
        return JsEngine.getInstance();
    }

    /**
     * Subclasses can override this to supply their own wrapper around the caller's callback.
     */
    protected JsDoneToJavaCallBack asJsToJavaCallBack(OnScriptExecutedCallBack doneToJava) {
        return new JsDoneToJavaCallBack(doneToJava);
    }

    @NonNull
    private OnScriptExecutedCallBack getEmitRxSingleCallBack(SingleEmitter<Object> emitter) {
        return new OnScriptExecutedCallBack() {
            @Override
            public void onSuccessResult(Object results) {
                emitter.onSuccess(results);
            }

            @Override
            public void onErrorResult(Throwable err) {
                emitter.onError(err);
            }
        };
    }

    /**
     * Single.create runs the lambda once per subscriber, so each subscription runs the script
     * again; the callback turns the script's result or error into the Single's success or error.
     */
    private Single<Object> createSingle(Consumer<OnScriptExecutedCallBack> performScript) {
        return Single.create(
                emitter -> {
                    OnScriptExecutedCallBack callBack = getEmitRxSingleCallBack(emitter);
                    performScript.accept(callBack);
                });
    }

    abstract protected void runScriptInner(
            String scriptCode,
            Map<String, Object> params,
            String jsApiPath,
            JsDoneToJavaCallBack doneToJava);

    @Override
    public void runScript(String scriptCode, Map<String, Object> params, String jsApiPath, OnScriptExecutedCallBack doneToJava) {
        // The callback is wrapped first, so the early rejections below reach the caller through
        // the same wrapper as normal results.
        JsDoneToJavaCallBack doneToJavaWrapper = asJsToJavaCallBack(doneToJava);
        // Neither a null script nor disabled app scripts reach runScriptInner; both report an
        // error message and return.
        if (scriptCode == null) {
            doneToJavaWrapper.handleErrorResult("Unable to execute null script for path: " + jsApiPath);
            return;
        }
        if (!getAppScripts().appScriptsEnabled()) {
            doneToJavaWrapper.handleErrorResult("App Script is not enabled");
            return;
        }
        runScriptInner(scriptCode, params, jsApiPath, doneToJavaWrapper);
    }

    @Override
    public Single<Object> performScript(String scriptCode, Map<String, Object> params, String jsApiPath) {
        return createSingle(cb -> runScript(scriptCode, params, jsApiPath, cb));
    }

    @Override
    public void runScript(@Nullable AppScriptInfo scriptInfo, String extraKey, Object extraValue, OnScriptExecutedCallBack doneToJava) {
        // A null script info goes to the callback as an IllegalArgumentException before any source
        // is read.
        if (scriptInfo == null) {
            doneToJava.onErrorResult(new IllegalArgumentException("Nothing to execute, script info is null"));
            return;
        }
        // Only an IOException from reading the script source is routed to the callback; other
        // exceptions propagate to the caller.
        try {
            String jsSourceCode = getJsSourceCode(scriptInfo);
            Map<String, Object> args = withExtra(scriptInfo, extraKey, extraValue);
            runScript(jsSourceCode, args, scriptInfo.getJsPath(), doneToJava);
        } catch (IOException e) {
            doneToJava.onErrorResult(e);
        }
    }

    @Override
    public Single<Object> performScript(@Nullable AppScriptInfo scriptInfo, String extraKey, Object extraValue) {
        return createSingle(cb -> runScript(scriptInfo, extraKey, extraValue, cb));
    }

    @NonNull
    private String getJsSourceCode(@Nullable AppScriptInfo scriptInfo) throws IOException {
        return getAppScripts().getJsSourceCode(scriptInfo.getJsPath());
    }

    /**
     * Adds one extra argument only when both key and value are non-null, and puts it into a fresh
     * copy so the script info's own params map stays unchanged; a null params map becomes an empty
     * one. Example: params {a=1}, key "b", value 2 gives a new map {a=1, b=2} while the info keeps
     * {a=1}. Otherwise the info's own map is returned as is, possibly null.
     */
    protected Map<String, Object> withExtra(AppScriptInfo scriptInfo, String extraKey, Object extraValue) {
        Map<String, Object> args;
        if (extraKey != null && extraValue != null) {
            // the extra value is put into a copy of the script's params map
            args = new HashMap<>(MoreObjects.firstNonNull(scriptInfo.getParams(), new HashMap<String, Object>(1, 1.0F)));
            args.put(extraKey, toJsArg(extraValue));

        } else {
            args = scriptInfo.getParams();
        }
        return args;
    }

    /**
     * Hook for converting the extra value before it goes into the arguments; here the value passes
     * through unchanged.
     */
    protected Object toJsArg(Object value) {
        return value;
    }

    @Override
    public void runScript(@Nullable AppScriptInfo scriptInfo) {
        // Errors are only logged and success is ignored.
        runScript(scriptInfo, null, null, createErrorLoggingCallBack(scriptInfo));
    }

    @Override
    public void runScript(@Nullable AppScriptInfo scriptInfo, OnScriptExecutedCallBack doneToJava) {
        runScript(scriptInfo, null, null, doneToJava);
    }

    @Override
    public Single<Object> performScript(@Nullable AppScriptInfo scriptInfo) {
        return createSingle(cb -> runScript(scriptInfo, cb));
    }

    @Override
    public void runScript(@Nullable AppScriptInfo scriptInfo, String extraKey, Object extraValue) {
        OnScriptExecutedCallBack doneToJava = createErrorLoggingCallBack(scriptInfo);
        runScript(scriptInfo, extraKey, extraValue, doneToJava);
    }

    @NonNull
    private OnScriptExecutedCallBack createErrorLoggingCallBack(@Nullable AppScriptInfo scriptInfo) {
        return new OnScriptExecutedCallBack() {
            @Override
            public void onErrorResult(Throwable err) {
                Timber.e(err, "Error at execution of AppScript: " + (scriptInfo != null ? scriptInfo.getJsPath() : "null"));
            }

            @Override
            public void onSuccessResult(Object results) {
                //do nothing
            }
        };
    }

    @Override
    public Object runScriptSynchronously(String scriptCode, Map<String, Object> params, String jsApiPath, int timeOutSeconds)
            throws InterruptedException, Throwable, ErrorResultException {
        // A count of one: whichever callback fires releases the wait.
        final ThrowingCountDownLatch jsFinishedLatch = new ThrowingCountDownLatch(1, "JS (" + jsApiPath + ")");
        final AtomicReference<Object> resultReference = new AtomicReference<>();
        final AtomicReference<Throwable> errorReference = new AtomicReference<>();
        runScript(scriptCode, params, jsApiPath, new OnScriptExecutedCallBack() {
            @Override
            public void onSuccessResult(Object result) {
                resultReference.set(result);
                jsFinishedLatch.countDown();
            }

            @Override
            public void onErrorResult(Throwable err) {
                errorReference.set(err);
                jsFinishedLatch.countDown();
            }
        });
        // Blocks the calling thread for at most timeOutSeconds while the script runs.
        jsFinishedLatch.awaitThrowing(timeOutSeconds, TimeUnit.SECONDS);
        // The error is checked first, so an error result is thrown as is instead of a null result
        // being returned.
        if (errorReference.get() != null)
            throw errorReference.get();
        return resultReference.get();
    }

    @Override
    public Object runScriptSynchronously(String scriptCode, Map<String, Object> params, String jsApiPath) throws Throwable {
        // Uses a default timeout of 30 seconds.
        return runScriptSynchronously(scriptCode, params, jsApiPath, 30);
    }

    @Override
    public Object runScriptSynchronously(AppScriptInfo scriptInfo, String extraKey, Object extraValue) throws Throwable {
        // Unlike runScript, this throws an IOException from reading the source straight to the
        // caller.
        String jsSourceCode = getJsSourceCode(scriptInfo);
        Map<String, Object> params = withExtra(scriptInfo, extraKey, extraValue);
        return runScriptSynchronously(jsSourceCode, params, scriptInfo.getJsPath());
    }

    @Override
    public Object runScriptSynchronously(AppScriptInfo scriptInfo) throws Throwable {
        return runScriptSynchronously(scriptInfo, null, null);
    }

    @NonNull
    protected <V> Future<V> executeOnEventLoop(ScheduledExecutorService eventLoop, Callable<V> task) {
        // A shut-down loop gets the shared NullStateScheduledFuture, whose get returns null at
        // once, so callers that wait on it neither block nor fail.
        if (eventLoop.isShutdown()) {
            Timber.v("Unable to run on " + eventLoop + " after shut-down. Skipping. " + getDebugInfo());
            return NullStateScheduledFuture.instance;
        }
        return eventLoop.submit(decorateWithLogging(task));
    }

    @NonNull
    abstract protected <V> LoggingCallableDecorator<V> decorateWithLogging(Callable<V> task);

    protected List<Future<Void>> executeOnEachEventLoop(String taskDescription, VoidCallable callable) {
        // A single decorated task is shared by all loops; it adds a completion log line naming the
        // task.
        CallableDecorator<Void> doneLogging = new CallableDecorator<>(callable, () -> Timber.v(taskDescription + " completed " + getDebugInfo()));
        // Submits one task per loop without waiting; the futures come back in list order.
        return Stream.of(eventLoopExecutorServices)
                .map(eventLoop -> executeOnEventLoop(eventLoop, doneLogging))
                .collect(Collectors.toList());
    }

    protected Future<Void> executeOnEventLoop(ScheduledExecutorService eventLoop, final VoidCallable callable) {
        // The cast selects the Callable overload; without it the call would resolve back to this
        // method and recurse.
        return executeOnEventLoop(eventLoop, (Callable<Void>) callable);
    }

    protected Future<Void> executeOnEventLoop(final VoidCallable callable) {
        // The cast selects the overload that picks a loop; without it this method would call
        // itself.
        return executeOnEventLoop((Callable<Void>) callable);
    }

    protected void executeOnEventLoopSync(String jobDesc, final VoidCallable callable) throws ExecutionException {
        // Runs the task on one loop chosen by getEventLoopExecutorService and waits up to 5
        // seconds for it.
        Future<Void> future = executeOnEventLoop((Callable<Void>) callable);
        wait(jobDesc, future);
    }

    @Override
    public void executeOnEachEventLoopSync(String jobDesc, final VoidCallable callable) throws ExecutionException {
        // Waits on each loop in turn, so with eight loops the worst case is about 40 seconds.
        List<Future<Void>> futures = executeOnEachEventLoop(jobDesc, callable);
        wait(jobDesc, futures);
    }

    private void wait(String jobDesc, List<Future<Void>> futures) throws ExecutionException {
        for (Future<Void> future : futures) {
            wait(jobDesc, future);
        }
    }

    /**
     * Interruption, timeout and cancellation are logged and swallowed, and the task may still be
     * running; an ExecutionException from a task that threw passes to the caller.
     */
    private void wait(String jobDesc, Future<Void> future) throws ExecutionException {
        try {
            future.get(5, TimeUnit.SECONDS);
        } catch (InterruptedException | TimeoutException | CancellationException e) {
            Timber.e(e, "Unable to finish " + jobDesc + ". Leak might occur !!!");
        } finally {
            Timber.v("Finished " + jobDesc + " (single thread future).");
        }
    }

    @Override
    public <V> Future<V> executeOnEventLoop(final Callable<V> callable) {
        // The loop is chosen as in getEventLoopExecutorService: an idle one, otherwise a random
        // one.
        return executeOnEventLoop(getEventLoopExecutorService(), callable);
    }

    @Override
    public Future<?> executeFunctionOnCurrentEventLoop(
            AsFunction asFunction,
            final Object[] as) {
        // Must be called on a loop thread; the function then runs later on that same loop.
        return executeFunctionOnEventLoop(getCurrentEventLoopExecutorService(), asFunction, as);
    }

    @NonNull
    @Override
    public Future<?> executeFunctionOnEventLoop(ScheduledExecutorService eventLoop, @NonNull AsFunction asFunction, final Object[] as) {
        Verify.verifyNotNull(asFunction, "Nothing to execute, function is null");
        return executeOnEventLoop(eventLoop, asCallable(asFunction, as));
    }

    protected Callable<?> asCallable(
            final AsFunction serviceFunction,
            final Object[] as) {
        // The lambda captures the array reference and passes it to the function only when the task
        // runs.
        return () -> serviceFunction.call(as);
    }

    @Override
    public Future<?> executeFunctionOnEventLoop(AsFunction asFunction, final Object... as) {
        // Varargs form that runs the function on an idle or random loop.
        return executeFunctionOnEventLoop(getEventLoopExecutorService(), asFunction, as);
    }

    @Override
    public ScheduledFutureWithResources<?> scheduleInGlobalScope(AsFunctionWithResources asFunction, Callback callback, long delayMillis) {
        // Must run on a loop thread. The function is called with no arguments after delayMillis,
        // combined with the callback through CallableDecorator, and the returned wrapper pairs the
        // future with freeResources so its holder can release the function's resources.
        Verify.verifyNotNull(asFunction, "Nothing to execute, function is null");
        Callable<?> callable = asCallable(asFunction, EMPTY_ARGS);
        ScheduledFuture<?> future = scheduleOnCurrentEventLoop(new CallableDecorator<>(callback, callable), delayMillis);
        return new ScheduledFutureWithResources<>(future, asFunction::freeResources);
    }

    @Override
    public <V> ScheduledFuture<V> scheduleOnCurrentEventLoop(Callable<V> callable, long delayMillis) {
        // Works only from a loop thread; the delay is in milliseconds.
        return getCurrentEventLoopExecutorService().schedule(decorateWithLogging(callable), delayMillis, TimeUnit.MILLISECONDS);
    }

    @Override
    public void executeAppScriptsWorker(VoidCallable callable) {
        ExecutorService workersExecutorService = getWorkersExecutorService();
        // After shutdown the task is dropped with a warning.
        if (workersExecutorService.isShutdown()) {
            Timber.w("Unable to run on " + workersExecutorService + " after shut-down. Skipping. " + getDebugInfo());
            return;
        }
        // The Future is discarded, so the caller gets neither a result nor an exception back from
        // here.
        workersExecutorService.submit(decorateWithLogging(callable));
    }

    @Override
    public void executeAppScriptsWorker(Supplier<Object[]> argsSupplier, @NonNull AsFunction asFunction) {
        // The loop is read on the calling thread, which must be a loop thread because worker
        // threads have no bound loop. The arguments are then built on a worker and the function is
        // posted back to that same loop.
        ScheduledExecutorService eventLoop = getCurrentEventLoopExecutorService();
        executeAppScriptsWorker(
                () -> executeFunctionOnEventLoop(
                        eventLoop,
                        asFunction,
                        argsSupplier.get()));
    }

    /**
     * Bodies of the tasks above, as the task classes (InitializeExecutorServicesCallable,
     * ShutdownExecutorServicesCallable, ExecuteAppScriptsWorkerCallable) run them.
     */
    static void bindEventLoopToCurrentThread(BaseAsExecutor executor, ScheduledThreadPoolExecutor eventLoop) {
        // This is the same binding the constructor queues on each loop; it affects only the thread
        // that runs it, so it has to run on the loop's own thread.
        executor.threadLocalExecutor.set(eventLoop);
    }

    static void unbindEventLoopFromCurrentThread(BaseAsExecutor executor) {
        // Removes the binding for the calling thread only.
        executor.threadLocalExecutor.remove();
    }

    static void executeFunctionOnEventLoopWithSuppliedArgs(BaseAsExecutor executor, Supplier<Object[]> argsSupplier,
                                                  ScheduledExecutorService eventLoop, AsFunction asFunction) {
        // The arguments are built on the calling thread before the function is queued on the given
        // loop.
        executor.executeFunctionOnEventLoop(eventLoop, asFunction, argsSupplier.get());
    }

    public JsSources getAppScripts() {
        // Defaults lazily to the AppScripts singleton unless setAppScripts supplied another
        // source.
        if (appScripts == null) {
            appScripts = AppScripts.INSTANCE;
        }
        return appScripts;
    }

    @VisibleForTesting
    @Override
    public void setAppScripts(JsSources appScripts) {
        this.appScripts = appScripts;
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    public static void setJsLoopThreadsCount(int count) {
        // Changes the count for executors constructed afterwards; existing executors keep their
        // loops.
        JS_LOOP_THREADS_COUNT = count;
    }

    @Override
    public Scheduler getJsWorkersScheduler() {
        // Each call wraps the worker pool in a new Scheduler.
        return Schedulers.from(getWorkersExecutorService());
    }

    @Override
    public Scheduler getCurrentJsEventLoopScheduler() {
        // Works only from a loop thread.
        return Schedulers.from(getCurrentEventLoopExecutorService());
    }

    @Override
    public Scheduler getRandomJsEventLoopScheduler() {
        return Schedulers.from(getEventLoopExecutorService());
    }

    @Override
    public <T> SingleTransformer<T, T> applyJsSchedulers() {
        // The event loop is looked up when the transformer is applied through compose, so that has
        // to happen on a loop thread; the upstream then subscribes on a worker and delivers its
        // result back on that loop.
        return single -> single
                .subscribeOn(getJsWorkersScheduler())
                .observeOn(getCurrentJsEventLoopScheduler());
    }

    @NonNull
    private String getStateInfo() {
        List<String> executorInfos = Stream.of(eventLoopExecutorServices)
                .map(this::getShortExecutorInfo)
                .collect(Collectors.toList());
        // Only the worker entry gets its pool size appended.
        String workerInfo = getShortExecutorInfo(workersExecutorService) + getPoolSize(workersExecutorService);

        return MoreObjects.toStringHelper(this)
                .add("id", hashCode())
                .add("eventLoops", executorInfos)
                .add("workers", workerInfo)
                .toString();

    }

    @Override
    public String toString() {
        return getStateInfo();
    }

    @NonNull
    protected String getShortExecutorInfo(ExecutorService exrs) {
        // Here "active" means the executor has not been shut down.
        return "ex{" + exrs.hashCode() + ", active: " + !exrs.isShutdown() + "}";
    }

    @NonNull
    protected String getPoolSize(ExecutorService exrs) {
        // Executors that are not ThreadPoolExecutor instances are reported as "#unknown".
        if (exrs instanceof ThreadPoolExecutor) {
            return "#" + ((ThreadPoolExecutor) exrs).getPoolSize();
        }
        return "#unknown";
    }

    public interface NullStateExecutor{}

    /**
     * Placeholder future for tasks that were never submitted: it reports no delay, is never done
     * or cancelled, ignores cancel, and both get variants return null at once without blocking.
     */
    public static class NullStateScheduledFuture<V> implements ScheduledFuture<V> {
        /**
         * This one shared raw instance is returned for every skipped task, whatever its value
         * type.
         */
        public static final NullStateScheduledFuture instance = new NullStateScheduledFuture();

        private NullStateScheduledFuture() {
        }

        @Override
        public long getDelay(@NonNull TimeUnit unit) {
            return 0;
        }

        @Override
        public int compareTo(@NonNull Delayed o) {
            return 0;
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public boolean isDone() {
            return false;
        }

        @Override
        public V get() throws InterruptedException, ExecutionException {
            return null;
        }

        @Override
        public V get(long timeout, @NonNull TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
            return null;
        }
    }


    /**
     * Used only for event loop threads, so they report their own pool name in place of the default
     * factory's.
     */
    public static class EventLoopThreadFactory extends JsDefaultThreadFactory{
        public static final String JS_EVENT_LOOP_THREAD_POOL_NAME = "event-loop-pool";
        @Override protected String getThreadPoolName() {
            return JS_EVENT_LOOP_THREAD_POOL_NAME;
        }
    }
}
