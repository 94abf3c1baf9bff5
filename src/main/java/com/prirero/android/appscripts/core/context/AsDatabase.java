/*
 * Gives app scripts access to the active event's device database: reading, creating and deleting
 * documents, saving attachments, raw HTTP-style requests, design view and list queries, and
 * replication of given document IDs. Each operation looks up the database again from the app's
 * active event. Work runs off the calling thread, through executeAppScriptsWorkers or through a
 * Single composed with applyJsSchedulers, and the outcome is delivered to the script's AsFunction
 * callback. Most operations catch their failures and pass an error map together with the result to
 * toArray, so scripts receive errors as data; insert rethrows instead. Document change listeners
 * live in the shared JsChangeTracker singleton and are addressed by the id string it returns.
 */
package com.prirero.android.appscripts.core.context;

import android.content.ContentResolver;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.replicator.Replication;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.common.util.IOUtils;
import com.google.common.base.Verify;
import com.google.common.collect.ImmutableMap;
import com.palominolabs.http.url.UrlBuilder;
import com.prirero.android.api.DbResponse;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.api.exceptions.DatabaseOperationException;
import com.prirero.android.appscripts.core.changetracker.JsChangeTracker;
import com.prirero.android.appscripts.core.jscallback.AsFunction;
import com.prirero.android.appscripts.core.jscallback.AsFunctionListener;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.helpers.FileHelper;
import com.prirero.android.helpers.NetworkHelper;
import com.prirero.android.models.ReplStreamType;
import com.prirero.android.services.ServiceManager;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.PrireRoLog;
import com.prirero.android.utils.UrlUtils;

import io.reactivex.Single;
import io.reactivex.functions.Function;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.CharacterCodingException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

import timber.log.Timber;

@SuppressWarnings("CheckReturnValue")
public class AsDatabase extends JsAwareObject {

  private static final long serialVersionUID = 2629583079154560765L;

  @SuppressWarnings("NullableProblems")
  private static final String TAG = AsDatabase.class.getSimpleName();

  /**
   * Returns the process-wide tracker, so listeners added through any instance of this class are
   * held in the same place.
   */
  public static JsChangeTracker getJsDocChangeTracker() {
    return JsChangeTracker.getInstance();
  }

  /**
   * Not cached: every call goes through the currently active event, so each operation targets
   * whichever event is active at the moment it runs.
   */
  @VisibleForTesting
  public PrireRoDatabase getDeviceDatabase() {
    return getApp().getActiveEvent().getEventDatabase();
  }

  public String getName() {
    return getDeviceDatabase().getDatabaseName();
  }


  /**
   * Builds the base URL of the event database; requestLocal appends relative request paths to this
   * string.
   */
  public String getUrl() throws CharacterCodingException {
    return getDeviceDatabase().getUrlBuilder().toUrlString();
  }

  /**
   * The returned id is the handle that removeDocListener needs in order to unregister the
   * listener.
   */
  public String addDocListener(String filter, @NonNull AsFunctionListener listener) {
    return getJsDocChangeTracker().addJsListener(filter, listener);
  }

  public void removeDocListener(String uuid) {
    getJsDocChangeTracker().removeJsListener(uuid);
  }

  /**
   * Alias of addDocListener, so listeners added under either name share one tracker and one set of
   * ids.
   */
  public String addFpTypeListener(String filter, @NonNull AsFunctionListener listener) {
    return addDocListener(filter, listener);
  }

  public void removeFpTypeListener(String uuid) {
    removeDocListener(uuid);
  }


  /**
   * Reads "id" and "rev" from doc, and "name", "contentType" and "file" from attachment, then
   * writes the attachment against that revision. On success the result is the document id paired
   * with its new current revision.
   */
  public void saveAttachment(Map doc, Map attachment, @NonNull AsFunction callback) {
    //noinspection unchecked
    executeAppScriptsWorkers(() -> {
      Map errMap;
      ImmutableMap resultMap = null;
      InputStream attachmentInputStream = null;

      try {
        String docId = (String) doc.get("id");
        String revId = (String) doc.get("rev");
        String attachmentId = (String) attachment.get("name");
        String contentType = (String) attachment.get("contentType");
        Object attachmentContent = attachment.get("file");
        // The stream is opened before the null checks. A null "file" value is not a String, so it
        // already fails here with IllegalArgumentException, and its message is passed to the
        // callback.
        attachmentInputStream = getAttachmentStream(attachmentContent, getApp().getContentResolver());

        Verify.verifyNotNull(docId, "Unable to save: no doc id found");
        Verify.verifyNotNull(revId, "Unable to save: no revision found");
        Verify.verifyNotNull(attachmentId, "Unable to save: no attachment id found");
        Verify.verifyNotNull(attachmentContent, "Unable to save: no content to save");
        Verify.verifyNotNull(contentType, "Unable to save: content type is missing");

        getDeviceDatabase().addAttachment(
            docId,
            attachmentId,
            revId,
            contentType,
            attachmentInputStream);

        // Reads the revision back from the database after the write, because the revision passed
        // in is superseded once the attachment is added.
        String newRevId = getDeviceDatabase().getDatabase().getDocument(docId).getCurrentRevisionId();

        if (newRevId != null) {
          resultMap = ImmutableMap.of("id", docId, "rev", newRevId);
          errMap = null;
        } else {
          errMap = Collections.singletonMap("message", "document revision is NULL");
        }
      } catch (Exception e) {
        errMap = Collections.singletonMap("message", e.getMessage());
      } finally {
        // Runs on success and on failure, so a stream opened before a failed check or write is
        // still closed.
        closeStreamQuietly(attachmentInputStream);
      }

      return toArray(errMap, resultMap);
    }, callback);
  }

  /**
   * A String is parsed as a URI. Content URIs are opened through the ContentResolver, and any
   * other URI is treated as a local file path. Any non-String input, null included, is rejected
   * with IllegalArgumentException.
   */
  @VisibleForTesting
  public InputStream getAttachmentStream(Object attachmentContent, ContentResolver contentResolver)
      throws FileNotFoundException, IllegalArgumentException {
    InputStream attachmentInputStream;

    try {
      if (attachmentContent instanceof String) {
        String attachmentUriString = (String) attachmentContent;
        Uri attachmentUri = stringToUri(attachmentUriString);

        if (isContentUri(attachmentUri)) {
          attachmentInputStream = contentResolver.openInputStream(attachmentUri);
        } else {
          if (attachmentUri.getPath() == null) {
            throw new IllegalArgumentException("Unexpected attachment, unable to save: attachmentUri path is Null");
          }
          attachmentInputStream = getFileInputStream(attachmentUri.getPath());
        }
      } else {
        throw new IllegalArgumentException("Unexpected attachment, unable to save: " + attachmentContent);
      }
    } catch (FileNotFoundException e) {
      throw e;
    }
    return attachmentInputStream;
  }

  /**
   * Kept as an overridable instance method so tests can substitute URI parsing.
   */
  @VisibleForTesting
  public Uri stringToUri(String attachmentUriString) {
    return Uri.parse(attachmentUriString);
  }

  @VisibleForTesting
  public boolean isContentUri(Uri attachmentUri) {
    return FileHelper.isContentUri(attachmentUri);
  }

  @VisibleForTesting
  public FileInputStream getFileInputStream(String path) throws FileNotFoundException {
    return new FileInputStream(path);
  }

  @VisibleForTesting
  public void closeStreamQuietly(Closeable stream) {
    IOUtils.closeQuietly(stream);
  }

  /**
   * requestObject is either a bare path string, sent as GET with no headers or body, or a map with
   * "method", "headers", "path", "body" and "query" entries.
   */
  public void request(Object requestObject, @NonNull AsFunction callback) {
    executeAppScriptsWorkers(() -> {
      Map errMap = null;
      Map<String, Object> requestMap = null;
      final PrireRoDatabase db = getDeviceDatabase();
      Map<String, Object> resultMap = new HashMap<>();
      String method = "GET";
      Map<String, String> headers = null;
      Map<String, Object> body = null;
      String path = null;
      Map<String, Object> query;
      if (requestObject instanceof String) {
        path = CouchTyper.toString(requestObject);
      } else {
        requestMap = (Map<String, Object>) requestObject;
      }
      try {
        if (requestMap != null) {
          // An empty or missing method falls back to GET.
          method = CouchTyper.toString(requestMap.get("method")).equals("") ? "GET" : CouchTyper.toString(requestMap.get("method"));
          headers = (Map<String, String>) requestMap.get("headers");
          path = CouchTyper.toString(requestMap.get("path"));
          body = (Map<String, Object>) requestMap
              .get("body");
          query = CouchTyper.toNullableMap(requestMap.get("query"));
          // The query map is turned into a query string and appended to the path. For example,
          // path "_all_docs" and query {limit: 5} become "_all_docs?" followed by the encoded
          // parameters.
          if (query != null) {
            path = path + "?" + UrlUtils.mapToQueryParams(query);
          }
        }
        DbResponse response = requestLocal(db, method, headers, path, body);
        resultMap.put("statusCode", response.getStatusCode());
        resultMap.put("headers", response.getHeaders());
        resultMap.put("body", response.getResponseObject());
        // An HTTP error status still returns the full result map. A 404, for example, yields the
        // error map {statusCode: "404"} together with the response body.
        if (response.getStatusCode() >= 400) {
          errMap = Collections.singletonMap("statusCode", String.valueOf(response.getStatusCode()));
        }
      } catch (Exception e) {
        Timber.w(e, "Unable to execute ctx.event.db.request");
        errMap = Collections.singletonMap("message", e.getMessage());
      }
      return toArray(errMap, resultMap);
    }, callback);
  }

  /**
   * A DatabaseOperationException is reported in CouchDB style as {error: "not_found", reason:
   * "missing"}. IO and null-pointer failures go through toErrorMap. The result comes back through
   * toLegacyObserver instead of toArray's worker path.
   */
  public void get(String docId, Map options, @NonNull AsFunction callback) {
    Function<Unit, Object[]> function = ignore -> {
      Map errorMap = null;
      Map dataMap = null;
      try {
        dataMap = getDeviceDatabase().get(Map.class, docId);
      } catch (DatabaseOperationException dbe) {
        errorMap = ImmutableMap.of("error", "not_found", "reason", "missing");
      } catch (IOException | NullPointerException e) {
        errorMap = toErrorMap(e);
      }
      return toArray(errorMap, dataMap);
    };
    Single.just(Unit.INSTANCE)
      .compose(applyJsSchedulers())
      .map(function)
      .subscribe(toLegacyObserver(callback));
  }

  /**
   * Returns true when the map already carries a "_rev" key.
   */
  protected boolean isNewDoc(Map doc) {
      return doc.containsKey("_rev");
  }

  /**
   * Only the "_id" and "_rev" of the created document are returned to the script, as "id" and
   * "rev".
   */
  public void insert(final Map doc, final Map options, @NonNull AsFunction callback) {
    Function<Unit, Object> function = ignore -> {
      Map resultMap = null;
      try {
        resultMap = getDeviceDatabase().create(doc);
      } catch (IOException | NullPointerException e) {
        Timber.w(e, "Unable to insert doc");
        // Rethrown rather than turned into an error map, so the failure travels down the Single's
        // error path to the consumer built from the callback.
        throw e;
      }
      return resultMap != null ? ImmutableMap.of("id", resultMap.get("_id"), "rev", resultMap.get("_rev")) : null;
    };
      Single.just(Unit.INSTANCE)
        .compose(applyJsSchedulers())
        .map(function)
        .subscribe(toConsumer(callback));
  }

  /**
   * On success the script receives {ok: "true"}, with the value as a string, not a boolean.
   */
  public void destroy(String docId, Map options, @NonNull AsFunction callback) {
    executeAppScriptsWorkers(() -> {
      ImmutableMap dataMap = null;
      Map errMap = null;
      try {
        getDeviceDatabase().delete(docId);
        dataMap = ImmutableMap.of("ok", "true");
      } catch (IOException | NullPointerException e) {
        errMap = toErrorMap(e);
      }

      return toArray(errMap, dataMap);
    }, callback);
  }

  /**
   * Queries _design/{designName}/_view/{viewName}. The script's options are turned into string
   * query parameters, and the response is decoded as a JSON object map.
   */
  public void view(final String designName, final String viewName, final Map options, @NonNull AsFunction callback) {
    //noinspection unchecked
    executeAppScriptsWorkers(() -> {
      Map<String, String> queryParams = UrlUtils.fromJsToStringQueryParams(options);
      Map errMap = null;
      Map data = new HashMap();

      try {
        final PrireRoDatabase db = getDeviceDatabase();
        UrlBuilder urlBuilder = db.getUrlBuilder().pathSegment("_design")
            .pathSegment(designName).pathSegment("_view").pathSegment(viewName);

        for (Map.Entry<String, String> param : queryParams.entrySet()) {
          urlBuilder.queryParam(param.getKey(), param.getValue());
        }

        // If building or fetching fails, data stays an empty map rather than null, so the callback
        // always receives a map as the result.
        data = db.getObject(urlBuilder, "GET", null, null, new TypeReference<Map<String, Object>>() {
        });
      } catch (Exception e) {
        errMap = toErrorMap(e);
      }

      return toArray(errMap, data);
    }, callback);
  }

  /**
   * The list function path puts the list name before the view name:
   * _design/{designName}/_list/{listName}/{viewName}.
   */
  public void list(final String designName, final String viewName, final String listName, final Map options, @NonNull AsFunction callback) {
    //noinspection unchecked
    executeAppScriptsWorkers(() -> {
      Map<String, String> queryParams = UrlUtils.fromJsToStringQueryParams(options);
      Map errMap = null;
      Map data = new HashMap();

      try {
        final PrireRoDatabase db = getDeviceDatabase();
        UrlBuilder urlBuilder = db.getUrlBuilder().pathSegment("_design")
            .pathSegment(designName).pathSegment("_list").pathSegment(listName).pathSegment(viewName);

        for (Map.Entry<String, String> param : queryParams.entrySet()) {
          urlBuilder.queryParam(param.getKey(), param.getValue());
        }

        data = db.getObject(urlBuilder, "GET", null, null, new TypeReference<Map<String, Object>>() {
        });
      } catch (Exception e) {
        errMap = toErrorMap(e);
      }

      return toArray(errMap, data);
    }, callback);
  }

  /**
   * The mode defaults to "downstream", and doc_ids is required. Replication blocks the worker
   * until it finishes or fails, and on success the ids are echoed back to the script.
   */
  public void replicate(Map opts, AsFunction callback) {
    executeAppScriptsWorkers(() -> {
      Map data = new HashMap();
      Map errMap = null;
      String replMode = opts.get("mode") != null ? CouchTyper.toString(opts.get("mode")) : "downstream";
      Object docIdsObj = opts.get("doc_ids");

      if (docIdsObj == null) {
        errMap = ImmutableMap.of("message", "Param doc_ids is mandatory");
        return toArray(errMap, data);
      }

      List<String> docIdsList = CouchTyper.toList(docIdsObj);

      try {
        // A set removes duplicate ids for the replication itself, while the list echoed back keeps
        // the script's original order and duplicates.
        replicateAndWait(replMode, new HashSet<>(docIdsList));
        data.put("doc_ids", docIdsList);
      } catch (CouchbaseLiteException | InterruptedException | IOException e) {
        Timber.e("unable to replicate");
        errMap = toErrorMap(e);
      }

      return toArray(errMap, data);
    }, callback);
  }

  private Map<String, Object> responseRequestLocal(
      PrireRoDatabase db,
      String method,
      Map<String, String> headers,
      String path,
      Map<String, Object> body) throws Exception {
    return CouchTyper.toNullableMap(requestLocal(db, method, headers, path, body).getResponseObject());
  }

  /**
   * Joins the base URL and path with "/", serialises any body map to UTF-8 JSON, sends the
   * request, and logs how long it took in milliseconds.
   */
  private DbResponse requestLocal(
      PrireRoDatabase db,
      String method,
      Map<String, String> headers,
      String path,
      Map<String, Object> body) throws Exception {
    final ObjectMapper mapper = ObjectMapperFactory.getObjectMapper();
    DbResponse response = null;
    final UrlBuilder urlBuilder = UrlBuilder.fromUrl(new URL(getUrl() + "/" + path));
    InputStream stream = null;
    Date start = new Date();
    if (body != null) {
      String jsonBody = mapper.writeValueAsString(body);
      stream = new ByteArrayInputStream(jsonBody.getBytes("UTF-8"));
    }
    response = db.getRequestDbResponse(urlBuilder, method, stream, headers);
    Date end = new Date();
    PrireRoLog.i(TAG, "requestLocal for appscripts: " + urlBuilder.toUrlString() + " took "
        + (end.getTime() - start.getTime()) + " ms");
    return response;
  }

  /**
   * Deprecated no-op that logs an error and returns null instead of a listener id.
   */
  @Deprecated
  public String addEventListener(String event, @NonNull AsFunction cb) {
    PrireRoLog.e(TAG, "db.addEventListener() is deprecated. Doing nothing...");
    return null;
  }

  @Deprecated
  public void removeEventListener(String listenerId) {
    PrireRoLog.e(TAG, "db.removeEventListener() is deprecated. Doing nothing...");
  }

  @Deprecated
  public void removeAllEventListeners() {
    PrireRoLog.e(TAG, "db.removeAllEventListeners() is deprecated. Doing nothing...");
  }

  /**
   * Only the mode "upstream" selects UPSTREAM; any other mode passes a null stream type to
   * startDocsReplication.
   */
  private static void replicateAndWait(String replMode, HashSet<String> ids) throws CouchbaseLiteException, InterruptedException, IOException {
    ReplStreamType replStreamType = "upstream".equals(replMode) ? ReplStreamType.UPSTREAM : null;
    Replication replication = ServiceManager.getInstance().startDocsReplication(ids, replStreamType);

    // Polls once per second while the replication runs, and stops it as soon as the device goes
    // offline.
    while (replication.isRunning()) {
      if (!NetworkHelper.isOnline()) {
        replication.stop();
        break;
      }
      Thread.sleep(TimeUnit.SECONDS.toMillis(1));
    }

    // Being offline after the loop counts as a failure even when the replication reports no error,
    // so a replication stopped early is never reported as a success.
    if (replication.getLastError() != null || !NetworkHelper.isOnline()) {
      throw new IOException("Replication failed", replication.getLastError());
    }
  }
}
