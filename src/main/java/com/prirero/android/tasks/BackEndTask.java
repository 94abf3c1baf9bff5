/*
 * Base for background tasks that talk to back-end services, sorting their failures into two kinds.
 * onError unwraps one ExecutionException layer and then sends a BackEndException to
 * onServiceError. onServiceError shows an error dialog built from the exception's UI code and
 * message key, and also logs it unless disableLogging was called. Anything else goes to
 * onWorkflowError, which only logs. BackEndException carries the UI fields that the dialog uses.
 */
package com.prirero.android.tasks;

import androidx.annotation.CallSuper;

import com.prirero.android.concurrent.AsyncTask;
import com.prirero.android.helpers.ErrorUiNotifier;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

import timber.log.Timber;

public abstract class BackEndTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    private static final String TAG = "BackEndTask";

    /**
     * Stays true until disableLogging is called on this task instance; it gates only the log in
     * onServiceError, never the dialog.
     */
    private boolean reportServerError = true;

    @Override
    protected void onError(Throwable e) {
        if (e instanceof ExecutionException) {
            // Only one level of wrapping is removed, and the cause, not the wrapper, decides the
            // branch below.
            e = e.getCause();
        }
        if (e instanceof BackEndException) {
            onServiceError((BackEndException) e);
        } else {
            onWorkflowError(e);
        }
    }

    /**
     * Executes in case of back end service/source error.
     *
     * Should be called after override for disableLogging or disabling something else if any.
     */
    @CallSuper
    protected void onServiceError(BackEndException e) {
        notifyError(e);
        if(reportServerError) {
            Timber.e(e, "An error at communicating to REST service: ");
        }
    }

    protected void disableLogging() {
        reportServerError = false;
    }

    /**
     * The title is null unless the three-argument constructor was used.
     */
    protected void notifyError(BackEndException e) {
        ErrorUiNotifier.showDialog(e.getUiErrorCode(), e.getErrorMessageKey(), e.getLocalizedMessageTitle());
    }

    /**
     * Executes in case of no-retryable workflow error.
     *
     * Should be called after the overridden part for notifying user or do some actions.
     */
    @CallSuper
    protected void onWorkflowError(Throwable e) {
        Timber.e(e);
    }

    public static class BackEndException extends IOException {

        private static final long serialVersionUID = 3720441522555284487L;

        private final int uiErrorCode;
        private final String errorMessageKey;
        /**
         * Not final because only the three-argument constructor sets it.
         */
        private String localizedMessageTitle;

        /**
         * For 1150 and "instantiation.invalid_activation_code" the message is "1150;
         * instantiation.invalid_activation_code".
         */
        private static String toLogMessage(int uiErrorCode, String errorMessageKey) {
            return uiErrorCode + "; " + errorMessageKey;
        }

        public BackEndException(int uiErrorCode, String errorMessageKey, Throwable throwable) {
            super(toLogMessage(uiErrorCode, errorMessageKey), throwable);
            this.uiErrorCode = uiErrorCode;
            this.errorMessageKey = errorMessageKey;
        }

        public BackEndException(int uiErrorCode, String errorMessageKey) {
            super(toLogMessage(uiErrorCode, errorMessageKey));
            this.uiErrorCode = uiErrorCode;
            this.errorMessageKey = errorMessageKey;
        }

        /**
         * The argument order differs from the other constructors: the title comes second and the
         * message key third.
         */
        public BackEndException(int uiErrorCode, String localizedMessageTitle, String errorMessageKey) {
            this(uiErrorCode, errorMessageKey);
            this.localizedMessageTitle = localizedMessageTitle;
        }

        public String getErrorMessageKey() {
            return errorMessageKey;
        }

        public int getUiErrorCode() {
            return uiErrorCode;
        }

        public String getLocalizedMessageTitle() {
            return localizedMessageTitle;
        }
    }
}
