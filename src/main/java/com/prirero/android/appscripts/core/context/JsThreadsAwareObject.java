/*
 * Base for JS-exposed objects that routes work through the AsExecutor singleton, covering worker
 * execution, event-loop callbacks and Rx schedulers. It also converts Rx results into AppScripts
 * callback calls. The callback shape puts the error first and the result second, and an error is
 * passed as a map holding "message" and "stackTrace". The legacy observer instead forwards a
 * ready-made argument array.
 */
package com.prirero.android.appscripts.core.context;

import androidx.annotation.NonNull;

import com.annimon.stream.function.Supplier;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableMap;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.appscripts.core.AsExecutor;
import com.prirero.android.appscripts.core.jscallback.AsFunction;
import com.prirero.android.helpers.CollectionHelper;
import com.prirero.android.utils.concurrent.VoidCallable;

import io.reactivex.MaybeObserver;
import io.reactivex.Scheduler;
import io.reactivex.SingleObserver;
import io.reactivex.SingleTransformer;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.BiConsumer;

/**
 * Base class adding {@link io.reactivex.MaybeObserver} and {@link io.reactivex.SingleObserver} to basic class adding javascript callbacks
 */
public class JsThreadsAwareObject implements JsObject {

    /**
     * Captured once when the object is constructed and returned by getApp() to subclasses.
     */
    private final PrireRoApplication app = PrireRoApplication.getInstance();

    /**
     * Looked up on every call instead of cached in a field.
     */
    private AsExecutor getAsExecutor() {
        return AsExecutor.getInstance();
    }

    protected void executeFunctionOnCurrentEventLoop(AsFunction function, Object... arguments) {
        getAsExecutor().executeFunctionOnCurrentEventLoop(function, arguments);
    }

    @SuppressWarnings("WeakerAccess")
    protected void executeAppScriptsWorkers(VoidCallable callable) {
        getAsExecutor().executeAppScriptsWorker(callable);
    }

    @SuppressWarnings("WeakerAccess")
    protected void executeAppScriptsWorkers(final Supplier<Object[]> supplier, @NonNull final AsFunction callbackFunction) {
        getAsExecutor().executeAppScriptsWorker(supplier, callbackFunction);
    }

    protected Scheduler getJsWorkersScheduler() {
        return getAsExecutor().getJsWorkersScheduler();
    }

    protected Scheduler getCurrentJsEventLoopScheduler() {
        return getAsExecutor().getCurrentJsEventLoopScheduler();
    }

    <T> SingleTransformer<T, T> applyJsSchedulers() {
        return getAsExecutor().applyJsSchedulers();
    }

    @NonNull
    protected BiConsumer<Object, Throwable> toConsumer(@NonNull final AsFunction callbackFunction) {

        // The callback always receives two arguments. On success "x" gives [null, "x"]; on failure
        // it gives [errorMap, result], where result is whatever the consumer was given.
        return (result, error) -> {
            final Object[] cbArgs = new Object[2];

            cbArgs[0] = (error != null) ? toErrorMap(error) : null;
            cbArgs[1] = result;

            callbackFunction.call(cbArgs);
        };
    }

    @NonNull
    protected MaybeObserver<Object> toMaybeObserver(final AsFunction callbackFunction) {
        return new MaybeObserver<Object>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onSuccess(Object t) {
                // A value is delivered as (null, value), matching the error-first convention.
                callbackFunction.call(null, t);
            }

            @Override
            public void onError(Throwable e) {
                // Only the error map is passed, so the result argument is absent on the script
                // side.
                callbackFunction.call(toErrorMap(e));
            }

            @Override
            public void onComplete() {
                //ignore
            }
        };
    }

    /**
     * Converts the callback to the legacy observer
     * which is part of the appscripts API.
     */
    @Deprecated
    @NonNull
    protected SingleObserver<Object[]> toLegacyObserver(@NonNull final AsFunction callBackFunction) {
        return new SingleObserver<Object[]>() {
            @Override
            public void onSubscribe(Disposable d) {
                // Dont care
            }

            @Override
            public void onSuccess(Object[] objects) {
                // The emitted array is spread directly as the callback's arguments.
                callBackFunction.call(objects);
            }

            @Override
            public void onError(Throwable t) {
                callBackFunction.call(toArray(toErrorMap(t)));
            }
        };
    }

    protected Object[] toArray(Object... objects) {
        return CollectionHelper.toArray(objects);
    }

    protected PrireRoApplication getApp() {
        return app;
    }

    protected ImmutableMap<String, String> toErrorMap(Throwable throwable) {
        // A null message becomes "" because ImmutableMap rejects null values.
        return ImmutableMap.of("message", Strings.nullToEmpty(throwable.getMessage()), "stackTrace", Throwables.getStackTraceAsString(throwable));
    }

}
