package com.prirero.android.appscripts.core.context;

/**
 * Outcome of a script run for AsExecutor.runScript(AppScriptInfo, Callback): the script's error
 * arrives as a one-element array, its result as a map.
 */
public abstract class Callback<T> {

    /**
     * The script called back with an error (errMessage holds it); by default reported as failure.
     */
    public void success(WritableArray errMessage, Object output) {
        Object error = errMessage != null && !errMessage.isEmpty() ? errMessage.get(0) : null;
        onFailure(error != null ? String.valueOf(error) : "No error message");
    }

    /**
     * The script called back with its result; output is the result as the script gave it.
     */
    public void success(MapAdapter result, Object output) {
    }

    /**
     * The script could not be run or ended with an error.
     */
    public abstract void onFailure(String error);
}
