/*
 * Callback that only logs a script's outcome by path: success at debug level, and an error's
 * message as a warning.
 */
package com.prirero.android.appscripts.core;

import timber.log.Timber;

public class EmptyOnScriptExecutedCallback implements OnScriptExecutedCallBack {

    private String scriptPath;

    public EmptyOnScriptExecutedCallback(String scriptPath) {
        this.scriptPath = scriptPath;
    }

    @Override
    public void onSuccessResult(Object results) {
        Timber.d("AS at path: (" + scriptPath + ") executed successfully.");
    }

    @Override
    public void onErrorResult(Throwable err) {
        // A null error is ignored without logging.
        if (err != null) {
            Timber.w("AS at path: (" + scriptPath + ") threw an error: " + err.getMessage());
        }
    }
}
