/*
 * Unchecked exception carrying an error value returned by a JS function; it exposes the raw value
 * to the HTTP callback layer and builds its message from a JSON rendering of that value, while
 * handleCase passes on only string error values.
 */
package com.prirero.android.appscripts.core;

import com.couchbase.lite.router.HttpJsApiCallBack;

import ro.isdc.wro.extensions.script.RhinoUtils;

public class ErrorResultException extends RuntimeException implements HttpJsApiCallBack.JsErrorResultProvider {

    private final Object jsErrorObj;

    public ErrorResultException(Object jsErrorObj) {
        super("AppScripts function has returned an error: " + RhinoUtils.toJson(jsErrorObj, true));
        this.jsErrorObj = jsErrorObj;
    }

    @Override
    public Object getJsErrorResult() {
        return jsErrorObj;
    }

    /**
     * Does nothing unless the throwable is this exception and its error value is a String; other
     * error objects and other throwables are skipped without notice.
     */
    public static void handleCase(Throwable throwable, ErrorResultException.OnErrorMessage onErrorMessage) {
        if (throwable instanceof ErrorResultException) {
            ErrorResultException unwrap = (ErrorResultException) throwable;
            if (unwrap.getJsErrorResult() instanceof String) {
                String message = String.valueOf(unwrap.getJsErrorResult());
                onErrorMessage.onErrorMessage(message);
            }
        }
    }

    public interface OnErrorMessage {
        void onErrorMessage(String message);
    }
}
