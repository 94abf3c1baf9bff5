package com.prirero.android.tasks;

/**
 * Base of the tasks that work on the device database. Its failures are back end errors with a
 * ui error code, shown to the user by {@link BackEndTask}.
 */
public abstract class LocalDbTask<Params, Progress, Result> extends BackEndTask<Params, Progress, Result> {

    protected static final String TAG = "LocalDbTask";

    @Override
    protected void onSuccess(Result result) {
        // Nothing to do by default.
    }

    /**
     * A device database operation failed: the ui error code, the translation key of the message
     * and the cause.
     */
    public static class LocalDbException extends BackEndException {
        private static final long serialVersionUID = 1L;

        public LocalDbException(int uiErrorCode, String errorMessageKey, Throwable throwable) {
            super(uiErrorCode, errorMessageKey, throwable);
        }
    }
}
