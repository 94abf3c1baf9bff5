/*
 * A Callable decorator that checks the wrapped callable is not null before running it, and that
 * logs a failure and passes it to the subclass's report method when the callable throws. The
 * constructor sets both hooks after super and leaves the post hook unset. A failure wrapped in
 * TopLevelAppScriptCallException is unpacked, so the logged and reported throwable is its cause,
 * together with the script name and params it carried. Any other throwable is used as it is, with
 * a null name and null params.
 */
package com.prirero.android.appscripts.core.utils;

import com.google.common.base.Verify;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.appscripts.core.AsExecutor;
import com.prirero.android.reporting.reporter.SentryAppScriptsReporter;

import java.util.Map;
import java.util.concurrent.Callable;

import timber.log.Timber;

public abstract class LoggingCallableDecorator<V> extends CallableDecorator<V> {

    protected static final String TAG = LoggingCallableDecorator.class.getSimpleName();

    public LoggingCallableDecorator(Callable<V> decoratedCallable) {
        super(decoratedCallable);
        this.preExecuteCallBack = this::verifyNotNullRunnable;
        this.onErrorCallBack = this::logAndReport;
    }

    /**
     * Subclasses can override this to aim the null check at a different callable.
     */
    protected Callable<V> getJsRelatedCallable() {
        return decoratedCallable;
    }

    protected void verifyNotNullRunnable() {
        // Throws Guava's VerifyException with this message, before the wrapped call would be
        // attempted.
        Verify.verifyNotNull(getJsRelatedCallable(), "jsRelatedRunnable is NULL");
    }

    protected void logAndReport(Throwable e) {
        String jsScriptName = null;
        Map<String, Object> params = null;

        // fetch params for reporting
        Throwable actualThrowable = e;
        // Example: a TopLevelAppScriptCallException for script "x" yields its cause plus "x" and
        // its params, while a plain exception is logged as "Error at running JS : null,..."
        // followed by the executor's debug info.
        if (e instanceof SentryAppScriptsReporter.TopLevelAppScriptCallException) {
            actualThrowable = e.getCause();
            SentryAppScriptsReporter.TopLevelAppScriptCallException appScriptCallException = ((SentryAppScriptsReporter.TopLevelAppScriptCallException) e);

            jsScriptName = appScriptCallException.getJsScriptName();
            params = appScriptCallException.getScriptParams();
        }

        log(actualThrowable, jsScriptName);
        report(actualThrowable, jsScriptName, params);
    }

    private void log(Throwable e, String jsScriptName) {
        Timber.e(e, "Error at running JS : " + jsScriptName + "," + AsExecutor.getInstance().getDebugInfo());
    }

    protected void reportToJsProject(SentryAppScriptsReporter.JsErrorInfo info) {
        PrireRoApplication.getInstance().getAppScriptsReporter().reportAppScriptError(info);
    }

    protected void reportToAndroidProject(Throwable e, Exception cause) {
        PrireRoApplication.getInstance().getAndroidReporter().reportJsRelatedException(e, cause);
    }

    protected abstract void report(Throwable throwable, String jsScriptName, Map<String, Object> params);
}
