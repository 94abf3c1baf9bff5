/*
 * Wraps synchronous and queued OkHttp calls to one URL with a header set fixed at construction.
 * The constructors chain down to one that takes the event whose server auth headers are merged in,
 * which defaults to the application's active event. Request methods build a GET, HEAD, POST or PUT
 * with those headers and encode objects as JSON through the shared ObjectMapper. Calls run on
 * either the application's shared client or a client without timeouts. Responses are returned
 * unread, except through getInputStream, which checks the status first.
 */
package com.prirero.android.api;

import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

import com.annimon.stream.Stream;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.helpers.ErrorUiNotifier;
import com.prirero.android.helpers.NetworkHelper;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.patched.RemoteBufferedInputStream;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.UrlUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.charset.CharacterCodingException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class RemoteUrlLoader {

    protected final PrireRoApplication prireRoApplication = PrireRoApplication.getInstance();

    /**
     * Media type for every JSON body; file uploads use their own type instead.
     */
    protected final MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");

    protected final String url;
    protected final Headers headers;
    /**
     * When true, getHttpClient supplies a client without timeouts instead of the application's
     * shared one.
     */
    private final boolean indefiniteTimeout;

    /**
     * End point (url) with default headers.
     *
     * @param url The end point url.
     */
    public RemoteUrlLoader(final String url) {
        // Null headers mean the JSON Accept and Content-Type defaults are sent.
        this(url, null);
    }

    /**
     * End point (url) for the active event.
     *
     * @param url     The end point url.
     * @param headers the headers.
     */
    public RemoteUrlLoader(final String url, @Nullable final Map<String, String> headers) {
        this(url, headers, false);
    }

    /**
     * End point (url) for the active event.
     *
     * @param url     The end point url.
     * @param headers the headers.
     */
    public RemoteUrlLoader(final String url, @Nullable final Map<String, String> headers, boolean indefiniteTimeout) {
        // The active event is read once here, so a later change of active event does not affect
        // this loader.
        this(url, PrireRoApplication.getInstance().getActiveEvent(), headers, indefiniteTimeout);
    }

    /**
     * End point (url).
     *
     * @param url     The end point url.
     * @param event   The event whose server auth headers are added. {@link PrireRoEvent}
     * @param headers the headers.
     */
    public RemoteUrlLoader(final String url, @Nullable final PrireRoEvent event,
                           @Nullable final Map<String, String> headers, boolean indefiniteTimeout) {
        this.url = url;
        this.indefiniteTimeout = indefiniteTimeout;
        final Headers.Builder builder = new Headers.Builder();
        // Caller headers replace the JSON defaults entirely. A non-empty map sends only its own
        // entries, so it must name Accept or Content-Type itself if the request needs them.
        if (headers == null || headers.isEmpty()) {
            builder.add("Accept", "application/json");
            builder.add("Content-Type", "application/json");
        }
        else {
            for (final Map.Entry<String, String> headerEntry : headers.entrySet()) {
                builder.add(headerEntry.getKey(), headerEntry.getValue());
            }
        }

        // Auth headers are applied with set, so each one replaces any caller header of the same
        // name instead of adding a second value.
        Stream.of(NetworkHelper.getServerAuthHeaders(url, event).entrySet())
              .forEach(entry -> builder.set(entry.getKey(), entry.getValue()));

        this.headers = builder.build();
    }

    public RemoteBufferedInputStream getInputStream(final Map<String, String> queryParams)
            throws IOException {
        Response response = get(queryParams);
        // On a 2xx status the still-open response is handed to the stream. Otherwise it is closed
        // here, and its code and message are thrown as HttpException.
        if (response.isSuccessful()) {
            return RemoteBufferedInputStream.fromResponse(response);
        }
        response.close();
        throw new UrlLoader.HttpException(response.code(), response.message());
    }

    public RemoteBufferedInputStream getInputStream() throws UrlLoader.HttpException, IOException {
        return getInputStream(null);
    }

    public Response get(final Map<String, String> queryParams) throws IOException {
        final Request request = new Request.Builder().url(UrlUtils.buildQueryParams(this.url, queryParams))
                                                     .get().headers(this.headers)
                .build();
        // execute blocks the calling thread until the response arrives.
        return getHttpClient().newCall(request).execute();
    }

    protected OkHttpClient getHttpClient() {
        return indefiniteTimeout ? NetworkHelper.newOkHttpClientNoTimeout() : prireRoApplication.getHttpClient();
    }

    public Response get() throws IOException {
        // The cast picks get(Map) over get(Class), since a bare null argument would match both
        // overloads.
        return get((Map<String, String>) null);
    }

    public <T> T get(Class<T> clazz) throws IOException {
        // A non-2xx status throws HttpException before any parsing. Otherwise the JSON body is
        // read straight into the given class.
        return ObjectMapperFactory.getObjectMapper().readValue(getInputStream(), clazz);
    }

    public Response head(final Map<String, String> queryParams) throws IOException {
        final Request request = new Request.Builder().url(UrlUtils.buildQueryParams(this.url, queryParams))
                                                     .head().headers(this.headers)
                .build();
        return getHttpClient().newCall(request).execute();
    }

    public Response head() throws IOException {
        return head(null);
    }

    public Response post(final File file) throws IOException {
        // Files go out with media type "database/couchdb" instead of JSON.
        final RequestBody requestBody = RequestBody
                .create(MediaType.parse("database/couchdb"), file);
        final Request request = new Request.Builder().url(this.url).post(requestBody)
                                                     .headers(this.headers).build();
        return getHttpClient().newCall(request).execute();
    }

    public Response post() throws IOException {
        // Sends an empty map, which serializes to the JSON body "{}".
        return post(new HashMap());
    }

    public Response post(final Object payload) throws IOException {
        return post(ObjectMapperFactory.getObjectMapper().writeValueAsBytes(payload));
    }

    public Response postWithQueryParams(final Object payload, final Map<String, String> headers)
            throws IOException {
        final byte[] bytes = ObjectMapperFactory.getObjectMapper().writeValueAsBytes(payload);
        final RequestBody requestBody = RequestBody.create(this.jsonMediaType, bytes);
        // The headers argument is appended to the URL as query parameters, while the request
        // headers are the ones fixed at construction.
        final Request request = new Request.Builder().url(UrlUtils.buildQueryParams(this.url, headers)).post(requestBody)
                                                     .headers(this.headers).build();
        return getHttpClient().newCall(request).execute();
    }

    public Response post(final ByteArrayOutputStream outputStream) throws IOException {
        // The stream's bytes are copied out and posted as JSON.
        return post(outputStream.toByteArray());
    }

    public Response post(final byte[] bytes) throws IOException {
        final RequestBody requestBody = RequestBody.create(this.jsonMediaType, bytes);
        final Request request = new Request.Builder().url(this.url).post(requestBody)
                                                     .headers(this.headers).build();
        return getHttpClient().newCall(request).execute();
    }

    public Response put(final Object payload) throws IOException {
        // The PUT variants mirror the POST ones: objects and streams reduce to bytes sent with the
        // JSON media type.
        return put(ObjectMapperFactory.getObjectMapper().writeValueAsBytes(payload));
    }

    public Response put(final ByteArrayOutputStream outputStream) throws IOException {
        return put(outputStream.toByteArray());
    }

    public Response put(final byte[] bytes) throws IOException {
        final RequestBody requestBody = RequestBody.create(this.jsonMediaType, bytes);
        final Request request = new Request.Builder().url(this.url).put(requestBody)
                                                     .headers(this.headers).build();
        return getHttpClient().newCall(request).execute();
    }

    public Response put(final File file) throws IOException {
        final RequestBody requestBody = RequestBody
                .create(MediaType.parse("database/couchdb"), file);
        final Request request = new Request.Builder().url(this.url).put(requestBody)
                                                     .headers(this.headers).build();
        return getHttpClient().newCall(request).execute();
    }

    public void getEnqueued(final Map<String, String> queryParams, final Callback callback) throws
            MalformedURLException, CharacterCodingException {
        // Same URL and headers as get, but queued. Building the URL can throw before anything is
        // sent.
        Request request =
                new Request.Builder().url(UrlUtils.buildQueryParams(url, queryParams)).get().headers(headers)
                             .build();
        // enqueue returns at once, and OkHttp invokes the callback on its own thread instead of
        // the caller's.
        getHttpClient().newCall(request).enqueue(callback);
    }

    public void postEnqueued(final Map<String, String> queryParams, RequestBody requestBody, final Callback callback) throws
            MalformedURLException, CharacterCodingException {
        // OkHttp rejects a POST without a body, so a null body is replaced by a multipart form
        // with one empty field.
        if (requestBody == null) {
            requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("", "").build();
        }
        Request request =
                new Request.Builder().url(UrlUtils.buildQueryParams(url, queryParams)).post(requestBody)
                             .headers(headers).build();
        getHttpClient().newCall(request).enqueue(callback);
    }

    /**
     * Switch case on http error codes and displays corresponding dialog with error message
     * @param httpCode Http error code
     */
    @UiThread
    public void showBackEndErrorDialog(int httpCode) {
        // Maps an HTTP status to an error dialog code and message key. 400 and 401 report an
        // invalid activation code, and 405 and 412 report a manifest incompatibility. 500, 502,
        // 504 and any other status show the activation assistance message, each with its own code.
        switch (httpCode) {
            case 400:
                ErrorUiNotifier.showDialog(1150, "instantiation.invalid_activation_code");
                break;

            case 401:
                ErrorUiNotifier.showDialog(1152, "instantiation.invalid_activation_code");
                break;

            case 405:
                ErrorUiNotifier.showDialog(1151, "instantiation.manifest_incompatibility");
                break;

            case 412:
                ErrorUiNotifier.showDialog(1151, "instantiation.manifest_incompatibility");
                break;

            case 500:
                ErrorUiNotifier.showDialog(1158, "instantiation.activation_assistance");
                break;

            case 502:
                ErrorUiNotifier.showDialog(1157, "instantiation.activation_assistance");
                break;

            case 504:
                ErrorUiNotifier.showDialog(1156, "instantiation.activation_assistance");
                break;

            default:
                ErrorUiNotifier.showDialog(1154, "instantiation.activation_assistance");
                break;
        }
    }
}
