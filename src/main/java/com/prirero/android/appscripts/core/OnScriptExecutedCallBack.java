package com.prirero.android.appscripts.core;

/**
 * Outcome of one app script run: either its result or the error it ended with.
 */
public interface OnScriptExecutedCallBack {

    void onSuccessResult(Object results);

    void onErrorResult(Throwable err);
}
