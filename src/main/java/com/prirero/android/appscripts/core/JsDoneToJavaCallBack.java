package com.prirero.android.appscripts.core;

import androidx.annotation.NonNull;

public class JsDoneToJavaCallBack {

    protected final OnScriptExecutedCallBack adapteeCallBack;
    protected final Threader threader;

    public JsDoneToJavaCallBack(OnScriptExecutedCallBack adapteeCallBack, Threader threader) {
        this.adapteeCallBack = adapteeCallBack;
        this.threader = threader;
    }

    public JsDoneToJavaCallBack(OnScriptExecutedCallBack adapteeCallBack) {
        this(adapteeCallBack, DefaultThreader.getInstance());
    }

    /**
     * The first result element is processed as error, the second one as success value.
     *
     * @param results [null], [errorResult], or [undefined, value]
     */
    public final void onDone(Object[] results) {

        // this method should not be overridden, because it processes the original output param from JS
        if (results.length > 0 && results[0] != null && !isUndefined(results[0])) {
            handleErrorResult(results[0]);
        } else {
            Object value = null;
            if (results.length > 1 && !isUndefined(results[1])) {
                value = results[1];
            }
            handleSuccessResult(value);
        }
    }

    @NonNull
    protected JsEngine<?,?> getJsEngine() {
        return JsEngine.getInstance();
    }

    protected boolean isUndefined(Object o) {
        return getJsEngine().isUndefined(o);
    }

    public void handleSuccessResult(final Object resultObj) {
        // this method CAN be overridden

        Runnable executeCallbackRunnable = new Runnable() {
            @Override
            public void run() {
                adapteeCallBack.onSuccessResult(resultObj);
            }
        };

        threader.execute(executeCallbackRunnable);
    }

    public void handleErrorResult(Object errorObj) {
        // this method CAN be overridden

        final Throwable jsError;

        if (errorObj instanceof Throwable) {
            jsError = (Throwable) errorObj;
        } else {
            jsError = new ErrorResultException(errorObj);
        }

        Runnable executeCallbackRunnable = new Runnable() {
            @Override
            public void run() {
                adapteeCallBack.onErrorResult(jsError);
            }
        };

        threader.execute(executeCallbackRunnable);
    }

    public interface Threader {
        void execute(Runnable runnable);
    }

    public static class DefaultThreader implements Threader {

        private static final DefaultThreader instance = new DefaultThreader();

        public static DefaultThreader getInstance() {
            return instance;
        }

        private DefaultThreader() {
            // singleton
        }

        @Override
        public void execute(Runnable runnable) {
            // runs the runnable on the calling thread
            runnable.run();
        }
    }
}
