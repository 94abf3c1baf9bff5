/*
 * Loads a URL either from the device's Couchbase Lite database or over the network, choosing on
 * each call by whether the URL's host is a local IP address. Local requests go through the active
 * event's device database, with getStream for GET and getRequestLocal for HEAD, PUT and POST.
 * Remote requests go through a new RemoteUrlLoader given the same URL and headers. GET results
 * come back as raw streams or are read by the shared Jackson mapper into a type, while the other
 * verbs return a status code or one header value. HttpException carries the status code and
 * message of a failed request.
 */
package com.prirero.android.api;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.palominolabs.http.url.UrlBuilder;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.helpers.NetworkHelper;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.UrlUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

/**
 * Supports getting request from local server or a remote one, and posting a local file.
 */
public class UrlLoader {

    protected final String mUrl;
    /**
     * Null when the one-argument constructor is used.
     */
    protected final Map<String, String> mHeaders;
    private final ObjectMapper mMapper = ObjectMapperFactory.getObjectMapper();

    public UrlLoader(String url) {
        mUrl = url;
        mHeaders = null;
    }

    public UrlLoader(String url, Map<String, String> headers) {
        mUrl = url;
        mHeaders = headers;
    }

    public InputStream getInputStream(Map<String, String> params) throws HttpException, IOException {
        // Only the local branch merges params into the URL here; the remote branch passes them to
        // RemoteUrlLoader unchanged.
        if (NetworkHelper.isLocalIpAddress(new URL(mUrl))) {
            final String url = UrlUtils.buildQueryParams(mUrl, params);
            // The local GET passes no body and no headers, so mHeaders is not sent on this path.
            return getDeviceDatabase().getStream(UrlBuilder.fromUrl(new URL(url)), "GET", null, null);
        } else {
            return new RemoteUrlLoader(mUrl, mHeaders).getInputStream(params);
        }
    }

    /**
     * Looked up on every call, so it follows whichever event is active at that moment.
     */
    private PrireRoDatabase getDeviceDatabase() {
        return PrireRoApplication.getInstance()
                .getActiveEvent().getDeviceDatabase();
    }

    /**
     * Passes null params, so the URL is used as given.
     */
    public InputStream getInputStream() throws HttpException, IOException {
        return getInputStream(null);
    }

    public <T> T get(Map<String, String> params, final Class<T> type) throws IOException {
        return mMapper.readValue(getInputStream(params), type);
    }

    public <T> T get(final Class<T> type) throws IOException {
        return mMapper.readValue(getInputStream(), type);
    }

    public <T> T get(final TypeReference<T> type) throws IOException {
        return mMapper.readValue(getInputStream(), type);
    }

    /**
     * Returns only the status code of a HEAD request.
     */
    public int head() throws IOException {
        if (NetworkHelper.isLocalIpAddress(new URL(mUrl))) {
            return getDeviceDatabase()
                    .getRequestLocal(UrlBuilder.fromUrl(new URL(mUrl)), "HEAD", null, mHeaders)
                    .getResponseCode();
        } else {
            return new RemoteUrlLoader(mUrl, mHeaders).head().code();
        }
    }

    public String head(String header) throws IOException {
        if (NetworkHelper.isLocalIpAddress(new URL(mUrl))) {
            return getDeviceDatabase()
                    .getRequestLocal(UrlBuilder.fromUrl(new URL(mUrl)), "HEAD", null, mHeaders)
                    .getHeaderField(header);
        } else {
            // OkHttp's Response.header returns null when the named header is absent.
            return new RemoteUrlLoader(mUrl, mHeaders).head().header(header);
        }
    }

    /**
     * The bytes are wrapped in a stream for the local path and handed to RemoteUrlLoader as they
     * are for the remote one.
     */
    public int put(byte[] bytes) throws IOException {
        if (NetworkHelper.isLocalIpAddress(new URL(mUrl))) {
            return getDeviceDatabase()
                    .getRequestLocal(UrlBuilder.fromUrl(new URL(mUrl)), "PUT", new ByteArrayInputStream(bytes), mHeaders)
                    .getResponseCode();
        } else {
            return new RemoteUrlLoader(mUrl, mHeaders).put(bytes).code();
        }
    }

    public int put(File file) throws IOException {
        if (NetworkHelper.isLocalIpAddress(new URL(mUrl))) {
            // The file is opened here, so a missing file fails with FileNotFoundException, which
            // is an IOException, before any request is made.
            return getDeviceDatabase()
                    .getRequestLocal(UrlBuilder.fromUrl(new URL(mUrl)), "PUT", new FileInputStream(file), mHeaders)
                    .getResponseCode();
        } else {
            return new RemoteUrlLoader(mUrl, mHeaders).put(file).code();
        }
    }

    public int post(byte[] bytes) throws IOException {
        if (NetworkHelper.isLocalIpAddress(new URL(mUrl))) {
            return getDeviceDatabase()
                    .getRequestLocal(UrlBuilder.fromUrl(new URL(mUrl)), "POST", new ByteArrayInputStream(bytes), mHeaders)
                    .getResponseCode();
        } else {
            return new RemoteUrlLoader(mUrl, mHeaders).post(bytes).code();
        }
    }

    /**
     * Sends a POST with an empty body through post(byte[]).
     */
    public int post() throws IOException {
        return post(new byte[0]);
    }

    /**
     * Extends IOException so it passes through the IOException signatures of this class while
     * keeping the status code for callers that catch it.
     */
    public static class HttpException extends IOException {
        private static final long serialVersionUID = -8862813792689834325L;

        private final int statusCode;
        private final String statusMessage;

        /**
         * Message example: statusCode 404 and statusMessage "Not Found" give "UnSuccessful
         * request: 404 ; Not Found".
         */
        public HttpException(int statusCode, String statusMessage) {
            super(toLogMessage(statusCode, statusMessage));
            this.statusCode = statusCode;
            this.statusMessage = statusMessage;
        }

        public HttpException(int statusCode, String statusMessage, Throwable cause) {
            super(toLogMessage(statusCode, statusMessage), cause);
            this.statusCode = statusCode;
            this.statusMessage = statusMessage;
        }

        /**
         * Unlike the others this constructor takes no cause. The message adds " ; ", the request
         * id, " to ", the request body, " ; body: " and the response body to the base message.
         */
        public HttpException(int statusCode, String statusMessage,
                             String requestId, String requestBody, String responseBody) {
            super(toLogMessage(statusCode, statusMessage, requestId, requestBody, responseBody));
            this.statusCode = statusCode;
            this.statusMessage = statusMessage;
        }

        public int getStatusCode() {
            return statusCode;
        }

        public String getStatusMessage() {
            return statusMessage;
        }

        private static String toLogMessage(int statusCode, String statusMessage) {
            return "UnSuccessful request: " + statusCode + " ; " + statusMessage;
        }

        private static String toLogMessage(int statusCode, String statusMessage,
                                           String requestId, String requestBody, String responseBody) {

            return toLogMessage(statusCode, statusMessage) + " ; "
                    + requestId + " to "
                    + requestBody + " ; body: "
                    + responseBody;
        }
    }

}
