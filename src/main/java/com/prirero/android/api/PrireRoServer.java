/*
 * Wraps one database server, either the Couchbase Lite manager on the device or a remote HTTP
 * endpoint, and sends each create, open and delete down the matching path. The constructor decides
 * once from the host whether the server is local, and those operations branch on that flag. Remote
 * calls share the application's OkHttpClient, add the database name to scheme, host and port as
 * one path segment, and send the auth headers fixed at construction. Local calls use the shared
 * Couchbase manager. Closing acts on the manager's open databases whatever the flag, and deleting
 * is done only for local servers.
 */
package com.prirero.android.api;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Manager;
import com.google.common.base.MoreObjects;
import com.palominolabs.http.url.UrlBuilder;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.exceptions.DatabaseAccessException;
import com.prirero.android.helpers.FileHelper;
import com.prirero.android.helpers.NetworkHelper;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.utils.PrireRoLog;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class PrireRoServer {

    private static final String TAG = PrireRoServer.class.getSimpleName();

    /**
     * Both are resolved once when the class loads, so every server object shares the application
     * instance and its Couchbase manager.
     */
    protected static final PrireRoApplication prireRoApplication = PrireRoApplication.getInstance();
    protected static final Manager couchbaseManager = prireRoApplication.getCouchbaseManager();

    /**
     * Set once in the constructor: the event's auth headers for remote hosts, empty for local
     * ones.
     */
    protected final Headers httpHeaders;
    protected final boolean isLocal;
    protected final String scheme;
    protected final OkHttpClient httpClient = prireRoApplication.getHttpClient();
    /**
     * Host and port can change through the setters, and getUrlBuilder reads their current values,
     * but isLocal and the headers keep the values computed at construction.
     */
    protected String host;
    protected int port;

    private static final int NO_PORT_SPECIFIED = -1;

    public PrireRoServer(URL url) {
        this(url.getProtocol(), url.getHost(), url.getPort());
    }

    public PrireRoServer(URL url, PrireRoEvent event) {
        this(url.getProtocol(), url.getHost(), url.getPort(), event);
    }

    /**
     * Takes the auth headers from the application's current active event.
     */
    public PrireRoServer(String scheme, String host, int port) {
        this(scheme, host, port, prireRoApplication.getActiveEvent());
    }

    public PrireRoServer(String scheme, String host, int port, PrireRoEvent event) {
        this(scheme, host, port, NetworkHelper.getServerAuthHeaders(event));
    }

    public PrireRoServer(String scheme, String host, int port, Map<String, String> headers) {
        this.host = host;
        this.port = port;
        this.scheme = scheme;
        this.isLocal = NetworkHelper.isLocalIpAddress(host);
        // A local host gets no headers at all, so any auth headers derived from the event are
        // dropped.
        this.httpHeaders = !isLocal ? Headers.of(headers) : Headers.of();
    }

    /**
     * Remote path: sends a PUT with an empty JSON body to the database URL and returns true only
     * for status 201; any other status gives false, and connection failures become
     * DatabaseAccessException.
     */
    public boolean createDatabase(String name) throws DatabaseAccessException {
        if (isLocal) {
            return createLocalDatabase(name);
        }

        try {
            String url = getUrlBuilder().pathSegment(name).toUrlString();
            RequestBody body = RequestBody.create(MediaType.parse("application/json"), "");
            Request request = getRequestBuilder().url(url).put(body).build();
            Response response = httpClient.newCall(request).execute();
            return response.code() == 201;
        } catch (IOException e) {
            throw new DatabaseAccessException("Unable to connect to server", e);
        }
    }

    /**
     * Never returns false: an exception or a null database from the manager is turned into
     * DatabaseAccessException.
     */
    public boolean createLocalDatabase(String name) throws DatabaseAccessException {
        // The local database creation is immediate when requesting a new database.
        Database database;
        try {
            database = prireRoApplication.getCouchbaseManager().getDatabase(name);
        } catch (CouchbaseLiteException e) {
            throw new DatabaseAccessException("Unable to create database: " + name, e);
        }
        if (database == null) {
            throw new DatabaseAccessException("Unable to create database: " + name);
        }

        return true;
    }

    /**
     * Remote servers return false without sending any request. For local servers a database the
     * manager returns as null counts as already gone, so the result is still true.
     */
    public boolean deleteDatabase(String name) throws CouchbaseLiteException, IOException {
        if (!isLocal) {
            return false;
        }

        Database database = couchbaseManager.getDatabase(name, true);
        if (database != null) {
            try {
                database.delete();
            } catch (IllegalStateException e) {
                // Fall back to deleting the database files directly
                PrireRoLog.e(TAG, "Unable to deleted CBL db, trying to clean files directly", e);
                // The fallback expects the database folder to be name + ".cblite2" inside the
                // manager's directory. If that folder still exists after deleteFolder, the failure
                // is reported as IOException.
                String absoluteDbPath = new File(couchbaseManager.getDirectory(), name + ".cblite2").getPath();
                File dbFile = new File(absoluteDbPath);
                FileHelper.deleteFolder(dbFile);
                if (dbFile.exists()) {
                    throw new IOException("DB can't be deleted: " + name);
                }
            }
        }

        return true;
    }

    public Headers getHeaders() {
        return httpHeaders;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public boolean isLocal() {
        return isLocal;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public PrireRoDatabase openDatabase(String name) throws DatabaseAccessException {
        return openDatabase(name, false);
    }

    /**
     * Remote path: a GET on the database URL. Status 200 opens it; 404 with createIfNotExist calls
     * createDatabase and goes on without checking its result; any other status throws with the
     * response body text.
     */
    public PrireRoDatabase openDatabase(String name, boolean createIfNotExist) throws DatabaseAccessException {
        if (isLocal) {
            return openLocalDatabase(name, createIfNotExist);
        }

        try {
            String url = getUrlBuilder().pathSegment(name).toUrlString();
            Request request = getRequestBuilder().url(url).get().build();
            Response response = httpClient.newCall(request).execute();

            if (createIfNotExist && response.code() == 404) {
                createDatabase(name);
            } else if (response.code() != 200) {
                throw new DatabaseAccessException("HTTP status code " + response.code() + ": " +
                                                          response.body().string());
            }

            // Closes the body so the connection is released when the error branch was not taken.
            if (response.body() != null) {
                response.body().close();
            }

            return new PrireRoDatabase(this, name);
        } catch (IOException e) {
            throw new DatabaseAccessException("Unable to connect to server", e);
        }
    }

    /**
     * getDatabase creates a missing database, and getExistingDatabase returns null for one. The
     * IllegalStateException thrown for null is caught below with everything else, so callers
     * receive a DatabaseAccessException.
     */
    public PrireRoDatabase openLocalDatabase(String name, boolean createIfNotExist)
            throws DatabaseAccessException, IllegalStateException {
        try {
            Database database = createIfNotExist
                                ? couchbaseManager.getDatabase(name)
                                : couchbaseManager.getExistingDatabase(name);

            if (database == null) {
                throw new IllegalStateException("Unable to open database");
            }

            return new PrireRoDatabase(this, name);
        } catch (Exception e) {
            throw new DatabaseAccessException("Unable to connect to local DB: " + name, e);
        }
    }

    public void closeDatabase(PrireRoDatabase database) {
        if (database == null){
            return;
        }

        closeDatabase(database.getDatabaseName());
    }

    /**
     * Closes only the first open database whose name matches; if none is open the call does
     * nothing.
     */
    public void closeDatabase(String name) {
        for (Database database : couchbaseManager.allOpenDatabases()) {
            if (database.getName().equals(name)) {
                // Closing makes the manager forget the database.
                database.close();
                break;
            }
        }
    }

    /**
     * Each request starts with this server's headers, which are empty for local servers.
     */
    Request.Builder getRequestBuilder() {
        return new Request.Builder().headers(httpHeaders);
    }

    UrlBuilder getUrlBuilder() {
        return (port != NO_PORT_SPECIFIED) ? UrlBuilder.forHost(scheme, host, port) : UrlBuilder.forHost(scheme, host);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                          .add("Host", host)
                          .add("Port", port)
                          .add("Local", isLocal)
                          .toString();
    }

}
