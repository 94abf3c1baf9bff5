/*
 * A callback that receives the rows of a source load. Its default handlers keep exceptions thrown
 * by the consumer's own code from reaching the loader. Loaders call handleSource or handleError.
 * Implementations supply onSourceLoaded and may override either form of onError.
 */
package com.prirero.android.models.ds;

import androidx.annotation.NonNull;

import com.prirero.android.helpers.ErrorUiNotifier;
import com.prirero.android.reporting.ReportingUtils;
import com.prirero.android.utils.PrireRoLog;

import java.util.List;
import java.util.Map;

@FunctionalInterface
public
interface SourceConsumer {

    String TAG = initTag();

    static String initTag() {
        return SourceConsumer.class.getSimpleName();
    }

    void onSourceLoaded(@NonNull List<Map<String, Object>> source);

    /**
     * An exception from onSourceLoaded is logged and dropped, so the loader's task never sees it.
     */
    default void handleSource(List<Map<String, Object>> source) {
        try {
            onSourceLoaded(source);
        } catch (Exception exception) {
            PrireRoLog.e(TAG, "Error at processing of source items: [1542]", exception);
        }
    }

    default void onError() {}

    /**
     * Calls the no-argument form by default, so an implementation can override whichever form it
     * needs.
     */
    default void onError(Throwable throwable) {
        onError();
    }

    default void toastErrorIfDebug() {
        if (PrireRoLog.isShowAppLogs()) {
            ErrorUiNotifier.toast(1540, "general.operation_failed");
        }
    }

    /**
     * Logs the error and reports it as a handled exception, shows a toast only when app logs are
     * on, then calls onError. A failure in any of these steps is logged instead of thrown.
     */
    default void handleError(Throwable throwable) {
        try {
            PrireRoLog.e(TAG, "Error at loading source: [1540]", throwable);
            ReportingUtils.logHandledException(throwable);
            toastErrorIfDebug();
            onError(throwable);
        } catch (Exception e) {
            PrireRoLog.e(TAG, "Error at processing source items' loading error: [1544]", e);
        }
    }

}
