/*
 * A callback for typed loads. It works like SourceConsumer, but as an abstract class with a
 * generic result type T. Its handleTypedSource and handleError are package-private, so only
 * loaders in this package drive it. Subclasses implement onTypedSourceLoaded, which may receive
 * null, and may override either form of onError.
 */
package com.prirero.android.models.ds;

import androidx.annotation.Nullable;

import com.fasterxml.jackson.core.type.TypeReference;
import com.prirero.android.helpers.ErrorUiNotifier;
import com.prirero.android.reporting.ReportingUtils;
import com.prirero.android.utils.PrireRoLog;

public abstract class TypedSourceConsumer<T> {
    protected static final String TAG = TypedSourceConsumer.class.getSimpleName();

    /**
     * Type helper class
     * <br/><br/>Usage:<br/>{@code sourceLoader
     * .load(new TypedSourceConsumer.ResultType<List<Map<String, Object>>>());}
     *
     * @param <T> internal type
     */
    public static class ResultType<T> extends TypeReference<T> {}


    abstract public void onTypedSourceLoaded(@Nullable T source);

    /**
     * An exception from onTypedSourceLoaded is logged and dropped, so it never reaches the loader
     * or its task.
     */
    void handleTypedSource(T typedSource) {
        try {
            onTypedSourceLoaded(typedSource);
        } catch (Exception exception) {
            PrireRoLog.e(TAG, "Error at processing of typed source: [1543]", exception);
        }
    }

    protected void onError() {}

    /**
     * Calls the no-argument form by default, so subclasses can override whichever form they need.
     */
    protected void onError(Throwable throwable) {
        onError();
    }

    private void toastErrorIfDebug() {
        if (PrireRoLog.isShowAppLogs()) {
            ErrorUiNotifier.toast(1541, "general.operation_failed");
        }
    }

    /**
     * Logs the error, reports it, and shows a toast only when app logs are on, then calls onError.
     * Any exception on this path is logged rather than thrown.
     */
    void handleError(Throwable throwable) {
        try {
            PrireRoLog.e(TAG, "Error at loading typed source: [1541]", throwable);
            ReportingUtils.logHandledException(throwable);
            toastErrorIfDebug();
            onError(throwable);
        } catch (Exception e) {
            PrireRoLog.e(TAG, "Error at processing typed source's loading error: [1545]", e);
        }
    }
}
