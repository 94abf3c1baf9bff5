/*
 * Fetches a JSON document, merges template-rendered fields into it, and writes it back. It then
 * uploads a local file as a JPEG attachment against the revision returned by that write. Finally
 * it runs the uris listed under "on" for "success" or "failure". Parameters are read on the
 * calling thread, while all requests run in a SimpleTask's background step. Urls on the local
 * server go through the embedded database's request router; other urls use the app's OkHttp client
 * with added server auth headers. A single RenderValues collects response status, headers and body
 * so that later templates, such as body fields and event targets, can refer to them.
 */
package com.prirero.android.functions;

import androidx.fragment.app.Fragment;

import com.annimon.stream.Stream;
import com.couchbase.lite.router.URLConnection;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.palominolabs.http.url.UrlBuilder;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.PrireRoApi;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.api.PrireRoServer;
import com.prirero.android.api.PrireRoUri;
import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.helpers.NetworkHelper;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.RenderValues;
import com.prirero.android.utils.PrireRoLog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class SaveAttachFunction extends PrireRoFunction {
    /**
     * The application singleton is captured once, when the class is loaded.
     */
    protected static final PrireRoApplication mApp = PrireRoApplication.getInstance();
    /**
     * Hides the parent's TAG, so log lines from this class carry its simple name.
     */
    protected static final String TAG = SaveAttachFunction.class.getSimpleName();

    @Override
    public void execute(final Fragment frg) {
        // Shared by every template rendered in this call. The url is rendered here, before any
        // response values have been put into rv.
        final RenderValues rv = new RenderValues();
        Map<String, Object> parameters = getParameters();
        // The casts below run on the calling thread, so a wrongly typed parameter throws here
        // rather than reaching onError and the failure targets.
        final String url = MustacheHelper.execute((String) parameters.get("url"), rv);
        final Map headers = (Map) parameters.get("headers");
        final Map body = (Map) parameters.get("body");
        final Map attach = (Map) parameters.get("attach");
        final List on = (List) parameters.get("on");
        new SimpleTask() {
            @Override
            protected void doInBackground()
            throws Exception {
                ObjectMapper mapper = ObjectMapperFactory.getObjectMapper();

                OkHttpClient client = mApp.getHttpClient();

                // Each rendered header goes into both collections: the map feeds the local router
                // and the builder feeds OkHttp. If a header name repeats, the map keeps the last
                // value while the builder keeps every value.
                Map<String, String> headersMap = new HashMap();
                Headers.Builder headersBuilder = new Headers.Builder();
                if (headers != null) {
                    Iterator headerIterator = headers.entrySet().iterator();
                    while (headerIterator.hasNext()) {
                        Map.Entry headerEntry = (Map.Entry) headerIterator.next();
                        String headerName = (String) headerEntry.getKey();
                        headerName = MustacheHelper.execute(headerName, rv);
                        String headerValue = (String) headerEntry.getValue();
                        headerValue = MustacheHelper.execute(headerValue, rv);
                        headersMap.put(headerName, headerValue);
                        headersBuilder.add(headerName, headerValue);
                    }
                }
                // A malformed url throws here, inside the background step, so it is reported
                // through onError.
                URL requestUrl = new URL(url);
                PrireRoServer server = new PrireRoServer(requestUrl);
                if (server.isLocal()) {
                    String localEventDatabaseName = PrireRoApi.getEventLocalDatabaseName(mApp.getActiveEvent());
                    requestUrl.getPath().replace(localEventDatabaseName + "/", "");
                    PrireRoDatabase database = server.openDatabase(localEventDatabaseName);
                    URLConnection getConnection = database.getRequestLocal(UrlBuilder.fromUrl(requestUrl), "GET", null, headersMap);
                    String docJson = getConnection.getResponseBody().getJSONString();
                    rv.put("status_code", getConnection.getResponseCode());
                    rv.put("localized_status_code", getConnection.getResponseMessage());
                    rv.put("headers", getConnection.getHeaderFields());
                    rv.put("body", docJson);
                    Map docMap;
                    // A 2xx or 3xx reply is parsed as the document to update. Any other status
                    // records the raw body under "error" and starts from an empty map. For
                    // example, a 404 leads to a PUT whose document holds only the body fields.
                    if (getConnection.getResponseCode() >= 200 && getConnection.getResponseCode() < 400) {
                        docMap = mapper.readValue(docJson, Map.class);
                    } else {
                        rv.put("error", docJson);
                        docMap = new HashMap();
                    }
                    // Each key and value is rendered against rv, which already holds the GET
                    // response. Values are stringified first, so the number 3 is written as "3".
                    // Body fields overwrite document fields that share their key.
                    if (body != null) {
                        Iterator bodyIterator = body.entrySet().iterator();
                        while (bodyIterator.hasNext()) {
                            Map.Entry bodyEntry = (Map.Entry) bodyIterator.next();
                            String bodyKey = (String) bodyEntry.getKey();
                            bodyKey = MustacheHelper.execute(bodyKey, rv);
                            String bodyValue = String.valueOf(bodyEntry.getValue());
                            bodyValue = MustacheHelper.execute(bodyValue, rv);
                            docMap.put(bodyKey, bodyValue);
                        }
                    }
                    String updatedDocJson = mapper.writeValueAsString(docMap);
                    // Writes the merged document back to the same url it was read from.
                    URLConnection putConnection = database.getRequestLocal(UrlBuilder.fromUrl(requestUrl), "PUT",
                            new ByteArrayInputStream(updatedDocJson.getBytes(Charset.forName("UTF-8"))), headersMap);
                    int putCode = putConnection.getResponseCode();
                    if (putCode < 200 || putCode >= 400) {
                        throw new Exception("Failed to PUT doc: " + putConnection.getResponseCode() + ", local url: " + requestUrl);
                    }
                    Map putResult = mapper.readValue(putConnection.getResponseBody().getJson(), Map.class);
                    // A reply without a true "ok" aborts the attachment step. The "rev" from this
                    // reply is what ties the upload to the new revision.
                    if (!(Boolean) putResult.get("ok")) {
                        throw new Exception("Server replied non-ok status");
                    }
                    String rev = (String) putResult.get("rev");
                    // For example, a url ending in /db/doc, an attachment named photo.jpg and rev
                    // 2-x give a url ending in /db/doc/photo.jpg?rev=2-x.
                    String urlAttach = url + "/" + attach.get("name") + "?rev=" + rev;
                    String attachPath = (String) attach.get("filepath");
                    // Content-Type is added only now, so only the attachment request carries it;
                    // the earlier GET and PUT were already sent without it.
                    headersMap.put("Content-Type", "image/jpeg");
                    URLConnection attachConnection = database.getRequestLocal(UrlBuilder.fromUrl(new URL(urlAttach)), "PUT",
                            new FileInputStream(new File(attachPath)), headersMap);
                    int attachCode = attachConnection.getResponseCode();
                    if (attachCode < 200 || attachCode >= 400) {
                        throw new Exception("Failed to PUT attachment to remote url: Error code: " + attachCode);
                    }
                } else {
                    // Everything added to this builder goes on every remote request in this
                    // branch: the GET, the document PUT and the attachment PUT.
                    headersBuilder.add("Content-Type", "application/json");
                    PrireRoEvent activeEvent = PrireRoApplication.getInstance().getActiveEvent();
                    // Auth headers for this url and the active event are appended after the
                    // template headers.
                    Map<String, String> authHeaders = NetworkHelper.getServerAuthHeaders(url, activeEvent);
                    Stream.of(authHeaders.entrySet()).forEach(
                            p -> headersBuilder.add(p.getKey(), p.getValue()));
                    Request call = (new Request.Builder()).url(requestUrl).headers(headersBuilder.build()).get().build();
                    Response getResponse = client.newCall(call).execute();
                    String docJson = getResponse.body().string();
                    int code = getResponse.code();
                    // Flattens the response headers to one value per name. Response.header returns
                    // the last value when a name repeats.
                    HashMap responseHeaders = new HashMap();
                    Set headerNames = getResponse.headers().names();
                    Iterator headerNameIterator = headerNames.iterator();
                    while (headerNameIterator.hasNext()) {
                        String headerName = (String) headerNameIterator.next();
                        responseHeaders.put(headerName, getResponse.header(headerName));
                    }
                    Map docMap;
                    rv.put("status_code", code);
                    rv.put("localized_status_code", getResponse.message());
                    rv.put("headers", responseHeaders);
                    rv.put("body", docJson);
                    if (code >= 200 && code < 400) {
                        docMap = mapper.readValue(docJson, Map.class);
                    } else {
                        rv.put("error", docJson);
                        docMap = new HashMap();
                    }
                    if (body != null) {
                        Iterator bodyIterator = body.entrySet().iterator();
                        while (bodyIterator.hasNext()) {
                            Map.Entry bodyEntry = (Map.Entry) bodyIterator.next();
                            String bodyKey = (String) bodyEntry.getKey();
                            bodyKey = MustacheHelper.execute(bodyKey, rv);
                            String bodyValue = String.valueOf(bodyEntry.getValue());
                            bodyValue = MustacheHelper.execute(bodyValue, rv);
                            docMap.put(bodyKey, bodyValue);
                        }
                    }
                    String updatedDocJson = mapper.writeValueAsString(docMap);
                    Request putRequest = (new Request.Builder()).url(url).headers(headersBuilder.build())
                            .put(RequestBody.create(MediaType.parse("application/json"), updatedDocJson)).build();
                    Response putResponse = client.newCall(putRequest).execute();
                    Map putResult;
                    // The finally block closes the response even when the status check throws.
                    try {
                        int putCode = putResponse.code();
                        if (putCode < 200 || putCode >= 400) {
                            throw new Exception("Failed to PUT doc: " + putCode + ", remote url: " + requestUrl);
                        }
                        putResult = mapper.readValue(putResponse.body().byteStream(), Map.class);
                    } finally {
                        putResponse.close();
                    }
                    if (!(Boolean) putResult.get("ok")) {
                        throw new Exception("Server replied non-ok status");
                    }
                    String rev = (String) putResult.get("rev");
                    String urlAttachFull = url + "/" + attach.get("name") + "?rev=" + rev;
                    String attachPath = (String) attach.get("filepath");
                    Request attachRequest = (new Request.Builder()).url(urlAttachFull).headers(headersBuilder.build())
                            .put(RequestBody.create(MediaType.parse("image/jpeg"), new File(attachPath))).build();
                    // try-with-resources releases the attachment response whether the status check
                    // passes or throws.
                    try (Response attachResponse = client.newCall(attachRequest).execute()) {
                        int attachCode = attachResponse.code();
                        if (attachCode < 200 || attachCode >= 400) {
                            throw new Exception("Failed to PUT attachment: " + attachCode + ", remote url: " + urlAttachFull);
                        }
                    }
                }
            }

            @Override
            protected void onError(Throwable e) {
                // The exception message replaces any "error" stored from a response, and then only
                // the "failure" targets run.
                PrireRoLog.w(SaveAttachFunction.TAG, "Unable to save attachment", e);
                rv.put("error", e.getMessage());
                this.executeEvents("failure");
            }

            @Override
            protected void onSuccess() {
                this.executeEvents("success");
            }

            // Walks every entry in "on" in list order. Each entry whose "event" equals type,
            // ignoring case, has its "target" rendered against rv, parsed as a uri and executed
            // with the original fragment. Entries without an "event" are skipped.
            protected void executeEvents(String type) {
                Iterator eventIterator = on.iterator();

                while (eventIterator.hasNext()) {
                    Map entry = (Map) eventIterator.next();
                    String event = (String) entry.get("event");
                    if (event != null && event.equalsIgnoreCase(type)) {
                        String target = (String) entry.get("target");
                        target = MustacheHelper.execute(target, rv);
                        PrireRoUri targetUri = PrireRoUri.parse(target);
                        targetUri.getFunction().execute(frg);
                    }
                }

            }
        }.execute(new Void[0]);
    }
}
