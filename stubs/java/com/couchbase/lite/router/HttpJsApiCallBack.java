// Stand-in for Router.HttpJsApiCallBack of the patched Couchbase Lite build the app was made with
// (not served; the served couchbase-lite-java-core 1.4.1 Router has no such hook). It is the
// callback a router hands "_api/..." requests to; the served Router never calls it.
package com.couchbase.lite.router;

public interface HttpJsApiCallBack {

    /**
     * Answers one "_api/..." request; the result is sent back as the JSON body.
     */
    Object performApiCall(String path, boolean isHead, URLConnection conn) throws ApiCallException;

    /**
     * An error a JS call ended with; its raw JS error object goes into the response.
     */
    interface JsErrorResultProvider {
        Object getJsErrorResult();
    }

    /**
     * A failed api call with the HTTP status to answer with (-1: none given).
     */
    class ApiCallException extends Exception {

        private final int statusCode;

        public ApiCallException(String message, int statusCode) {
            super(message);
            this.statusCode = statusCode;
        }

        public ApiCallException(String message, Throwable cause, int statusCode) {
            super(message, cause);
            this.statusCode = statusCode;
        }

        public int getStatusCode() {
            return statusCode;
        }
    }

    /**
     * A failed api call whose cause carries the JS error result to answer with.
     */
    class ApiCallErrorResultException extends ApiCallException {

        public ApiCallErrorResultException(Throwable cause, int statusCode) {
            super(cause.getMessage(), cause, statusCode);
        }

        public Object getJsErrorResult() {
            Throwable cause = getCause();
            return cause instanceof JsErrorResultProvider ? ((JsErrorResultProvider) cause).getJsErrorResult() : null;
        }
    }
}
