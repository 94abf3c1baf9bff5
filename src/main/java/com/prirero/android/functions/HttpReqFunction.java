/*
 * Sends an HTTP PUT or POST built from the "url", "headers", "body" and "method" parameters. The
 * request runs on a SimpleTask background task. A PUT body starting with "@" names a local file to
 * upload, and any other body is sent as bytes. Methods other than PUT and POST, including a
 * missing method, raise IllegalArgumentException. Status codes below 200 or at 400 and above raise
 * IOException. Errors reaching onError are logged.
 */
package com.prirero.android.functions;

import androidx.fragment.app.Fragment;

import com.prirero.android.api.UrlLoader;
import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.utils.PrireRoLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

class HttpReqFunction extends PrireRoFunction {

    protected static final String TAG = "HttpReqFunction";

    @Override
    public void execute(final Fragment parent) {

        final Map<String, Object> parameters = getParameters();

        //on, body, headers (key value pairs))

        final ArrayList navEventSpecs = (ArrayList) parameters.get("on");

        final String requestBody = (String) parameters.get("body");
        final Map headers = (Map) parameters.get("headers");
        // The loader is built on the calling thread with the raw headers map. Only the request
        // runs in the background.
        final UrlLoader urlLoader = new UrlLoader((String) parameters.get("url"), headers);
        // Compared without regard to case, so "put" and "PUT" both match.
        final String method = (String) parameters.get("method");

        new SimpleTask() {

            @Override
            protected void doInBackground() throws Exception {

                final int responseCode;

                // "@/path/file" uploads that file, while a null body sends an empty byte array. A
                // plain string uses String.getBytes(), the platform default charset.
                if ("PUT".equalsIgnoreCase(method)) {

                    // If the body is a @<filename> then upload that file, else upload the string contents
                    if (requestBody != null && requestBody.startsWith("@")) {
                        File file = new File(requestBody.substring(1));
                        responseCode = urlLoader.put(file);
                    } else {
                        responseCode = urlLoader.put(requestBody == null ? new byte[0] : requestBody.getBytes());
                    }

                } else if ("POST".equalsIgnoreCase(method)) {
                    // POST encodes the body as UTF-8, and a null body calls the bodiless post().
                    if (requestBody != null) {
                        responseCode = urlLoader.post(requestBody.getBytes("UTF-8"));
                    } else {
                        responseCode = urlLoader.post();
                    }
                } else {
                    String errMsg = "Unimplemented httpreq op: " + parameters.get("method");
                    PrireRoLog.e(TAG, errMsg);
                    throw new IllegalArgumentException(errMsg);
                }

                // 2xx and 3xx pass. For example, 204 and 302 succeed, while 199 and 404 fail.
                if (responseCode < 200 || responseCode >= 400) {
                    throw new IOException("Request failed with code " + responseCode);
                }
            }

            @Override
            protected void onError(Throwable e) {
                // Failures are only logged, and no navigation events run.
                PrireRoLog.e(TAG, "Failed with error", e);
            }

        }.execute();
    }

}
