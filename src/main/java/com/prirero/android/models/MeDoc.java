/*
 * Holds the single 'me' document with the user's tracked events, accounts, lock data and last and
 * landing events. It keeps the document in two stores: a key-value database and a Couchbase Lite
 * database on the device server. Loading runs once through a cached Single that prefers the
 * key-value copy and falls back to Couchbase Lite, creating the document there if needed; the
 * result is kept in the static instance field. Saving writes the key-value copy on an io thread,
 * then Couchbase Lite. If the key-value write fails, that copy is removed so later loads read
 * Couchbase Lite.
 */
package com.prirero.android.models;

import android.os.Looper;

import androidx.annotation.VisibleForTesting;
import androidx.annotation.WorkerThread;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.support.FileDirUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.KeyValueDb;
import com.prirero.android.api.KeyValueDb.KeyValueDbException;
import com.prirero.android.api.PrireRoApi;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.api.PrireRoDocument;
import com.prirero.android.api.PrireRoServer;
import com.prirero.android.api.exceptions.DatabaseAccessException;
import com.prirero.android.api.exceptions.DatabaseOperationException;
import com.prirero.android.functions.CacheFileHelper;
import com.prirero.android.lock.data.LockData;
import com.prirero.android.reporting.ReportingUtils;
import com.prirero.android.tasks.LocalDbTask;
import com.prirero.android.tasks.LocalDbTask.LocalDbException;
import com.prirero.android.utils.PrireRoLog;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

/**
 * A set of events the user has tracked and 'me' document
 */
public class MeDoc extends PrireRoDocument {

    /**
     * Application singleton captured when the class loads; it supplies the device server, shared
     * preferences and app branding used below.
     */
    protected static final PrireRoApplication prireRoApplication = PrireRoApplication.getInstance();
    protected static final String TAG = MeDoc.class.getSimpleName();

    public static final String DOCUMENT_ID = "me";

    private static final long serialVersionUID = -4317172683510934104L;

    /**
     * Couchbase Lite database opened lazily by getCblPrireRoDb and reused for the rest of the
     * process.
     */
    private static PrireRoDatabase cblPrireRoDb;

    /**
     * Holds a key of the events map as produced by getEventLocalDatabaseKey, which may be the
     * compound event-person form rather than a bare event id.
     */
    @JsonProperty("last_event")
    private String lastEventKey;

    /**
     * Keyed by getEventLocalDatabaseKey: the event id, or the event id plus '-' plus the person id
     * when another person already holds the plain id.
     */
    @JsonProperty("events")
    private Map<String, PrireRoEvent> eventMap;

    @JsonProperty("accounts")
    private Map<String, AccountType> accountsMap;

    @JsonProperty(value = "public_app_code")
    private String publicAppCode;

    /**
     * Keyed by the event id directly followed by the person id, with no separator, in both
     * storeLockCode and getLockData.
     */
    @JsonProperty("locked_events")
    private Map<String, LockData> lockedEvents;

    @JsonProperty(value = "landing_event")
    String landingEvent;


    /**
     * Shared in-memory copy filled by the load paths; saveMeDocKeyValue writes this field and
     * validateSaveState requires it to be set.
     */
    protected static MeDoc instance;

    /**
     * Loads once per process: cache() makes every later subscriber receive the same MeDoc, or the
     * same error, without reading again. In RxJava 2 a null returned by the key-value read is
     * signalled as an error, so a missing key-value copy also falls through to getCblMeDoc, which
     * reads or creates the Couchbase Lite copy. Whichever copy succeeds is stored in instance.
     */
    private static Single<MeDoc> meDocSingle = Single.fromCallable(MeDoc::getMeDocKeyValueSync)
            .onErrorReturn(error -> getCblMeDoc())
            .doOnSuccess(meDoc -> MeDoc.instance = meDoc)
            .cache()
            .subscribeOn(Schedulers.io());

    /**
     * Key-value store named "MeDatabase"; only the entry under DOCUMENT_ID is read, written or
     * removed here.
     */
    private static final KeyValueDb keyValueDb = new KeyValueDb("MeDatabase");

    private MeDoc() {
    }

    @Deprecated
    public static MeDoc getCachedMeDocument() {
        // Returns null until one of the load paths has run.
        return instance;
    }


    public static Single<MeDoc> get() {
        // Returns the same cached Single on every call; the first subscription starts the load on
        // an io thread.
        return meDocSingle;
    }

    /**
     * Loads the document and then writes it back to both stores; a load failure is only logged.
     */
    public static void getAndSaveAsync() {
        get().subscribe(MeDoc::saveAsync,
                error -> PrireRoLog.e(TAG, "Unable to load Me Doc.", error));
    }

    @WorkerThread
    public static MeDoc getMeDocKeyValueSync() throws KeyValueDbException {
        final MeDoc result;
        // An in-memory copy is returned as it is. The store is read only while instance is still
        // null, and the value read is not assigned to instance here.
        if (instance != null) {
            result = instance;
        } else {
            result = keyValueDb.get(MeDoc.DOCUMENT_ID, MeDoc.class);
        }
        return result;
    }

    /**
     * If possible, get the document from Key Value storage.  If that doesn't exist or fails, load or create the 'me'
     * document in CouchbaseLite, write it to key value storage and return it.
     *
     * @return A MeDoc object corresponding to the 'me' document.
     * @throws LocalDbException
     */
    @Deprecated
    @WorkerThread
    public static MeDoc getMeDocSync() throws LocalDbTask.LocalDbException {
        // A key-value failure is only logged and leaves instance null, so the Couchbase Lite step
        // below still runs.
        if (instance == null) {
            try {
                instance = MeDoc.getMeDocKeyValueSync();
            } catch (KeyValueDbException e) {
                Timber.e("Unable to load me doc from key value databsee",e);
            }
        }
        if (instance == null) {
            instance = getCblMeDoc();
        }
        return instance;
    }

    /**
     * Reads the Couchbase Lite copy. If that read raises DatabaseOperationException, it creates a
     * new empty document with id "me". The error codes identify the failing stage: 1220 for an IO
     * error on the read, and 1226 and 1225 for operation and IO errors on the create. The
     * resulting document is then mirrored into the key-value store; a failure there is only
     * logged, so the caller still gets the document.
     */
    private static MeDoc getCblMeDoc() throws LocalDbException {
        MeDoc result;
        try {
            result = getCblPrireRoDb().get(MeDoc.class, MeDoc.DOCUMENT_ID);

        } catch (DatabaseOperationException doe) {
            result = new MeDoc();
            result.setId(MeDoc.DOCUMENT_ID);
            try {
                getCblPrireRoDb().create(result);

            } catch (DatabaseOperationException e) {
                throw new LocalDbTask.LocalDbException(1226, "general.startup_failed", e);
            } catch (IOException e) {
                throw new LocalDbTask.LocalDbException(1225, "general.startup_failed", e);
            }
        } catch (IOException e) {
            throw new LocalDbTask.LocalDbException(1220, "general.startup_failed", e);
        }
        try {
            keyValueDb.put(MeDoc.DOCUMENT_ID, result);
        } catch (KeyValueDbException e) {
            Timber.e("unable to save me document in key value database",e);
        }
        return result;
    }

    /**
     * Opens "dbdev-prirero" on the first call and keeps it for the process. With no device server
     * it throws IllegalStateException rather than LocalDbException.
     */
    public static PrireRoDatabase getCblPrireRoDb() throws LocalDbException {
        if (cblPrireRoDb == null) {
            PrireRoServer deviceServer = prireRoApplication.getDeviceServer();
            if (deviceServer != null) {
                try {
                    cblPrireRoDb = deviceServer.openDatabase("dbdev-prirero", true);
                } catch (DatabaseAccessException e) {
                    throw new LocalDbException(1203, "general.startup_failed", e);
                }
            } else {
                throw new IllegalStateException("No CouchbaseConnection present.");
            }
        }
        return cblPrireRoDb;
    }

    /**
     * Returns the string to use as a local database key
     *
     * @param prireRoEvent the event that we're creating a key for
     * @return eventId for default event, eventId-personId otherwise.
     */
    public String getEventLocalDatabaseKey(PrireRoEvent prireRoEvent) {
        final Map<String, PrireRoEvent> events = getEvents();
        String key = prireRoEvent.getEventId();
        String compoundKey = prireRoEvent.getEventId() + "-" + prireRoEvent.getPersonId();

        // Example: events holds "E1" for person P1. For event E1/P1 this returns "E1". For E1/P2
        // it falls through; if "E1-P2" is absent, the last line returns "E1-P2" because "E1" is
        // taken. For E7/P1, with neither key present, it returns plain "E7".
        if (events.containsKey(key) && events.get(key).getPersonId().equals(prireRoEvent.getPersonId())) {
            return key;
        }

        // Finds an event stored earlier under the compound key because the plain id was already
        // taken.
        if (events.containsKey(compoundKey)) {
            return compoundKey;
        }

        return events.containsKey(key) ? compoundKey : key;
    }

    /**
     * Unlike getEventLocalDatabaseKey, this always uses the compound form, so the name does not
     * depend on which events are in the map.
     */
    public static String getEventUniqueCacheDirName(PrireRoEvent event) {
        return event.getEventId() + "-" + event.getPersonId();
    }

    /**
     * Checks if there are any events or accounts.
     *
     * @return true if there is at least one event and/or account. Otherwise, false
     */
    public boolean hasEventsOrAccounts() {
        return !getEvents().isEmpty() || !getAccounts().isEmpty();
    }

    @JsonIgnore
    public Map<String, PrireRoEvent> getEvents() {
        // Created on first access so callers never get null, even when the stored data had no
        // events field.
        if (eventMap == null) {
            eventMap = new LinkedHashMap<>();
        }
        return eventMap;
    }

    @JsonIgnore
    public Map<String, AccountType> getAccounts() {
        if (accountsMap == null) {
            accountsMap = new LinkedHashMap<>();
        }
        return accountsMap;
    }

    @JsonIgnore
    public PrireRoEvent getLastEvent() {
        // Returns null when no last event is set or when its key is no longer in the map.
        return getEvents().get(lastEventKey);
    }

    @JsonIgnore
    public void putEvent(PrireRoEvent event) {
        // The key is computed against the current map, so adding the same event id for a second
        // person stores that event under the compound key.
        getEvents().put(getEventLocalDatabaseKey(event), event);
    }

    @JsonIgnore
    public void removeEvent(PrireRoEvent event) throws CouchbaseLiteException, IOException {

        // -=| Remove Local Databases |=-
        PrireRoServer deviceServer = prireRoApplication.getDeviceServer();
        // Deletes the event's local database and settings first, then removes the map entry, the
        // last-sequence position and both cache folders. The MeDoc itself is not saved here.
        deviceServer.deleteDatabase(PrireRoApi.getEventLocalDatabaseName(event));
        event.getEventSettingsDb().deleteAll();

        // -=| Remove Event from MeDoc |=-
        String key = getEventLocalDatabaseKey(event); // clean-up - retrieves correct key
        // The same key names the map entry, the last-event pointer and the saved sequence
        // position, so all three are cleared together.
        getEvents().remove(key);

        // Clears the pointer so it cannot later resolve to a different event stored under the same
        // key.
        if (key.equals(lastEventKey)) {
            lastEventKey = null;
        }

        // -=| Clean Changes Seq Sync Position |=-
        prireRoApplication.getSharedPreferences("last_seq", 0).edit().remove(key).apply();

        // Clean Cache
        FileDirUtils.deleteRecursive(CacheFileHelper.getInternalEventCacheDir(event));
        FileDirUtils.deleteRecursive(CacheFileHelper.getInternalEventPermanentDir(event));

    }

    public boolean eventExists(PrireRoEvent event) {
        // Compares values using the event's equals, not by key.
        return getEvents() != null && getEvents().containsValue(event);
    }

    public PrireRoEvent getEvent(String eventId, String personId) {
        // Returns the first match in the map's iteration order, or null.
        for (PrireRoEvent prireRoEvent : getEvents().values()) {
            if (prireRoEvent.getEventId().equals(eventId) && prireRoEvent.getPersonId().equals(personId)) {
                return prireRoEvent;
            }
        }
        return null;
    }

    public PrireRoEvent getEvent(String actcode) {
        for (PrireRoEvent prireRoEvent : getEvents().values()) {
            // Matches the code without regard to case; if several events match, the first in
            // iteration order wins.
            if (prireRoEvent.getActcode().equalsIgnoreCase(actcode)) {
                return prireRoEvent;
            }
        }
        return null;
    }

    /**
     * Returns an empty list when nothing matches; a shared event id can yield one entry per
     * person.
     */
    public List<PrireRoEvent> getEventsByEventId(String eventId) {
        List<PrireRoEvent> events = new ArrayList<>();
        for (PrireRoEvent event : getEvents().values()) {
            if (event.getEventId().equals(eventId)) {
                events.add(event);
            }
        }
        return events;
    }

    /**
     * The method below will create an AccountType object,
     * save it to our MeDoc and persist our MeDoc.
     *
     * @param id    email or scanned token
     * @param token token for the account
     */
    public Completable storeEmailAccount(String id, String token) throws LocalDbException {
        // An existing account with the same id is replaced. The save starts before the Completable
        // is returned.
        getAccounts().put(id, AccountType.createEmailAccount(id, token));
        return save();
    }

    public Completable storeAccountLogin(String id, String token) throws LocalDbException {
        // Same replace-and-save pattern as storeEmailAccount, using the account-login type.
        getAccounts().put(id, AccountType.createAccountLogin(id, token));
        return save();
    }

    /**
     * This method is used when a user has logged in using a third party endpoint.
     *
     * @param id          Email
     * @param endpoint    the endpoint to their third party instance
     * @param credentials Key value credentials that map to a third party instance.
     */
    public Completable storeThirdPartyLoginAccount(String id, String endpoint, Map<String, String> credentials) throws LocalDbException {
        // Credentials are stored as the given map, and no token is set for this account type.
        getAccounts().put(id, AccountType.createThirdPartyLoginAccount(id, endpoint, credentials));
        return save();
    }

    public Completable storeLockCode(PrireRoEvent event, LockData pin) throws LocalDbException {
        // Example: event id "E1" and person id "P2" give the key "E1P2", unlike the "E1-P2" form
        // used for events.
        getLockedEvents().put((event.getEventId() + event.getPersonId()), pin);
        return save();
    }

    public LockData getLockData(PrireRoEvent event) throws LocalDbException {
        // Returns null when no lock was stored under the same concatenated key.
        return getLockedEvents().get(event.getEventId() + event.getPersonId());
    }

    private void saveMeDocKeyValue() throws KeyValueDbException {
        // Writes the static instance while holding this object's monitor, so it does not
        // interleave with saveMeDocumentCbl on the same object.
        synchronized (this) {
            keyValueDb.put(DOCUMENT_ID, instance);
        }
    }

    private void validateSaveState() throws IllegalStateException, IllegalArgumentException {
        // Throws when nothing has been loaded, or when the current thread has a Looper other than
        // the main one. Threads with no Looper, such as RxJava io threads, pass.
        if (instance == null) {
            throw new IllegalStateException("Failed to locate current document instance");
        }
        if (Looper.myLooper() != null && Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalArgumentException("This method must be called from a non-ui thread.");
        }
    }

    private void saveMeDocumentCbl() throws LocalDbException, IllegalStateException, IllegalArgumentException {
        validateSaveState();
        synchronized (this) {
            try {
                saveMeDocCblInner();
            } catch (DatabaseOperationException doe) {
                MeDoc meDocFromDb;
                try {
                    meDocFromDb = getCblPrireRoDb().get(MeDoc.class, MeDoc.DOCUMENT_ID);
                    PrireRoLog.w(TAG, "app's Me Doc: " + this.toString() + "\n, Me doc from DB: " + meDocFromDb, doe);
                } catch (IOException ignored) {
                    PrireRoLog.w(TAG, "Unable to get me doc from db for error logging", ignored);
                    throw new LocalDbException(1226, "general.startup_failed", doe);
                }
                setRevision(meDocFromDb.getRevision());
                try {
                    saveMeDocCblInner();
                } catch (IOException e) {
                    throw new LocalDbException(1226, "general.startup_failed", e);
                }
            } catch (IOException e) {
                throw new LocalDbException(1225, "general.startup_failed", e);
            }
            try {
                // After Couchbase Lite succeeds, the key-value copy is refreshed. If that write
                // fails, the entry is deleted, because the load path prefers the key-value copy
                // and would otherwise return the older data.
                saveMeDocKeyValue();
            } catch (KeyValueDbException e) {
                Timber.e("unable to save me doc in key value database",e);
                try {
                    removeMeFromKeyValue();
                } catch (KeyValueDbException ignored) {
                }
            }
        }
    }

    private void saveMeDocCblInner() throws IOException {
        // No revision means the document is created; otherwise it is updated using the revision
        // held on this object.
        if (getRevision() == null) {
            getCblPrireRoDb().create(this);
        } else {
            getCblPrireRoDb().update(this);
        }
    }

    /**
     * Rethrows after reporting so the caller can skip the Couchbase Lite write;
     * handleKeyValueSaveError relies on this.
     */
    private void removeMeFromKeyValue() throws KeyValueDbException {
        try {
            keyValueDb.remove(DOCUMENT_ID);
        } catch (KeyValueDbException e) {
            Timber.e("Unable to remove me doc. Skipping save to couch");
            ReportingUtils.logHandledException(e, "Unable to remove me doc. Skipping save to couch");
            throw e;
        }
    }

    /**
     * Starts the key-value write on an io thread at once through an internal subscription. On
     * success it then writes Couchbase Lite; on failure it hands off to handleKeyValueSaveError.
     * share() lets a caller that subscribes while the write is running join it instead of starting
     * another. The returned Completable reports only the key-value step; Couchbase Lite errors are
     * logged and never reach callers.
     */
    public Completable save() {

        final MeDoc self = this;

        final Completable saveSubscription = Completable.fromAction(self::saveMeDocKeyValue)
                .subscribeOn(Schedulers.io())
                .toObservable()
                .share()
                .ignoreElements();

        saveSubscription.subscribe(() -> {
            try {
                self.saveMeDocumentCbl();
            } catch (Exception e) {
                PrireRoLog.e(TAG, "Unable to save me doc to couch", e);
            }
        }, self::handleKeyValueSaveError);
        return saveSubscription;
    }

    /**
     * The stale key-value copy is removed first. If that removal fails, it is reported and the
     * Couchbase Lite write is skipped.
     */
    private void handleKeyValueSaveError(Throwable e) {
        Timber.e("Unable to save me doc to Key-Value db");
        ReportingUtils.logHandledException(e, "Unable to save me doc to Key-Value db");
        try {
            removeMeFromKeyValue();
            // Runs only when the removal succeeded. Couchbase Lite failures here are logged and
            // reported, not rethrown.
            saveMeDocumentCbl();
        } catch (KeyValueDbException ignored) {
            // Already reported by removeMeFromKeyValue.
        } catch (LocalDbException | RuntimeException le) {
            Timber.e("Unable to save me doc to couch");
            ReportingUtils.logHandledException(le, "Unable to save me doc to couch");
        }
    }

    public void saveAsync() {
        // Fire-and-forget: any error only reaches the log.
        save().subscribe(
            () -> {},
            error -> PrireRoLog.e(TAG, "Unable to asynchronously save Me Doc.", error)
        );
    }

    @JsonIgnore
    public void setLastEvent(PrireRoEvent prireRoEvent) {
        // Computes the key against the current map; getLastEvent finds the event only if it is
        // stored under that key.
        lastEventKey = getEventLocalDatabaseKey(prireRoEvent);
    }

    @JsonIgnore
    public void setLastEventKey(String lastEventKey) {
        this.lastEventKey = lastEventKey;
    }

    @JsonIgnore
    public void setPublicAppCode(String publicCode) {
        publicAppCode = publicCode;
    }

    @JsonIgnore
    public String getPublicAppCode() {
        return publicAppCode;
    }

    @JsonIgnore
    public void setLandingEvent(String locator) {
        landingEvent = locator;
    }

    @JsonIgnore
    public String getLandingEvent() {
        return landingEvent;
    }

    @Override
    public String toString() {
        // Shows the events and last-event key as stored, and leaves out accounts, lock data and
        // codes.
        return MoreObjects.toStringHelper(this)
                .add("Id", getId())
                .add("Revision", getRevision())
                .add("eventMap", eventMap)
                .add("lastEventKey", lastEventKey)
                .toString();
    }

    /**
     * Serialized account entry. The factory methods set type to a Type id string and record the
     * app branding at creation time.
     */
    public static class AccountType implements Serializable {

        @JsonProperty("id")
        public String id;
        @JsonProperty("type")
        public String type;
        @JsonProperty("token")
        public String token;
        @JsonProperty("expired")
        public boolean expired;
        @JsonProperty("endpoint")
        public String endpoint;
        @JsonProperty("branding")
        public String branding;
        @JsonProperty("credentials")
        public Map<String, String> credentials;
        /**
         * Starts at 0; none of the factory methods change it.
         */
        @JsonProperty("max_refresh_delay")
        public Long maxRefreshDelayInSec = 0L;

        @JsonIgnore
        public Type getType() {
            // A missing or unrecognized type string maps to Type.Unknown.
            return Type.fromString(type);
        }

        public static AccountType createEmailAccount(String email, String token) {
            AccountType accountType = new AccountType();
            accountType.type = Type.Email.id;
            accountType.id = email;
            accountType.token = token;
            accountType.branding = prireRoApplication.getAppBranding();
            return accountType;
        }

        public static AccountType createAccountLogin(String id, String token) {
            AccountType accountType = new AccountType();
            accountType.type = Type.AccountLogin.id;
            accountType.id = id;
            accountType.token = token;
            accountType.branding = prireRoApplication.getAppBranding();
            return accountType;
        }

        /**
         * Third Party Login Account Type.
         *
         * @param id            Email
         * @param endpoint      the endpoint to their third party instance
         * @param credentials   Key value credentials that map to a third party instance.
         */
        public static AccountType createThirdPartyLoginAccount(String id, String endpoint, Map<String, String> credentials) {
            AccountType accountType = new AccountType();
            accountType.type = Type.ThirdPartyClient.id;
            accountType.id = id;
            accountType.endpoint = endpoint;
            accountType.credentials = credentials;
            accountType.branding = prireRoApplication.getAppBranding();
            return accountType;
        }

        public enum Type implements Serializable {
            Email("email"),
            AccountLogin("account_login"),
            ThirdPartyClient("third_party_client"),
            Unknown("unknown");

            public String id;

            public static Type fromString(String id) {
                for (Type type : Type.values()) {
                    // A null id matches nothing, so it also yields Unknown.
                    if (type.id.equals(id)) {
                        return type;
                    }
                }
                return Unknown;
            }

            Type(String id) {
                this.id = id;
            }
        }

    }

    /**
     * Created on first access so lock lookups never meet a null map.
     */
    public Map<String, LockData> getLockedEvents() {
        if (lockedEvents == null) {
            lockedEvents = new LinkedHashMap<>();
        }
        return lockedEvents;
    }

    // region Test helpers

    @VisibleForTesting
    public static MeDoc newInstanceForTesting() {
        // Skips the load path, so instance is not set.
        return new MeDoc();
    }

    @VisibleForTesting
    public void setLockedEvents(Map<String, LockData> lockedEvents) {
        this.lockedEvents = lockedEvents;
    }
    // endregion
}
