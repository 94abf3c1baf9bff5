/*
 * Wraps one document database that lives either in an embedded Couchbase Lite store or on a remote
 * server reached over its CouchDB-style HTTP API, choosing the path on each call from
 * prireRoServer.isLocal(). Document create, read, update and delete, attachments, database info
 * and raw requests each test that flag and then either call Database and RevisionInternal directly
 * or build a URL from getUrlBuilder, send it through the shared OkHttpClient and check the status
 * code. Local raw requests are rewritten to cblite URLs and run through a Couchbase Router, and
 * their results are handed back as a DbResponse, a stream or a mapped object, matching what the
 * remote path returns. The R variants defer the blocking calls onto the computation scheduler, and
 * the Async variants subscribe and drop the result. The only local state is the Database opened in
 * the constructor, which stays null for a remote server.
 */
package com.prirero.android.api;

import androidx.annotation.Nullable;

import com.annimon.stream.function.Consumer;
import com.couchbase.lite.Attachment;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.Manager;
import com.couchbase.lite.Misc;
import com.couchbase.lite.SavedRevision;
import com.couchbase.lite.Status;
import com.couchbase.lite.UnsavedRevision;
import com.couchbase.lite.internal.Body;
import com.couchbase.lite.internal.RevisionInternal;
import com.couchbase.lite.router.Router;
import com.couchbase.lite.router.URLConnection;
import com.couchbase.lite.router.URLStreamHandlerFactory;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Charsets;
import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;
import com.google.common.io.ByteStreams;
import com.google.common.io.CharStreams;
import com.palominolabs.http.url.UrlBuilder;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.exceptions.DatabaseOperationException;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.patched.RemoteBufferedInputStream;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.PrireRoLog;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import timber.log.Timber;

public class PrireRoDatabase implements RxDatabase {

    /**
     * Tag for PrireRoLog messages, including those written from the nested LocalDbResponse.
     */
    private static final String TAG = PrireRoDatabase.class.getSimpleName();
    /**
     * Read once when the class initialises; the constructor and getCblManager dereference it to
     * get the HTTP client and the Couchbase Manager.
     */
    protected static final PrireRoApplication mApp = PrireRoApplication.getInstance();
    /**
     * Shared mapper for document bodies; getResponseObject and getObjectLocalInner fetch a mapper
     * from ObjectMapperFactory again instead of using this field.
     */
    protected static final ObjectMapper mMapper = ObjectMapperFactory.getObjectMapper();
    /**
     * Content type for every remote document body; getResponse also sends raw bodies with it,
     * whatever headers the caller passes.
     */
    protected static final MediaType mJsonMediaType = MediaType.parse("application/json");

    /**
     * Null for a remote server or when opening failed; every *Local method dereferences it, so
     * those methods work only for a local server whose database opened.
     */
    protected final Database localDatabase;
    protected final String databaseName;

    /**
     * Shared client taken from the application; each remote call runs synchronously on it with
     * execute().
     */
    protected final OkHttpClient httpClient;
    protected final PrireRoServer prireRoServer;

    static {
        // Runs in a static block so the cblite URL scheme is registered before any instance opens
        // a URL in getRequestLocal; errors from registering are ignored by this call.
        URLStreamHandlerFactory.registerSelfIgnoreError();
    }

    private Manager getCblManager() {
        return mApp.getCouchbaseManager();
    }

    /**
     * Opens the local database only when the server is local; any exception from getDatabase is
     * swallowed, so construction succeeds and localDatabase is left null.
     */
    public PrireRoDatabase(PrireRoServer prireRoServer, String databaseName) {
        this.databaseName = databaseName;

        this.httpClient = mApp.getHttpClient();
        this.prireRoServer = prireRoServer;
        Database database;
        try {
            if (this.prireRoServer.isLocal()) {
                database = getCblManager().getDatabase(this.databaseName);
            } else {
                database = null;
            }
        } catch (Exception e) {
            database = null;
        }
        this.localDatabase = database;
    }

    /**
     * Delegates to the local database, so it needs a local server with an opened database.
     */
    public long getLastSequenceNumber() {
        return localDatabase.getLastSequenceNumber();
    }

    /**
     * Turns Jackson's unchecked IllegalArgumentException into IOException, so conversion errors
     * reach callers through the same checked exception as I/O errors.
     */
    private <T> T convertValue(Object value, Class<T> klass) throws IOException {
        try {
            return mMapper.convertValue(value, klass);
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    public <T> T convertValue(Object value, TypeReference<?> type) throws IOException {
        try {
            return mMapper.convertValue(value, type);
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    /**
     * Remote path: a null id makes a POST so the server picks the id, and any other id (including
     * an empty string) makes a PUT to that id; the id and rev from the reply, shaped like {"id":
     * ..., "rev": ...}, are then written back into the same document object, which is returned.
     */
    public <T extends PrireRoDocument> T create(T document) throws DatabaseOperationException, IOException {
        if (prireRoServer.isLocal()) {
            return createDocumentLocal(document);
        } else {
            String json = mMapper.writeValueAsString(document);
            JsonNode result = (document.getId() == null) ?
                    createDocument(json) :
                    createDocument(document.getId(), json);
            document.setId(result.get("id").asText());
            document.setRevision(result.get("rev").asText());
            return document;
        }
    }

    /**
     * Nothing runs until subscription; create then runs on the computation scheduler, and its
     * checked exceptions arrive as onError.
     */
    public <T extends PrireRoDocument> Single<T> createR(T document) {
        return Single.fromCallable(() -> create(document))
                .subscribeOn(Schedulers.computation());
    }

    /**
     * Fire and forget: the saved document is dropped and errors are only logged through Timber.
     */
    public <T extends PrireRoDocument> void createAsync(T document) {
        createR(document).subscribe(
                it -> {
                },
                Timber::e
        );
    }

    /**
     * A missing or empty _id makes a POST, any other a PUT; an _id that is not a String fails the
     * cast with ClassCastException. Callers must use the returned map, because an unmodifiable
     * input comes back as a modified copy, and the local path returns the stored revision's
     * properties instead.
     */
    public Map<String, Object> create(Map<String, Object> map) throws DatabaseOperationException, IOException {
        if (prireRoServer.isLocal()) {
            return createDocumentLocal(map);
        } else {

            String json = mMapper.writeValueAsString(map);
            JsonNode result = Strings.isNullOrEmpty((String) map.get("_id")) ?
                    createDocument(json) :
                    createDocument((String) map.get("_id"), json);
            // Writes the server-assigned id and rev back into the caller's map, or into a copy of
            // it.
            return modifyDoc(map, _map -> {
                _map.put("_id", result.get("id").asText());
                _map.put("_rev", result.get("rev").asText());
            });
        }
    }

    /**
     * Tries to do modification directly on map, which may be unmodifiable, creates a modifiable copy
     * and modifies it instead as a fallback.
     */
    private Map<String, Object> modifyDoc(Map<String, Object> realMap, Consumer<Map<String, Object>> func) {
        // With an unmodifiable map such as Collections.unmodifiableMap, the first put throws
        // before anything changes, and func then runs a second time on the copy; func must
        // therefore be safe to run twice.
        try {
            func.accept(realMap);
            return realMap;
        } catch (UnsupportedOperationException e) {
            // Shallow HashMap copy: nested values are shared with the original map.
            Map<String, Object> mutatedMap = new HashMap<>(realMap);
            func.accept(mutatedMap);
            return mutatedMap;
        }
    }

    /**
     * Defers the map create onto the computation scheduler, like the typed overload.
     */
    public Single<Map<String, Object>> createR(Map<String, Object> map) {
        return Single.fromCallable(() -> create(map))
                .subscribeOn(Schedulers.computation());
    }

    public <T extends PrireRoDocument> void createAsync(Map<String, Object> map) {
        // The created map is discarded; only the success consumer is given.
        createR(map).subscribe(
                it->{}
        );
    }

    /**
     * POST to the database URL, where the server chooses the id; only 201 counts as success, and
     * the reply body becomes the JsonNode holding id and rev.
     */
    private JsonNode createDocument(String cborBody) throws DatabaseOperationException, IOException {
        RequestBody body = RequestBody.create(mJsonMediaType, cborBody);

        String docUrl = getUrlBuilder()
                .toUrlString();
        Request request = prireRoServer.getRequestBuilder()
                .url(docUrl)
                .post(body)
                .build();

        Response response;
        try {
            // Only transport failures are wrapped here; an IOException while reading or parsing
            // the body propagates unchanged.
            response = httpClient.newCall(request).execute();
        } catch (IOException e) {
            throw new DatabaseOperationException("Unable to perform create request", e);
        }

        if (response.code() != 201) {
            // Reads the whole error body into the exception message.
            throw new DatabaseOperationException("Status code " + response.code() + ": " + response.body().string());
        }

        return mMapper.readValue(response.body().byteStream(), JsonNode.class);
    }

    /**
     * PUT to /database/docId; as with POST, only 201 counts as success, so a 200 or 202 reply is
     * raised as an error.
     */
    private JsonNode createDocument(String docId, String cborBody) throws DatabaseOperationException, IOException {
        RequestBody body = RequestBody.create(mJsonMediaType, cborBody);

        String docUrl = getUrlBuilder()
                .pathSegment(docId)
                .toUrlString();
        Request request = prireRoServer.getRequestBuilder()
                .url(docUrl)
                .put(body)
                .build();

        Response response;
        try {
            response = httpClient.newCall(request).execute();
        } catch (IOException e) {
            throw new DatabaseOperationException("Unable to perform create request", e);
        }

        if (response.code() != 201) {
            throw new DatabaseOperationException("Status code " + response.code() + ": " + response.body().string());
        }

        return mMapper.readValue(response.body().byteStream(), JsonNode.class);
    }

    private <T extends PrireRoDocument> T createDocumentLocal(T document) throws DatabaseOperationException, IOException {
        // Converting to JsonNode means _id, _rev and _deleted are read under the names the
        // document serialises to, not through its getters.
        JsonNode jsonNode = convertValue(document, JsonNode.class);

        // A missing _id reads as an empty string, so the length test, not the null test, is what
        // triggers UUID generation.
        String docId = jsonNode.path("_id").asText();
        // A null prevRevId stores the document as a first revision; a present _rev makes
        // putRevision store a revision following it.
        String prevRevId = jsonNode.has("_rev") ? jsonNode.path("_rev").asText() : null;
        boolean deleted = jsonNode.path("_deleted").asBoolean(false);
        if (docId == null || docId.length() == 0) {
            docId = Misc.CreateUUID();
        }

        try {
            Body body = new Body(convertValue(jsonNode, Map.class));
            RevisionInternal rev = new RevisionInternal(docId, null, deleted);
            rev.setBody(body);

            RevisionInternal result = localDatabase.putRevision(rev, prevRevId, false);
            // Only id and rev are copied back, onto the same object that was passed in, which is
            // then returned.
            document.setId(result.getDocID());
            document.setRevision(result.getRevID());
        } catch (CouchbaseLiteException e) {
            throw new DatabaseOperationException("Unable to save document", e);
        } catch (Exception e) {
            throw new DatabaseOperationException("Unable to create document", e);
        }

        return document;
    }

    private Map<String, Object> createDocumentLocal(Map<String, Object> map) throws DatabaseOperationException {

        String docId = CouchTyper.toString(map.get("_id"), null);
        String prevRevId = CouchTyper.toString(map.get("_rev"), null);
        // parseBoolean gives false for null and for any text other than "true" in any case, so
        // only a true-like _deleted stores a deletion.
        boolean deleted = Boolean.parseBoolean(CouchTyper.toString(map.get("_deleted"), null));
        if (docId == null || docId.length() == 0) {
            docId = Misc.CreateUUID();
        }

        RevisionInternal result;
        try {
            Body body = new Body(map);
            RevisionInternal rev = new RevisionInternal(docId, null, deleted);
            rev.setBody(body);

            // _local documents are stored through putLocalRevision
            if (docId.startsWith("_local")) {
                 result = localDatabase.putLocalRevision(rev, prevRevId, true);
            } else {
                result = localDatabase.putRevision(rev, prevRevId, false);
            }
            // Returns the stored revision's properties, a different map from the input, carrying
            // the final id and rev.
            return result.getProperties();
        } catch (CouchbaseLiteException e) {
            throw new DatabaseOperationException("Unable to save document", e);
        } catch (Exception e) {
            throw new DatabaseOperationException("Unable to create document", e);
        }
    }

    public void delete(PrireRoDocument document) throws DatabaseOperationException, IOException {
        // The document's id is passed on as it is, null included.
        delete(document.getId());
    }

    public Completable deleteR(PrireRoDocument document) {
        return Completable.fromAction(() -> delete(document))
                .subscribeOn(Schedulers.computation());
    }

    public void deleteAsync(PrireRoDocument document) {
        // Errors are logged through Timber; success is ignored.
        deleteR(document).subscribe(()->{}, Timber::e);
    }

    /**
     * Locally the delete is stored as a new revision with _deleted set.
     */
    public void delete(String docId) throws DatabaseOperationException, IOException {
        if (prireRoServer.isLocal()) {
            deleteLocal(docId);
        } else {
            // Remote deletion is done by saving the document with _deleted set
            delete(docId, true);
        }
    }

    /**
     * With update false, an HTTP DELETE is sent to /database/docId and only 200 counts as success.
     * With update true, the current document is fetched as a map, which includes its _rev, flagged
     * _deleted and saved through update(Map), so the deletion revision keeps the fetched fields.
     */
    public void delete(String docId, boolean update) throws DatabaseOperationException, IOException {
        if (!update) {
            String docUrl = getUrlBuilder()
                    .pathSegment(docId)
                    .toUrlString();
            Request request = prireRoServer.getRequestBuilder()
                    .url(docUrl)
                    .delete()
                    .build();

            Response response;
            try {
                response = httpClient.newCall(request).execute();
            } catch (IOException e) {
                throw new DatabaseOperationException("Unable to perform delete request", e);
            }
            if (response.code() == 200) {
                return;
            }
            throw new DatabaseOperationException("Status code " + response.code() + ": " + response.body().string());
        } else {
            // Uses get, which follows the local flag again, so on a local server this reads and
            // updates the local store.
            Map<String, Object> doc = get(Map.class, docId);
            doc.put("_deleted", true);
            update(doc);
        }

    }

    /**
     * Loads the current revision, sets _deleted on its properties and saves them; the _rev in
     * those properties makes the deletion follow that revision.
     */
    public void deleteLocal(String docId) throws DatabaseOperationException, IOException {

        RevisionInternal doc = localDatabase.getDocument(docId, null, true);
        if (doc == null)
            throw new DatabaseOperationException("Unable to delete document " + docId + ": not found");

        Map<String, Object> content = doc.getProperties();
        content.put("_deleted", true);
        updateDocumentLocal(docId, content);
    }

    /**
     * The remote path sends a GET to /database/docId, accepts only 200, and maps the reply body
     * straight onto klass with the shared mapper.
     */
    public <T> T get(Class<T> klass, String docId) throws DatabaseOperationException, IOException {
        if (prireRoServer.isLocal()) {
            return getLocal(klass, docId);
        } else {
            String docUrl = getUrlBuilder()
                    .pathSegment(docId)
                    .toUrlString();
            Request request = prireRoServer.getRequestBuilder()
                    .url(docUrl)
                    .get()
                    .build();

            Response response;
            try {
                response = httpClient.newCall(request).execute();
            } catch (IOException e) {
                throw new DatabaseOperationException("Unable to perform get request", e);
            }

            if (response.code() != 200) {
                throw new DatabaseOperationException("Status code " + response.code() + ": " + response.body().string());
            }

            return mMapper.readValue(response.body().byteStream(), klass);
        }
    }

    @Override
    public <T> Single<T> getR(Class<T> type, String docId) {
        // Deferred get on the computation scheduler; errors reach onError.
        return Single.fromCallable(() -> get(type, docId))
                .subscribeOn(Schedulers.computation());
    }

    /**
     * The remote path sends a GET to /database/docId/attachmentName; transport IOExceptions
     * propagate unwrapped. The caller owns the returned stream and must close it, since it reads
     * the live response body.
     */
    public InputStream getAttachment(String docId, String attachmentName) throws IOException {
        if (prireRoServer.isLocal()) {
            return getAttachmentLocal(docId, attachmentName);
        } else {
            String url = getUrlBuilder()
                    .pathSegment(docId)
                    .pathSegment(attachmentName)
                    .toUrlString();
            Request request = prireRoServer.getRequestBuilder()
                    .url(url)
                    .get()
                    .build();

            Response response = httpClient.newCall(request).execute();

            if (response.code() != 200) {
                throw new DatabaseOperationException("Status code " + response.code() + ": " + response.body().string());
            }

            return new BufferedInputStream(response.body().byteStream());
        }
    }

    public InputStream getAttachmentLocal(String docId, String name) throws DatabaseOperationException {
        try {
            // A null revision means the document is missing; an existing document without the
            // named attachment fails later, in getCurrentAttachment.
            RevisionInternal rev = localDatabase.getDocument(docId, null, true);
            if (rev == null) {
                throw new DatabaseOperationException("Document not found");
            }
            Attachment attachment = getCurrentAttachment(docId, name);
            return attachment.getContent();
        } catch (CouchbaseLiteException e) {
            // A NOT_FOUND from getCurrentAttachment arrives here and is reported as a missing
            // attachment.
            throw new DatabaseOperationException("Attachment not found", e);
        }
    }

    /**
     * Checks that the document exists first, then lists the attachments of its current revision
     * through the Document API.
     */
    public List<Attachment> getAttachmentsLocal(String docId) throws DatabaseOperationException {
        RevisionInternal rev = localDatabase.getDocument(docId, null, true);
        if (rev == null) {
            throw new DatabaseOperationException("Document not found");
        }

        return localDatabase.getDocument(docId)
                .getCurrentRevision()
                .getAttachments();
    }

    /**
     * The remote path reads the whole input into memory, PUTs it to
     * /database/docId/attachmentName?rev=docRev and accepts only 201; the local path ignores
     * docRev and attaches to the current revision. The caller still owns inputStream, which is not
     * closed here on the remote path.
     */
    public void addAttachment(String docId, String attachmentName, String docRev, String contentType, InputStream inputStream)
            throws DatabaseOperationException, IOException {
        if (prireRoServer.isLocal()) {
            addAttachmentLocal(docId, attachmentName, contentType, inputStream);
        } else {

            byte[] bytes = ByteStreams.toByteArray(inputStream);
            RequestBody body = RequestBody.create(
                    MediaType.parse(contentType), bytes);

            String url = getUrlBuilder()
                    .pathSegment(docId)
                    .pathSegment(attachmentName)
                    .queryParam("rev", docRev)
                    .toUrlString();
            Request request = prireRoServer.getRequestBuilder()
                    .url(url)
                    .put(body)
                    .build();

            Response response;
            try {
                response = httpClient.newCall(request).execute();
            } catch (IOException e) {
                throw new DatabaseOperationException("Unable to perform upload attachment request", e);
            }

            if (response.code() != 201) {
                throw new DatabaseOperationException("Status code " + response.code() + ": " + response.body().string());
            }
            // The success body is closed without being read, since only the status matters.
            response.body().close();
        }
    }

    public void addAttachmentLocal(String docId, String attachmentName, String contentType, InputStream inputStream)
            throws DatabaseOperationException {

        // getDocument does not tell whether the id exists; the null check on the current revision
        // below is what reports a missing document.
        Document doc = localDatabase.getDocument(docId);
        try {
            SavedRevision previousRevision = doc.getCurrentRevision();
            if (previousRevision == null) {
                throw new DatabaseOperationException("No current revision found for doc: " + docId);
            }
            // The new revision starts from the current one's properties, adds the attachment, and
            // save stores it as the next revision.
            UnsavedRevision newRevision = previousRevision.createRevision();
            newRevision.setAttachment(attachmentName, contentType, inputStream);
            newRevision.save();
        } catch (CouchbaseLiteException e) {
            throw new DatabaseOperationException("Unable to add attachment: " + attachmentName + " to doc: " + docId, e);
        }
    }

    /**
     * Same lookup as getAttachmentLocal, but returns the Attachment itself, so callers can read
     * its metadata as well as its content.
     */
    public Attachment getAttachmentLocalDB(String docId, String name) throws DatabaseOperationException {
        try {
            RevisionInternal rev = localDatabase.getDocument(docId, null, true);
            if (rev == null) {
                throw new DatabaseOperationException("Document not found: " + docId);
            }
            return getCurrentAttachment(docId, name);
        } catch (CouchbaseLiteException e) {
            throw new DatabaseOperationException("Attachment not found. Doc: " + docId, e);
        }
    }

    /**
     * The remote path sends a GET to the database URL and accepts only 200; its JSON reply is
     * mapped onto klass.
     */
    public <T> T getDatabaseInfo(Class<T> klass) throws IOException {
        if (prireRoServer.isLocal()) {
            return getDatabaseInfoLocal(klass);
        }

        String url = getUrlBuilder()
                .toUrlString();
        Request request = prireRoServer.getRequestBuilder()
                .url(url)
                .get()
                .build();

        Response response = httpClient.newCall(request).execute();

        if (response.code() != 200) {
            throw new DatabaseOperationException("Status code " + response.code() + ": " + response.body().string());
        }

        return mMapper.readValue(response.body().byteStream(), klass);
    }

    /**
     * Builds a CouchDB-style info map from local values and maps it onto klass, so klass must
     * match these key names.
     */
    public <T> T getDatabaseInfoLocal(Class<T> klass) throws IOException {
        Map<String, Object> result = new HashMap<>();
        int count = localDatabase.getDocumentCount();
        long updateSequence = localDatabase.getLastSequenceNumber();
        // The start time is scaled by 1000 before being reported; a value of 5 becomes 5000.
        long startTime = localDatabase.getStartTime() * 1000L;

        result.put("db_name", localDatabase.getName());
        result.put("db_uuid", localDatabase.publicUUID());
        result.put("doc_count", count);
        result.put("update_seq", updateSequence);
        result.put("disk_size", localDatabase.totalDataSize());
        result.put("instance_start_time", startTime);

        return convertValue(result, klass);
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public Database getDatabase() {
        return localDatabase;
    }

    public String getHost() {
        return prireRoServer.getHost();
    }

    /**
     * Ids beginning with _local are read from the local-document store through getLocalDocument,
     * all others through getDocument; a null result in either case throws.
     */
    public <T> T getLocal(Class<T> klass, String docId) throws DatabaseOperationException, IOException {
        RevisionInternal rev;

        if (docId.startsWith("_local")) {
            rev = localDatabase.getLocalDocument(docId, null);
        } else {
            rev = localDatabase.getDocument(docId, null, true);
        }

        if (rev == null) {
            throw new DatabaseOperationException("Document not found " + docId);
        }
        return convertValue(rev.getProperties(), klass);
    }

    /**
     * Remote responses are wrapped without reading their body, so the caller chooses later whether
     * to parse it or stream it.
     */
    public DbResponse getRequestDbResponse(UrlBuilder url,
                                           String method,
                                           @Nullable InputStream body,
                                           @Nullable Map<String, String> headers) throws IOException {
        if (prireRoServer.isLocal()) {
            return getRequestDbResponseLocal(url, method, body, headers);

        } else {
            Response response = getResponse(url, method, body, headers);
            return new RemoteDbResponse(this, response);
        }
    }

    /**
     * DbResponse view over an OkHttp Response; getResponseObject and getResponseInputStream both
     * consume the one-shot body, so only one of them can be used on each instance.
     */
    private static class RemoteDbResponse implements DbResponse {
        private final PrireRoDatabase db;
        private final Response response;

        public RemoteDbResponse(PrireRoDatabase db, Response response) {
            this.db = db;
            this.response = response;
        }

        @Override
        public int getStatusCode() {
            return this.response.code();
        }

        @Nullable
        @Override
        public String getStatusMessage() {
            return this.response.message();
        }

        @Override
        public Map<String, List<String>> getHeaders() {
            return this.response.headers().toMultimap();
        }

        @Override
        public Object getResponseObject() throws IOException {
            // Parses with the raw Object type; a parse failure is logged and returns null instead
            // of throwing.
            return db.getResponseObject(response, new RawObjectTypeReference());
        }

        @Override
        public InputStream getResponseInputStream() throws IOException {
            // A non-2xx status closes the body and throws HttpException; otherwise the body is
            // returned as a stream.
            return db.getStreamRemoteInner(response);
        }
    }

    public DbResponse getRequestDbResponseLocal(UrlBuilder url,
                                                String method,
                                                @Nullable InputStream body,
                                                @Nullable Map<String, String> headers) throws IOException {
         // The router has already run when getRequestLocal returns, so the wrapped connection
         // holds the full response.
         URLConnection response = getRequestLocal(url, method, body, headers);
         return new LocalDbResponse(this, response);
    }

    /**
     * DbResponse view over a Couchbase URLConnection that the router has already filled in.
     */
    private static class LocalDbResponse implements DbResponse {
        private final PrireRoDatabase db;
        private final URLConnection cblUrlConnection;

        public LocalDbResponse(PrireRoDatabase db, URLConnection cblUrlConnection) {
            this.db = db;
            this.cblUrlConnection = cblUrlConnection;
        }

        @Override
        public int getStatusCode() {
            return cblUrlConnection.getResponseCode();
        }

        @Nullable
        @Override
        public String getStatusMessage() {
            // An IOException is logged and turned into null, as the @Nullable return allows.
            try {
                return cblUrlConnection.getResponseMessage();
            } catch (IOException e) {
                PrireRoLog.e(PrireRoDatabase.TAG, "Unable to get status message of request to " + cblUrlConnection.getURL(), e);
                return null;
            }
        }

        @Override
        public Map<String, List<String>> getHeaders() {
            return cblUrlConnection.getHeaderFields();
        }

        @Override
        public Object getResponseObject() throws IOException {
            // Runs the same status check and parsing as getObjectLocal, on this connection.
            return db.getObjectLocal(cblUrlConnection);
        }

        @Override
        public InputStream getResponseInputStream() throws IOException {
            return db.getStreamLocalInner(cblUrlConnection);
        }
    }

    public URLConnection getRequestLocal(UrlBuilder url,
                                         String method,
                                         @Nullable InputStream body,
                                         @Nullable Map<String, String> headers) throws IOException {
        String cbliteUrlString = url.toUrlString();
        cbliteUrlString = cbliteUrlString.replaceFirst("https", "http").replaceFirst("http", "cblite");
        final URL cbliteUrl = new URL(cbliteUrlString);
        URLConnection conn = (URLConnection) cbliteUrl.openConnection();
        conn.setDoOutput(true);
        conn.setRequestMethod(method);
        // Caller headers are set first and the server defaults after them, so on a name clash the
        // server default is the value set last.
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                conn.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }

        // Copy the server's default headers
        Headers reqHeaders = prireRoServer.getHeaders();
        for (String headerName : reqHeaders.names()) {
            conn.setRequestProperty(headerName, reqHeaders.get(headerName));
        }

        // A request body is attached only when one is given; this method closes it after routing,
        // so the caller hands over ownership of the stream.
        if (body != null) {
            conn.setDoInput(true);
            conn.setRequestInputStream(body);
        }
        // Run the request through the local Couchbase router
        Router router = new Router(getCblManager(), conn);
        router.start();
        router.stop();

        if (body != null) {
            body.close();
        }

        return conn;
    }

    /**
     * Remote responses go through getStreamRemoteInner, local ones through the router; in both
     * cases the caller must close the returned stream.
     */
    public InputStream getStream(UrlBuilder url,
                                 String method,
                                 @Nullable InputStream body,
                                 @Nullable Map<String, String> headers) throws UrlLoader.HttpException, IOException {
        if (prireRoServer.isLocal()) {
            return getStreamLocal(url, method, body, headers);
        } else {
            final Response response = getResponse(url, method, body, headers);
            return getStreamRemoteInner(response);
        }
    }

    /**
     * isSuccessful accepts 200 to 299; any other status closes the body first and throws with just
     * the code and message, so the remote error body does not reach the exception.
     */
    private RemoteBufferedInputStream getStreamRemoteInner(Response response) throws IOException {
        if (response.isSuccessful()) {
            return RemoteBufferedInputStream.fromResponse(response);
        } else {
            response.body().close();
            throw new UrlLoader.HttpException(response.code(), response.message());
        }
    }

    /**
     * Uses the raw Object type, so JSON comes back as the mapper's plain maps, lists and scalars.
     */
    public Object getObject(UrlBuilder url,
                            String method,
                            @Nullable InputStream body,
                            @Nullable Map<String, String> headers) throws IOException {
        return getObject(url, method, body, headers, new RawObjectTypeReference());
    }

    /**
     * A concrete subclass keeps Object as its type argument, so getObjectLocalInner can recognise
     * it through getType() == Object.class.
     */
    public static class RawObjectTypeReference extends TypeReference<Object> {}

    public <T> T getObject(UrlBuilder url,
                            String method,
                            @Nullable InputStream body,
                            @Nullable Map<String, String> headers,
                            TypeReference<T> type) throws IOException {
        if (prireRoServer.isLocal()) {
            return getObjectLocal(url, method, body, headers, type);
        } else {
            final Response response = getResponse(url, method, body, headers);
            // The remote status code is not checked here, so an error reply's JSON body is parsed
            // like any other body.
            return getResponseObject(response, type);
        }
    }

    @Nullable
    private <T> T getResponseObject(Response response, TypeReference<T> type) throws IOException {
        ObjectMapper mapper = ObjectMapperFactory.getObjectMapper();

        byte[] bytes = response.body().bytes();
        try {
            return mapper.readValue(bytes, type);
        } catch (IOException e) {
            PrireRoLog.e(TAG, "Unable to parse response from " + response.request().url().toString() + ", response: " + new String(bytes), e);
            return null;
        }
    }

    /**
     * The caller's body is read whole as UTF-8 and always sent as application/json. Headers start
     * from the server defaults with the caller's added, not replaced, so a repeated name is sent
     * twice; Request.Builder.headers then replaces any headers set by getRequestBuilder. The
     * caller owns and must close the returned Response.
     */
    private Response getResponse(UrlBuilder url, String method, @Nullable InputStream body, @Nullable Map<String, String> headers) throws IOException {
        final String urlString = url.toUrlString();

        RequestBody requestBody;
        if (body != null) {
            requestBody = RequestBody.create(mJsonMediaType, CharStreams.toString(new InputStreamReader(body, Charsets.UTF_8)));
        } else {
            // A null body suits GET and DELETE; for POST or PUT, OkHttp's method() would throw on
            // a null body.
            requestBody = null;
        }
        final Headers.Builder hBuilder = prireRoServer.getHeaders().newBuilder();
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                hBuilder.add(entry.getKey(), entry.getValue());
            }
        }
        final Request request = prireRoServer.getRequestBuilder()
                .url(urlString)
                .method(method, requestBody)
                .headers(hBuilder.build())
                .build();
        return httpClient.newCall(request)
                .execute();
    }


    public InputStream getStreamLocal(UrlBuilder url,
                                      String method,
                                      @Nullable InputStream body,
                                      @Nullable Map<String, String> headers)
            throws UrlLoader.HttpException, IOException {
        // Routes the request locally, then applies the same status and body rules as
        // LocalDbResponse.getResponseInputStream.
        return getStreamLocalInner(getRequestLocal(url, method, body, headers));
    }

    private InputStream getStreamLocalInner(URLConnection connection)
            throws UrlLoader.HttpException, IOException {
        int statusCode = connection.getResponseCode();
        // Statuses 200 to 399 pass; for example, 304 returns a stream and 404 throws.
        if (statusCode < 200 || statusCode >= 400) {
            String body;
            // The error text is the JSON body when the router produced one, otherwise the status
            // message.
            if (connection.getResponseBody() != null) {
                body = connection.getResponseBody().getJSONString();
            } else {
                body = connection.getResponseMessage();
            }
            throw new UrlLoader.HttpException(statusCode, connection.getResponseMessage(), connection.getRequestMethod(), connection.getURL().toString(), body);
        }
        // With no parsed body the raw connection stream is returned, otherwise the body's JSON
        // bytes.
        if (connection.getResponseBody() == null) {
            return RemoteBufferedInputStream.fromURLConnection(connection);
        } else {
            return new ByteArrayInputStream(connection.getResponseBody().getJson());
        }
    }

    private Object getObjectLocal(UrlBuilder url,
                                  String method,
                                  @Nullable InputStream body,
                                  @Nullable Map<String, String> headers) throws IOException {
        // Private raw-typed shortcut over the typed overload below.
        return getObjectLocal(url, method, body, headers, new RawObjectTypeReference());
    }

    public <T> T getObjectLocal(UrlBuilder url,
                                 String method,
                                 @Nullable InputStream body,
                                 @Nullable Map<String, String> headers,
                                 TypeReference<T> type) throws IOException {
        return getObjectLocalInner(getRequestLocal(url, method, body, headers), type);
    }

    private Object getObjectLocal(URLConnection connection) throws IOException {
        return getObjectLocalInner(connection, new RawObjectTypeReference());
    }

    /**
     * Applies the same 200 to 399 status rule as getStreamLocalInner. If the router left a parsed
     * object, it is returned as is for the raw type or converted to the requested type; otherwise
     * the body bytes or stream are parsed, a parse failure is logged and gives null, and the
     * stream is always closed.
     */
    public <T> T getObjectLocalInner(URLConnection connection, TypeReference<T> type) throws IOException {
        int statusCode = connection.getResponseCode();
        if (statusCode < 200 || statusCode >= 400) {
            String body;
            if (connection.getResponseBody() != null) {
                body = connection.getResponseBody().getJSONString();
            } else {
                body = connection.getResponseMessage();
            }
            throw new UrlLoader.HttpException(statusCode, connection.getResponseMessage(), connection.getRequestMethod(), connection.getURL().toString(), body);
        }

        Object nonJsonRes = connection.getResponseBody() != null ? connection.getResponseBody().getObject() : null;
        if (nonJsonRes != null) {
            if (type.getType() == Object.class) {
                // For RawObjectTypeReference, getType() is Object.class, so the router's object is
                // returned through an unchecked cast with no conversion.
                return (T) nonJsonRes;
            } else {
                ObjectMapper mapper = ObjectMapperFactory.getObjectMapper();
                // Converts the in-memory object directly, skipping serialisation to bytes.
                return mapper.convertValue(nonJsonRes, type);
            }
        }

        InputStream inputStream;
        if (connection.getResponseBody() == null) {
            inputStream = RemoteBufferedInputStream.fromURLConnection(connection);
        } else {
            inputStream = new ByteArrayInputStream(connection.getResponseBody().getJson());
        }
        try {
            ObjectMapper mapper = ObjectMapperFactory.getObjectMapper();
            return mapper.readValue(inputStream, type);
        } catch (Exception e) {
            PrireRoLog.w(TAG, "Unable to parse object, url: " + connection.getURL(), e);
            return null;
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }

    public int getPort() {
        return prireRoServer.getPort();
    }

    public void replaceUUIDs() {
        // Does nothing for a remote server or when the database failed to open.
        if (localDatabase != null) {
            // Public in the patched Couchbase Lite build, protected in the served one.
            try {
                Method replaceUUIDs = Database.class.getDeclaredMethod("replaceUUIDs");
                replaceUUIDs.setAccessible(true);
                replaceUUIDs.invoke(localDatabase);
            } catch (ReflectiveOperationException e) {
                PrireRoLog.e(TAG, "Unable to replace the UUIDs of " + databaseName, e);
            }
        }
    }

    /**
     * Needs both id and rev; the local path stores a Map conversion of the document, the remote
     * path PUTs its JSON. Both paths yield a JsonNode with a "rev" field, and only the revision is
     * written back to the document.
     */
    public <T extends PrireRoDocument> T update(T document) throws DatabaseOperationException, IOException {

        String docId = document.getId();
        String docRev = document.getRevision();
        if (docId == null || docRev == null) {
            throw new DatabaseOperationException("Error updating document: Id and rev must not be null");
        }

        JsonNode result;
        if (prireRoServer.isLocal()) {
            Map<String, Object> docMap = convertValue(document, Map.class);
            result = updateDocumentLocal(docId, docMap);
        } else {
            String json = mMapper.writeValueAsString(document);
            result = updateDocument(docId, json);
        }
        document.setRevision(result.get("rev").asText());
        return document;
    }

    public <T extends PrireRoDocument> Single<T> updateR(T document) {
        // Deferred update on the computation scheduler; errors reach onError.
        return Single.fromCallable(() -> update(document))
                .subscribeOn(Schedulers.computation());
    }

    public <T extends PrireRoDocument> void updateAsync(T document) {
        // Fire and forget: errors are logged through Timber and the updated document is dropped.
        updateR(document).subscribe(
                it->{},
                Timber::e
        );
    }

    /**
     * The casts throw ClassCastException when _id or _rev is not a String. As with create(Map),
     * callers must use the returned map, which holds the new _rev and may be a copy.
     */
    public Map<String, Object> update(Map<String, Object> map) throws DatabaseOperationException, IOException {

        String docId = (String) map.get("_id");
        String docRev = (String) map.get("_rev");
        if (docId == null || docRev == null) {
            throw new DatabaseOperationException("Error updating document: Id and rev must not be null");
        }

        JsonNode result;

        if (prireRoServer.isLocal()) {
            // The map is passed through the mapper before storing, so the value given to
            // updateDocumentLocal is the mapper's output rather than the caller's map object.
            result = updateDocumentLocal(docId, convertValue(map, Map.class));
        } else {
            String json = mMapper.writeValueAsString(map);
            result = updateDocument(docId, json);
        }

        return modifyDoc(map, _map -> {
            _map.put("_rev", result.get("rev").asText());
        });
    }

    public Single<Map<String, Object>> updateR(Map<String, Object> map) {
        return Single.fromCallable(() -> update(map))
                .subscribeOn(Schedulers.computation());
    }

    public void updateAsync(Map<String, Object> map) {
        // Subscribes with only a success consumer, discarding the updated map.
        updateR(map).subscribe(
                it->{}
        );
    }

    /**
     * PUT to /database/docId; unlike the create calls, both 200 and 201 count as success. The
     * revision being replaced travels as _rev inside the JSON body.
     */
    private JsonNode updateDocument(String docId, String cborBody) throws DatabaseOperationException, IOException {
        RequestBody body = RequestBody.create(mJsonMediaType, cborBody);

        String docUrl = getUrlBuilder()
                .pathSegment(docId)
                .toUrlString();
        Request request = prireRoServer.getRequestBuilder()
                .url(docUrl)
                .put(body)
                .build();
        Response response;

        try {
            response = httpClient.newCall(request).execute();
        } catch (IOException e) {
            throw new DatabaseOperationException("Unable to perform update request", e);
        }

        int statusCode = response.code();
        if (statusCode != 201 && statusCode != 200) {
            String responseMsg = response.body().string();
            throw new DatabaseOperationException("Unable to update doc: status code " + statusCode + " : " + responseMsg);
        }

        return mMapper.readValue(response.body().byteStream(), JsonNode.class);
    }

    private JsonNode updateDocumentLocal(String docId, Map<String, Object> properties) throws DatabaseOperationException, IOException {
        String oldRevId;
        boolean deleted;
        Map<String, Object> resultProps;

        try {
            // The revision being replaced comes from the properties' own _rev; a missing _rev
            // yields null.
            oldRevId = (String) properties.get("_rev");
            // CouchTyper.toBoolean falls back to false when _deleted is absent.
            deleted = CouchTyper.toBoolean(properties.get("_deleted"), false);
            resultProps = new HashMap<>();
            RevisionInternal newRevision = new RevisionInternal(docId, null, deleted);
            Body body = new Body(properties);
            newRevision.setBody(body);

            RevisionInternal result = localDatabase.putRevision(newRevision, oldRevId, false);

            // The result copies the remote reply's shape, with id, rev and ok, so update() can
            // read "rev" the same way for both paths.
            resultProps.put("id", result.getDocID());
            resultProps.put("rev", result.getRevID());
            resultProps.put("ok", true);

            return convertValue(resultProps, JsonNode.class);
        } catch (CouchbaseLiteException e) {
            throw new DatabaseOperationException("Failed to update document", e);
        } catch (IllegalArgumentException e) {
            throw new IOException("Result can't be converted to json", e);
        }
    }

    /**
     * The named attachment of the document's current revision; a missing document or attachment
     * is reported as not found.
     */
    private Attachment getCurrentAttachment(String docId, String name) throws CouchbaseLiteException {
        // getExistingDocument returns null for an unknown id rather than creating a Document, so a
        // lookup leaves no trace; a missing document, current revision or attachment all end in
        // the same NOT_FOUND exception.
        Document document = localDatabase.getExistingDocument(docId);
        Attachment attachment = document != null && document.getCurrentRevision() != null
                ? document.getCurrentRevision().getAttachment(name)
                : null;
        if (attachment == null) {
            throw new CouchbaseLiteException("Attachment " + name + " not found in " + docId, Status.NOT_FOUND);
        }
        return attachment;
    }

    public static String generateDocumentId() {
        // Same generator the local create paths use when a document has no id.
        return Misc.CreateUUID();
    }

    /**
     * Every document URL starts here: the server base plus the database name, so database notes
     * and document a give base/notes/a.
     */
    public UrlBuilder getUrlBuilder() {
        return prireRoServer.getUrlBuilder()
            .pathSegment(databaseName);
    }

    public UrlBuilder getDbHostUrlBuilder() {
        // Server base without the database segment, for requests above database level.
        return prireRoServer.getUrlBuilder();
    }
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("databaseName", databaseName)
                .add("prireRoServer", prireRoServer)
                .toString();
    }

    public void encryptPlaintextDb() throws IllegalStateException {
        // The served Couchbase Lite build encrypts through changeEncryptionKey, with the device
        // database password.
        try {
            // A CouchbaseLiteException becomes an unchecked IllegalStateException; with a remote
            // server the null localDatabase fails here instead.
            localDatabase.changeEncryptionKey(PrireRoApi.getDeviceDatabasePassword());
        } catch (CouchbaseLiteException e) {
            throw new IllegalStateException("Unable to encrypt " + databaseName, e);
        }
    }
}
