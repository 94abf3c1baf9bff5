/*
 * Models one activated event for one person. Jackson reads and writes only the fields marked
 * @JsonProperty, while databases, navigation and config documents, caches and the activated person
 * sit in transient fields that are filled in at runtime. Setters such as setConfigDoc, setEventDoc
 * and setActivatedPerson copy derived values (manifest, description, pax name) into persisted
 * fields. Many getters fall back to empty objects when nothing was set. The initialLoadCompleted
 * flag decides whether data calls go to the device database or the remote one. Nested types
 * describe the manifest entries, bootstrap settings, disk usage and time status read from event
 * data.
 */
package com.prirero.android.models;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.couchbase.lite.Attachment;
import com.couchbase.lite.CouchbaseLiteException;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.CacheIfErrorRxDatabase;
import com.prirero.android.api.KeyValueDb;
import com.prirero.android.api.RxDatabase;
import com.prirero.android.api.PrireRoApi;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.api.PrireRoDocument;
import com.prirero.android.api.exceptions.DatabaseAccessException;
import com.prirero.android.api.exceptions.DatabaseOperationException;
import com.prirero.android.functions.CacheFileHelper;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.models.navdoc.BottomNavDoc;
import com.prirero.android.reporting.ReportingUtils;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.RenderValues;
import com.prirero.android.utils.UrlUtils;

import io.reactivecache2.ReactiveCache;
import io.victoralbertos.jolyglot.JacksonSpeaker;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

import timber.log.Timber;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
public class PrireRoEvent extends PrireRoDocument {

    private static final int EPOCH_START = 0;
    /**
     * Sentinel that getStartDateTime and getEndDateTime return when the description has no usable
     * time. It sits at millisecond 0 of the epoch, so toInvitation passes 0 for an unknown time.
     */
    public static final DateTime UNKNOWN_DATE_TIME = new DateTime(EPOCH_START);
    /**
     * Java serialization compares this value on read, so changing it makes previously serialized
     * instances fail to deserialize.
     */
    private static final long serialVersionUID = 703213544719977930L;

    /**
     * Persisted flag that picks the data source. True, the default, sends getEventDatabase to the
     * device database. False sends it to the remote one and makes getRxDatabase wrap that in
     * CacheIfErrorRxDatabase.
     */
    @JsonProperty("initial_load_completed")
    boolean initialLoadCompleted = true;

    /**
     * Persisted under initial_replication_completed and starts false; in this class it is only
     * read and written through its accessors.
     */
    @JsonProperty("initial_replication_completed")
    boolean initialReplicationCompleted = false;

    @JsonProperty("locked")
    protected boolean isLocked;

    @JsonProperty("loaded_kickbacks")
    boolean kickbacksLoaded = false;

    @JsonIgnore
    boolean eventDataInitialized;

    @JsonProperty("is_invitation")
    protected boolean isInvitation = false;

    /**
     * Set by calculateEventImageFilePath to the blob key of the event image attachment followed by
     * ".blob".
     */
    @JsonProperty("event_image_local_file_name")
    protected String eventImageLocalFileName;


    /**
     * Holds one ReactiveCache per identifier, filled lazily by getReactiveCache. A null value
     * records a failed build, and later calls for that identifier return it without retrying.
     */
    private transient Map<String, ReactiveCache> reactiveCaches = new HashMap<>();

    public boolean isEventDataInitialized() {
        return eventDataInitialized;
    }

    public void setEventDataInitialized(boolean eventDataInitialized) {
        this.eventDataInitialized = eventDataInitialized;
    }

    public boolean isInvitation() {
        return isInvitation;
    }

    public void setIsInvitation(boolean invitation) {
        isInvitation = invitation;
    }

    public boolean isTestEvent() {
        // getEventDoc creates an empty EventDocument when none was set, so a missing document
        // causes no NullPointerException here; the result is that empty document's field value.
        return getEventDoc().isTestEvent;
    }

    public String getEventImageLocalFileName() {
        return eventImageLocalFileName;
    }

    public void setEventImageLocalFileName(String eventImageLocalFileName) {
        this.eventImageLocalFileName = eventImageLocalFileName;
    }

    @SuppressWarnings("unused") // used in jsons
    public static class EventDescriptionMap extends LinkedHashMap<String, Object> {
        private static final long serialVersionUID = 2701906535528674280L;

        @Override
        public int hashCode() {
            return Objects.hashCode(get("event_key"));
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            } else if (!(o instanceof EventDescriptionMap)) {
                return false;
            }

            EventDescriptionMap that = (EventDescriptionMap) o;

            return Objects.equal(this.get("event_key"), that.get("event_key"));
        }
    }

    /**
     * Holds the fname and lname values as read from JSON. Each may be a plain string or a map of
     * localized strings, which is why they are typed Object.
     */
    public static class PaxName implements Serializable {

        @JsonProperty("fname")
        public Object fname;

        @JsonProperty("lname")
        public Object lname;

        public PaxName() {
            // Default constructor needed for Jackson parsing
        }

        public PaxName(Object fname, Object lname) {
            this.fname = fname;
            this.lname = lname;
        }

        @JsonIgnore
        public Object getFirstName() {
            // Declared as Object, but getStringName always produces a non-null String.
            return getStringName(fname);
        }

        @JsonIgnore
        public Object getLastName() {
            return getStringName(lname);
        }

        @NonNull
        private String getStringName(Object name) {
            // Strings go through CouchTyper.toString. Maps are copied into a HashMap and resolved
            // by TrHelper for the current or event locale. Any other value, null included, yields
            // an empty string.
            if (name instanceof String) {
                return CouchTyper.toString(name);
            } else if (name instanceof Map) {
                @SuppressWarnings("unchecked")
                Map<String, String> nameMap = CouchTyper.toMap(name);
                String localizedName = TrHelper.getInstance().getStringByCurrentOrEventLocale(new HashMap<String, Object>(nameMap));

                return localizedName;
            }
            return "";
        }

        public String getStringUserName() {
            // Joins the two parts with a space even when one is empty: fname "Ada" with lname null
            // gives "Ada " with a trailing space, and two empty parts give a single space.
            return getFirstName() + " " + getLastName();
        }

        @Override
        public String toString() {
            return getStringUserName();
        }


    }

    /**
     * When true, isOnlineOnly reports false even for an event whose manifest has an online-only
     * entry.
     */
    @JsonProperty("replicate_online_only_event")
    boolean replicateInOnlineOnly;

    /**
     * Base URL of the event's node. setNodeUrl stores it without a trailing slash so getNodeApiUrl
     * can append "/api/v1/" directly.
     */
    @JsonProperty("cloudinstance")
    protected String nodeUrl;

    @JsonProperty("eid")
    protected String eventId;

    @JsonProperty("pid")
    protected String personId;

    /**
     * Kept out of JSON but not transient. getMixPanelPidEventually falls back to personId while
     * this is null or empty.
     */
    @JsonIgnore
    protected String mixPanelPid;

    @JsonProperty("private_key")
    protected String privateKey;

    @JsonProperty("rcouch_sync_enabled")
    protected boolean rcouchSyncEnabled;

    /**
     * Overwritten by setConfigDoc with the config document's manifest. getEventManifest
     * substitutes an empty manifest when this is null.
     */
    @JsonProperty("manifest")
    protected EventManifest manifest;

    @JsonProperty("auth_key")
    protected String serverAuthKey;

    @JsonProperty("actcode")
    protected String actcode;

    @JsonProperty("shortcode")
    protected String shortcode;

    /**
     * Replaced by setEventDoc with the event document's description. Read through
     * getEventDescription, which substitutes an empty map when this is null.
     */
    @JsonProperty("description")
    protected EventDescriptionMap eventDescription;

    @JsonProperty("bootstrap_config")
    protected BootstrapConfig bootstrapConfig;

    @JsonProperty("kickbacks")
    protected Set<String> kickbacks;

    @JsonProperty("category_id")
    protected String categoryId;

    /**
     * Memoized value of the X-PrireRo-ID header. It is built on first use and never recomputed, so
     * later changes to personId or activationUuid do not reach it.
     */
    @JsonIgnore
    private transient String eventXPrireRoId;

    @JsonProperty("stage")
    protected String stage;

    @JsonProperty("parent_event")
    protected String parentEvent;

    @JsonProperty("event_uuid")
    protected String activationUuid;

    @JsonProperty("pax_name")
    protected PaxName paxName;

    /**
     * Runtime-only flag toggled by setActivating. Being transient and out of JSON, it starts false
     * after every load.
     */
    @JsonIgnore
    private transient boolean activating;

    protected transient BottomNavDoc bottomNavDoc;

    protected transient SpotManNavDoc spotManDoc;

    protected transient EventDocument eventDoc;
    protected transient Map<String, Object> translationDocument;
    protected transient KeyValueDb eventSettingsDb;

    /**
     * setConfigDoc also copies this document's manifest into the persisted manifest field.
     */
    protected transient ConfigDocument configDoc;
    private transient SettingsDocument settingsDocument;
    /**
     * Local and remote event databases. getEventDatabase picks one of them according to
     * initialLoadCompleted.
     */
    protected transient PrireRoDatabase deviceDatabase;
    private transient PrireRoDatabase mEventRemoteDb;

    protected transient ActivatedPerson activatedPerson;

    protected transient String startWith;
    /**
     * startWith, beforeStarts and beforeStartExecuted exist only at runtime and start empty after
     * every load.
     */
    protected transient List<String> beforeStarts;

    public transient boolean beforeStartExecuted;

    @JsonIgnore
    public ActivatedPerson getActivatedPerson() {
        // Creates an empty ActivatedPerson on first access and keeps it. Unlike
        // setActivatedPerson, this does not update RenderValues, the pax name, MeDoc or reporting.
        if (activatedPerson == null) {
            activatedPerson = ActivatedPerson.newInstance(new LinkedHashMap<String, Object>());
        }
        return activatedPerson;
    }

    @JsonIgnore
    public BootstrapConfig getBootstrapConfig() {
        return bootstrapConfig;
    }

    @JsonIgnore
    public String getServerAuthKey() {
        return serverAuthKey;
    }

    @JsonIgnore
    @NonNull
    public String getEventXPrireRoId() {
        if (eventXPrireRoId == null) {
            // With personId "p1" and activationUuid "u9" the id is "p1/u9"; without a uuid it is
            // "p1"; when personId is null and there is no uuid, firstNonNull picks "NA". A null
            // personId with a uuid set gives "null/u9", because string concatenation never yields
            // null.
            eventXPrireRoId = MoreObjects.firstNonNull(
                    getActivationUuid() != null ? getPersonId() + "/" + getActivationUuid() : getPersonId(),
                    "NA");
        }

        return eventXPrireRoId;
    }

    @JsonIgnore
    public Map<String, String> getServerAuthHeaders() {
        // Guava's ImmutableMap.of throws NullPointerException on a null value, so the server auth
        // key must be non-null (see hasAuthKey) and the application must return a user agent
        // before this is called.
        return ImmutableMap.of(
                "X-Auth-Key", getServerAuthKey(),
                "X-PrireRo-ID", getEventXPrireRoId(),
                "User-Agent", PrireRoApplication.getInstance().getUserAgent());
    }

    @JsonIgnore
    public List<String> getBeforeStarts() {
        return beforeStarts;
    }

    @JsonIgnore
    public boolean isBeforeStartExecuted() {
        return beforeStartExecuted;
    }

    @JsonIgnore
    public ConfigDocument getConfigDoc() {
        return configDoc;
    }

    @JsonIgnore
    public EventDocument getEventDoc() {
        if (eventDoc == null) {
            // The lazily created document is stored, so isTestEvent and later callers share it
            // until setEventDoc replaces it.
            eventDoc = new EventDocument();
        }

        return eventDoc;
    }

    public RxDatabase getRxDatabase() {
        // Before the initial load finishes, this is the remote database wrapped in
        // CacheIfErrorRxDatabase. Afterwards it is the device database returned directly, since
        // PrireRoDatabase is itself an RxDatabase.
        PrireRoDatabase database = getEventDatabase();
        if (!isInitialLoadCompleted()) {
            return new CacheIfErrorRxDatabase(database);
        } else {
            return database;
        }
    }

    @JsonIgnore
    public PrireRoDatabase getEventDatabase() {
        // Returns whichever field the flag selects even if that field is still null.
        // getOrOpenDeviceDatabase is the path that opens the local database on demand.
        return isInitialLoadCompleted() ? deviceDatabase : mEventRemoteDb;
    }

    @Nullable
    public ReactiveCache getReactiveCache(String identifier) {
        // Uses containsKey rather than a null check, so a null cache stored after a failed build
        // is returned again instead of retrying.
        if (!reactiveCaches.containsKey(identifier)) {
            ReactiveCache reactiveCache = getReactiveCacheInner(identifier);
            reactiveCaches.put(identifier, reactiveCache);
        }
        return reactiveCaches.get(identifier);
    }

    @Nullable
    private ReactiveCache getReactiveCacheInner(String identifier) {
        try {
            // Each identifier gets its own subdirectory of the event cache. Cached data is
            // converted to and from JSON with the app-wide Jackson ObjectMapper.
            File cacheDir = CacheFileHelper.getInternalEventCacheSubDir(identifier);
            JacksonSpeaker speaker = new JacksonSpeaker(ObjectMapperFactory.getObjectMapper());

            return new ReactiveCache.Builder().using(cacheDir, speaker);
        } catch (Exception e) {
            // on failure, go on without a cache
            Timber.e(e, "Unable to create folder for rx-cache");
            // getReactiveCache stores this null under the identifier, so callers must cope with a
            // missing cache for the rest of this object's life.
            return null;
        }
    }

    /**
     * Use getEventDatabase from regular usage
     *
     * @deprecated
     */
    @Deprecated
    @JsonIgnore
    public PrireRoDatabase getDeviceDatabase() {
        // Returns the field without opening anything, so it is null until getOrOpenDeviceDatabase
        // or setDeviceDatabase has run.
        return deviceDatabase;
    }

    @JsonIgnore
    public KeyValueDb getEventSettingsDb() {
        if (eventSettingsDb == null) {
            // Bound to the event id at first call; a later setEventId does not rebind it.
            eventSettingsDb = new KeyValueDb(getEventId());
        }
        return eventSettingsDb;
    }

    @JsonIgnore
    public EventDescriptionMap getEventDescription() {
        // The substitute empty map is not stored, so entries put into it are not kept.
        return eventDescription != null ? eventDescription : new EventDescriptionMap();
    }

    @JsonIgnore
    public DateTime getStartDateTime() {
        Object start = getEventDescription().get("start_time");
        // start_time holds seconds, so 3600 becomes 3 600 000 ms. Whenever CouchTyper.toLong
        // returns null, the result is UNKNOWN_DATE_TIME.
        Long sLongTime = CouchTyper.toLong(start);
        return sLongTime != null ? new DateTime(TimeUnit.SECONDS.toMillis(sLongTime)) : UNKNOWN_DATE_TIME;
    }

    @JsonIgnore
    public DateTime getEndDateTime() {
        // Same conversion as getStartDateTime, reading end_time instead.
        Object start = getEventDescription().get("end_time");
        Long sLongTime = CouchTyper.toLong(start);
        return sLongTime != null ? new DateTime(TimeUnit.SECONDS.toMillis(sLongTime)) : UNKNOWN_DATE_TIME;
    }

    @JsonIgnore
    public String getActcode() {
        return actcode;
    }

    @JsonIgnore
    @NonNull
    public PaxName getPaxName() {
        // The fallback PaxName is new on each call and not stored; its getStringUserName yields a
        // single space.
        return paxName != null ? paxName : new PaxName();
    }

    @JsonIgnore
    public String getShortCode() {
        return shortcode;
    }

    @JsonIgnore
    public String getEventId() {
        return eventId;
    }

    public boolean isEncryptDbSnapshot() {
        // False when no bootstrap config has been loaded.
        return bootstrapConfig != null && bootstrapConfig.isEncryptDbSnapshot();
    }

    public Set<String> getKickbacks() {
        return kickbacks;
    }

    @JsonIgnore
    public ReportingUtils.UserName getReportingUsername() {
        return new ReportingUtils.UserName(getEventId(), getPersonId(), getActivationUuid());
    }

    @JsonIgnore
    @NonNull
    public EventManifest getEventManifest() {
        // The empty fallback has every entry null, so isInstantActivationAllowed and isOnlineOnly
        // both report false for it.
        return manifest != null ? manifest : new EventManifest();
    }

    @JsonIgnore
    public String getNodeApiUrl() {
        // nodeUrl "host" gives "host/api/v1/"; a null nodeUrl gives "null/api/v1/", since
        // concatenation turns null into that text.
        return nodeUrl + "/api/v1/";
    }

    @JsonIgnore
    public String getNodeUrl() {
        return nodeUrl;
    }

    @JsonIgnore
    public String getPersonId() {
        return personId;
    }

    @JsonIgnore
    public String getPrivateKey() {
        return privateKey;
    }

    @JsonIgnore
    public boolean isRcouchSyncEnabled() {
        return rcouchSyncEnabled;
    }

    @JsonIgnore
    public SpotManNavDoc getSpotManDoc() {
        return spotManDoc;
    }

    @JsonIgnore
    public BottomNavDoc getBottomNavDoc() {
        return bottomNavDoc;
    }

    @JsonIgnore
    public String getStartWith() {
        return startWith;
    }

    @JsonIgnore
    public Map<String, Object> getTranslationDocument() {
        return translationDocument;
    }

    @JsonIgnore
    public String getActivationUuid() {
        return activationUuid;
    }

    @JsonIgnore
    public boolean hasAuthKey() {
        // Null and empty keys both count as missing.
        return !Strings.isNullOrEmpty(serverAuthKey);
    }

    public boolean isLocked() {
        return isLocked;
    }

    @NonNull
    public SettingsDocument getSettingsDocument() {
        // Falls back to SettingsDocument.emptySettings() without storing it.
        return settingsDocument != null ? settingsDocument : SettingsDocument.emptySettings();
    }

    public void setSettingsDocument(SettingsDocument settingsDocument) {
        this.settingsDocument = settingsDocument;
    }

    @JsonIgnore
    public void setActivatedPerson(ActivatedPerson activatedPerson) {
        // A null person is ignored and leaves all state unchanged. Otherwise the steps run in this
        // order: store the person, hand it to RenderValues, rebuild paxName from its first and
        // last name, start MeDoc.getAndSaveAsync, and only then pass the joined name to reporting.
        // That last step reads the paxName just built.
        if (activatedPerson != null) {
            this.activatedPerson = activatedPerson;
            RenderValues.setActivatedPerson(activatedPerson);
            sePaxName(activatedPerson.getFName(), activatedPerson.getLName());
            MeDoc.getAndSaveAsync();
            ReportingUtils.setUserNameDescription(getPaxName().getStringUserName());
        }
    }

    @JsonIgnore
    public void setServerAuthKey(String serverAuthKey) {
        this.serverAuthKey = serverAuthKey;
    }

    @JsonIgnore
    public void setActcode(String actcode) {
        this.actcode = actcode;
    }

    @JsonIgnore
    public void setShortcode(String shortcode) {
        this.shortcode = shortcode;
    }

    @JsonIgnore
    public void setBeforeStarts(List<String> beforeStarts) {
        this.beforeStarts = beforeStarts;
    }

    @JsonIgnore
    public void setBootstrapConfig(BootstrapConfig bootstrapConfig) {
        this.bootstrapConfig = bootstrapConfig;
    }

    @JsonIgnore
    public void setBeforeStartExecuted(boolean beforeStartExecuted) {
        this.beforeStartExecuted = beforeStartExecuted;
    }

    @JsonIgnore
    public void setConfigDoc(ConfigDocument configDoc) {
        this.configDoc = configDoc;
        // A null argument throws NullPointerException here. The persisted manifest is overwritten
        // with the config document's manifest even when that is null, after which getEventManifest
        // falls back to an empty one.
        manifest = this.configDoc.getEventManifest();
    }

    public void setEventDoc(EventDocument eventDoc) {
        this.eventDoc = eventDoc;
        // A null document clears eventDoc but leaves the previous description in place. The next
        // getEventDoc call then creates an empty document.
        if (eventDoc != null) {
            this.eventDescription = eventDoc.getDescription();
        }
    }

    @JsonIgnore
    public void setDeviceDatabase(PrireRoDatabase deviceDatabase) {
        this.deviceDatabase = deviceDatabase;
    }

    @JsonIgnore
    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    @JsonIgnore
    public void setKickbacks(Set<String> kickbacks) {
        this.kickbacks = kickbacks;
    }

    @JsonIgnore
    public void setManifest(EventManifest manifest) {
        this.manifest = manifest;
    }

    @JsonIgnore
    public void setNodeUrl(String url) {
        // Strips one trailing slash so getNodeApiUrl does not produce a double slash: "host/"
        // becomes "host", and "host//" becomes "host/". A null url throws NullPointerException.
        this.nodeUrl = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    @JsonIgnore
    public void sePaxName(Object firstName, Object lastName) {
        // Builds a new PaxName on each call. The values may be strings or localized maps, as
        // getStringName expects.
        this.paxName = new PaxName(firstName, lastName);
    }

    @JsonIgnore
    public void setPersonId(String personId) {
        this.personId = personId;
    }

    @JsonIgnore
    public void setMixPanelPid(@NonNull String mixPanelPid) {
        // Rejects null with a NullPointerException carrying this message. An empty string is
        // accepted, and getMixPanelPidEventually then ignores it.
        Preconditions.checkNotNull(mixPanelPid, "MixPanelPid is NULL!");
        this.mixPanelPid = mixPanelPid;
    }

    public String getMixPanelPidEventually() {
        // Null or empty mixPanelPid falls back to personId, which may itself be null.
        if (mixPanelPid == null || mixPanelPid.isEmpty()) {
            return personId;
        }
        return mixPanelPid;
    }

    @JsonIgnore
    public void setPrivateKey(String privateKey) {
        this.privateKey = privateKey;
    }

    @JsonIgnore
    public void setRcouchSyncEnabled(boolean rcouchSyncEnabled) {
        this.rcouchSyncEnabled = rcouchSyncEnabled;
    }

    @JsonIgnore
    public void setSpotManDoc(SpotManNavDoc spotManDoc) {
        this.spotManDoc = spotManDoc;
    }

    @JsonIgnore
    public void setBottomNavDoc(BottomNavDoc bottomNavDoc) {
        this.bottomNavDoc = bottomNavDoc;
    }

    @JsonIgnore
    public void setStartWith(String startWith) {
        this.startWith = startWith;
    }

    @JsonIgnore
    public void setTranslationDocument(Map<String, Object> translationDocument) {
        this.translationDocument = translationDocument;
    }

    @JsonIgnore
    public void setActivationUuid(String activationUuid) {
        this.activationUuid = activationUuid;
    }

    @JsonIgnore
    public void setIsLocked(boolean isLocked) {
        this.isLocked = isLocked;
    }

    @JsonIgnore
    public String getNodeDbUuid() {
        // Goes through getEventManifest, so a missing manifest gives the empty manifest's null
        // uuid rather than an exception.
        return getEventManifest().getNodeDbUuid();
    }

    @JsonIgnore
    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    @JsonIgnore
    public String getCategoryId() {
        return categoryId;
    }

    @JsonIgnore
    public void setStage(String stage) {
        this.stage = stage;
    }

    @JsonIgnore
    public String getStage() {
        return stage;
    }

    @JsonIgnore
    public String getParentEvent() {
        return parentEvent;
    }

    @JsonIgnore
    public void setParentEvent(String parent_event) {
        this.parentEvent = parent_event;
    }

    @JsonIgnore
    public String getTimeZone() {
        return CouchTyper.toString(getEventDescription().get("timezone"), null);
    }

    @Override
    public String toString() {
        // Lists only the node URL, the two ids and the load flag, so the private key and auth key
        // are kept out of this text.
        return MoreObjects.toStringHelper(this)
                .add("cloudInstance", nodeUrl)
                .add("eid", eventId)
                .add("pid", personId)
                .add("initialLoadCompleted", initialLoadCompleted)
                .toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o == null) {
            return false;
        } else if (!(o instanceof PrireRoEvent)) {
            return false;
        }
        PrireRoEvent that = (PrireRoEvent) o;

        // Identity is the pair eventId and personId: the same event activated for two persons
        // gives two unequal objects. hashCode uses the same pair, so HashMap and HashSet lookups
        // agree with this.
        return Objects.equal(this.eventId, that.eventId) && Objects.equal(this.personId, that.personId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(eventId, personId);
    }

    public void setEventRemoteDatabase(PrireRoDatabase eventDb) {
        this.mEventRemoteDb = eventDb;
    }

    public PrireRoDatabase getEventRemoteDatabase() {
        return mEventRemoteDb;
    }

    @WorkerThread
    public synchronized void calculateEventImageFilePath() throws DatabaseAccessException, DatabaseOperationException {
        // Opens the device database if needed, then looks up the attachment named by
        // getEventImageDbAttachmentName on the document whose id is the event id. The method is
        // synchronized, so two calls on the same event do not interleave.
        Attachment att = getOrOpenDeviceDatabase().getAttachmentLocalDB(getEventId(), getEventImageDbAttachmentName());
        // When there is no attachment, eventImageLocalFileName keeps any earlier value.
        if (att != null) {
            // The file name is the BlobKey built from the attachment's digest metadata, turned
            // back into text, with ".blob" appended.
            setEventImageLocalFileName(new com.couchbase.lite.BlobKey((String) att.getMetadata().get("digest")).toString() + ".blob");
            // The content stream from getContent is closed at once. Any IOException or
            // CouchbaseLiteException from that is dropped, because the file name is already set.
            try {
                // Close the attachment content stream
                att.getContent().close();
            } catch (IOException | CouchbaseLiteException ignore) {
            }
        }
    }

    public boolean isInstantActivationAllowed() {
        // Only the presence of the instant-activation entry counts; its contents are not
        // inspected.
        return getEventManifest().getInstantActivation() != null;
    }

    public boolean isOnlineOnly() {
        // True only when the manifest has an online-only-native-apps entry and
        // replicateInOnlineOnly is false.
        return isOnlineOnlyEvent() && !isReplicateInOnlineOnly();
    }

    private boolean isOnlineOnlyEvent() {
        return getEventManifest().getOnlineOnly() != null;
    }

    public PrireRoDatabase getOrOpenDeviceDatabase() throws DatabaseAccessException {
        // Opens the database through the application's device server, using the name PrireRoApi
        // derives from this event, then keeps it. This method is not synchronized, though
        // calculateEventImageFilePath calls it while holding the object's lock.
        if (deviceDatabase == null) {
            deviceDatabase = PrireRoApplication.getInstance().getDeviceServer().openDatabase(PrireRoApi.getEventLocalDatabaseName(this));
        }
        return deviceDatabase;
    }

    /**
     * @return initialLoadCompleted flag
     */
    public Boolean isInitialLoadCompleted() {
        return initialLoadCompleted;
    }

    /**
     * Name of the event image attachment in the local db, taken from the image url without its leading slash.
     *
     * @return attachment name
     */
    @NonNull
    public String getEventImageDbAttachmentName() {
        return UrlUtils.removeLeadingSlash(eventImageUrlEnding());
    }

    public String getEventName() {
        final TrHelper trHelper = TrHelper.getInstance();
        return trHelper.findWithSystemLanguage("title", this.getEventDescription());
    }

    protected String eventImageUrlEnding() {
        final TrHelper trHelper = TrHelper.getInstance();
        return trHelper.findWithSystemLanguage("img", this.getEventDescription());
    }

    @JsonIgnore
    public void setInitialLoadCompleted(Boolean initialLoadCompleted) {
        // Passing null throws NullPointerException when it is unboxed into the primitive field.
        this.initialLoadCompleted = initialLoadCompleted;
    }

    public boolean isInitialReplicationCompleted() {
        return initialReplicationCompleted;
    }

    public void setInitialReplicationCompleted(boolean initialReplicationCompleted) {
        this.initialReplicationCompleted = initialReplicationCompleted;
    }

    public boolean isKickbacksLoaded() {
        return kickbacksLoaded;
    }

    public void setKickbacksLoaded(boolean kickbacksLoaded) {
        this.kickbacksLoaded = kickbacksLoaded;
    }

    @WorkerThread
    public EventSize getEventSize() {
        EventSize eventSize = new EventSize();
        // Each of the four paths is measured and divided by 1024 * 1024 on its own, with long
        // division, so each part is rounded down to whole mebibytes before being added; a 900 KiB
        // wal file adds 0. The .cblite, -shm and -wal files sum into dbSize.
        eventSize.dbSize = getFolderSize(new File(PrireRoApplication.getInstance().getExternalFilesDir("db") + "/" + PrireRoApi.getEventLocalDatabaseName(this) + ".cblite")) / (1024 * 1024);
        eventSize.dbSize += getFolderSize(new File(PrireRoApplication.getInstance().getExternalFilesDir("db") + "/" + PrireRoApi.getEventLocalDatabaseName(this) + ".cblite-shm")) / (1024 * 1024);
        eventSize.dbSize += getFolderSize(new File(PrireRoApplication.getInstance().getExternalFilesDir("db") + "/" + PrireRoApi.getEventLocalDatabaseName(this) + ".cblite-wal")) / (1024 * 1024);
        // The path of the same name without an extension is walked recursively and counted as
        // attachmentSize.
        eventSize.attachmentSize += getFolderSize(new File(PrireRoApplication.getInstance().getExternalFilesDir("db") + "/" + PrireRoApi.getEventLocalDatabaseName(this))) / (1024 * 1024);

        return eventSize;
    }

    /**
     * Sums file lengths recursively through subdirectories. A path that does not exist is not a
     * directory, and File.length returns 0 for it, so missing files add nothing.
     */
    private static long getFolderSize(File dir) {
        long size = 0;

        if (dir.isDirectory()) {
            for (File file : dir.listFiles()) {
                size += getFolderSize(file);
            }
        } else {
            size += dir.length();
        }

        return size;
    }

    public Invitation toInvitation() {
        // Passes the localized event name together with the raw title, subtitle and venue values,
        // which may be maps of translations. An unknown start or end time arrives as 0 ms from
        // UNKNOWN_DATE_TIME.
        return new Invitation(
                getActcode(),
                getEventId(),
                getPersonId(),
                getEventName(),
                getStartDateTime().getMillis(),
                getEndDateTime().getMillis(),
                getNodeUrl(),
                getCategoryId(),
                getEventDescription().get("title"),
                getEventDescription().get("subtitle"),
                getEventDescription().get("venue"),
                getStage()
        );
    }

    public void setActivating(boolean processing) {
        this.activating = processing;
    }

    public boolean isActivating() {
        return activating;
    }

    /**
     * Flag to replicate events that will be online only.
     */
    public void setReplicateInOnlineOnly(boolean replicateInOnlineOnly) {
        this.replicateInOnlineOnly = replicateInOnlineOnly;
    }

    public boolean isReplicateInOnlineOnly() {
        return replicateInOnlineOnly;
    }

    /**
     * Holds information about an entry in the manifest
     */
    @JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
    public static class ManifestEntry implements Serializable {

        private static final long serialVersionUID = -3825842194251254387L;

        @JsonIgnore
        protected transient Map<String, String> mRequires;

        @JsonIgnore
        protected transient String mVersion;

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            } else if (!getClass().isInstance(o)) {
                return false;
            }

            ManifestEntry that = (ManifestEntry) o;

            return Objects.equal(mRequires, that.mRequires) && Objects.equal(mVersion, that.mVersion);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(mRequires, mVersion);
        }

        @NonNull
        protected MoreObjects.ToStringHelper getToStringHelper() {
            return MoreObjects.toStringHelper(this)
                    .add("mRequires", mRequires)
                    .add("mVersion", mVersion)
                    .omitNullValues();

        }

        @SuppressWarnings("UnstableApiUsage") //We're omitting null values. Shut up, lint.
        @Override
        @NonNull
        public String toString() {
            return getToStringHelper().toString();
        }
    }

    /**
     * Manifest entry with an "enabled" setting, for example "enabled":[{"android":false}].
     * It counts as enabled only when the setting is present and true for android.
     */
    public static class ManifestEntryEnableAware extends ManifestEntry {

        @JsonProperty("enabled")
        EnabledWrapper enabledWrapper;

        public boolean isEnabled() {
            return enabledWrapper != null && enabledWrapper.isEnabledForAndroid();
        }

        @Override
        public boolean equals(Object o) {
            // super.equals has already shown that o is this object or of this runtime class, so
            // the cast cannot fail; the enabled wrappers are compared next.
            return super.equals(o) && Objects.equal(enabledWrapper, ((ManifestEntryEnableAware) o).enabledWrapper);
        }

        @Override
        public int hashCode() {
            // Combines the parent hash with the wrapper, so entries equal under equals hash alike.
            return Objects.hashCode(super.hashCode(), enabledWrapper);
        }

        @Override
        @NonNull
        public String toString() {
            return getToStringHelper()
                    .add("enabledWrapper", enabledWrapper)
                    .toString();
        }

        /**
         * Holds the android value of the enabled object; null means the key was absent.
         */
        private static class EnabledWrapper {
            @JsonProperty("android")
            Boolean enabledForAndroid;

            private boolean isEnabledForAndroid() {
                // A null value counts as false, so only an explicit true enables the entry.
                return enabledForAndroid != null && enabledForAndroid;
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) {
                    return true;
                }
                if (!(o instanceof EnabledWrapper)) {
                    return false;
                }

                EnabledWrapper that = (EnabledWrapper) o;
                return Objects.equal(enabledForAndroid, that.enabledForAndroid);
            }

            @Override
            public int hashCode() {
                return Objects.hashCode(enabledForAndroid);
            }

            @Override
            public String toString() {
                return MoreObjects.toStringHelper(this)
                        .add("enabledForAndroid", enabledForAndroid)
                        .toString();
            }
        }
    }

    /**
     * Event manifest (context-settings, context-fpvault, etc..), each known key parsed as a {@link ManifestEntry}.
     */
    @SuppressWarnings("unused") // JSON Data
    @JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
    public static class EventManifest implements Serializable {

        private static final long serialVersionUID = -3781691953362164224L;

        @JsonProperty("context-settings")
        protected ManifestEntry contextSettings;

        @JsonProperty("context-activatedperson_extensions")
        protected ManifestEntry contextActivatedPersonExtensions;

        @JsonProperty("context-fpvault")
        protected ManifestEntry contextFpVault;

        @JsonProperty("ibeacons")
        protected ManifestEntry ibeacons;

        @JsonProperty("bulk-get")
        public ManifestEntryEnableAware bulkGet;

        @JsonProperty("activation-flow")
        protected ManifestEntry activationFlow;

        /**
         * Plain string rather than an entry; read by the event's getNodeDbUuid.
         */
        @JsonProperty("db_uuid")
        protected String nodeDbUuid;

        @JsonProperty("pax-photo")
        protected ManifestEntry paxPhoto;

        @JsonProperty("home-blocks")
        protected ManifestEntry homeBlocksConfig;

        @JsonProperty("timezone-configuration")
        protected ManifestEntry timezoneConfiguration;

        @JsonProperty("event-lock")
        protected ManifestEntry eventLock;

        @JsonProperty("event-access-validation")
        protected ManifestEntry eventAccessValidation;

        @JsonProperty("appscripts")
        protected ManifestEntry appScripts;

        /**
         * This and onlineOnly are public and also have getters. The event checks only whether they
         * are null.
         */
        @JsonProperty("instant-activation")
        public ManifestEntry instantActivation;

        @JsonProperty("online-only-native-apps")
        public ManifestEntry onlineOnly;

        public boolean isBulkGetEnabled() {
            // False when the bulk-get entry is missing or its android setting is absent or false.
            return bulkGet != null && bulkGet.isEnabled();
        }

        public ManifestEntry getOnlineOnly() {
            return onlineOnly;
        }

        public ManifestEntry getInstantActivation() {
            return instantActivation;
        }

        public ManifestEntry getEventAccessValidation() {
            return eventAccessValidation;
        }

        public void setEventAccessValidation(ManifestEntry eventAccessValidation) {
            this.eventAccessValidation = eventAccessValidation;
        }

        public ManifestEntry getIbeacons() {
            return ibeacons;
        }

        public void setIbeacons(ManifestEntry ibeacons) {
            this.ibeacons = ibeacons;
        }

        public ManifestEntry getActivationFlow() {
            return activationFlow;
        }

        public void setActivationFlow(ManifestEntry activationFlow) {
            this.activationFlow = activationFlow;
        }

        public ManifestEntry getAppScripts() {
            return appScripts;
        }

        public void setAppScripts(ManifestEntry scripts) {
            this.appScripts = scripts;
        }

        public ManifestEntry getContextActivatedPersonExtensions() {
            return contextActivatedPersonExtensions;
        }

        public void setContextActivatedPersonExtensions(ManifestEntry contextActivatedPersonExtensions) {
            this.contextActivatedPersonExtensions = contextActivatedPersonExtensions;
        }

        public ManifestEntry getContextFpVault() {
            return contextFpVault;
        }

        public void setContextFpVault(ManifestEntry contextFpVault) {
            this.contextFpVault = contextFpVault;
        }

        public ManifestEntry getContextSettings() {
            return contextSettings;
        }

        public void setContextSettings(ManifestEntry contextSettings) {
            this.contextSettings = contextSettings;
        }

        public ManifestEntry getPaxPhoto() {
            return paxPhoto;
        }

        public void setPaxPhoto(ManifestEntry paxPhoto) {
            this.paxPhoto = paxPhoto;
        }

        @Nullable
        public ManifestEntry getEventTimezoneConfiguration() {
            return timezoneConfiguration;
        }

        public void setTimezoneConfiguration(ManifestEntry timezoneConfiguration) {
            this.timezoneConfiguration = timezoneConfiguration;
        }

        public ManifestEntry getHomeBlocksConfig() {
            return homeBlocksConfig;
        }

        public void setHomeBlocksConfig(ManifestEntry homeBlocksConfig) {
            this.homeBlocksConfig = homeBlocksConfig;
        }

        public ManifestEntry getEventLockConfiguration() {
            return eventLock;
        }

        public void setEventLockConfiguration(ManifestEntry eventLock) {
            this.eventLock = eventLock;
        }

        public String getNodeDbUuid() {
            return nodeDbUuid;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof EventManifest)) {
                return false;
            }

            EventManifest that = (EventManifest) o;
            // Compares the uuid and every entry field, each entry through its own equals.
            return Objects.equal(nodeDbUuid, that.nodeDbUuid) &&
                   Objects.equal(activationFlow, that.activationFlow) &&
                   Objects.equal(appScripts, that.appScripts) &&
                   Objects.equal(contextActivatedPersonExtensions, that.contextActivatedPersonExtensions) &&
                   Objects.equal(contextFpVault, that.contextFpVault) &&
                   Objects.equal(contextSettings, that.contextSettings) &&
                   Objects.equal(paxPhoto, that.paxPhoto) &&
                   Objects.equal(timezoneConfiguration, that.timezoneConfiguration) &&
                   Objects.equal(homeBlocksConfig, that.homeBlocksConfig) &&
                   Objects.equal(eventLock, that.eventLock) &&
                   Objects.equal(ibeacons, that.ibeacons) &&
                   Objects.equal(eventAccessValidation, that.eventAccessValidation) &&
                   Objects.equal(instantActivation, that.instantActivation) &&
                   Objects.equal(onlineOnly, that.onlineOnly) &&
                   Objects.equal(bulkGet, that.bulkGet);
        }

        @Override
        public int hashCode() {
            // Hashes a subset of the fields that equals compares, so manifests that are equal
            // still produce equal hashes.
            return Objects.hashCode(nodeDbUuid,
                    activationFlow,
                    appScripts,
                    contextActivatedPersonExtensions,
                    contextFpVault,
                    contextSettings,
                    paxPhoto,
                    timezoneConfiguration,
                    homeBlocksConfig,
                    eventLock,
                    ibeacons,
                    eventAccessValidation);
        }

        @Override
        public String toString() {
            // omitNullValues leaves absent entries out of the text.
            return MoreObjects.toStringHelper(this)
                    .add("nodeDbUuid", nodeDbUuid)
                    .add("activationFlow", activationFlow)
                    .add("appScripts", appScripts)
                    .add("contextActivatedPersonExtensions", contextActivatedPersonExtensions)
                    .add("contextFpVault", contextFpVault)
                    .add("contextSettings", contextSettings)
                    .add("paxPhoto", paxPhoto)
                    .add("timezoneConfiguration", timezoneConfiguration)
                    .add("homeBlocksConfig", homeBlocksConfig)
                    .add("eventLock", eventLock)
                    .add("ibeacons", ibeacons)
                    .add("eventAccessValidation", eventAccessValidation)
                    .omitNullValues()
                    .toString();
        }
    }

    /**
     * Bootstrap settings read from bootstrap_config: the raw db_snapshot map and whether that
     * snapshot is encrypted.
     */
    public static class BootstrapConfig implements Serializable {

        @JsonProperty("db_snapshot")
        protected Map<String, Object> dSnapshot;

        @JsonProperty("db_encryption")
        protected Boolean encryptDbSnapshot;

        public Map<String, Object> getDbSnapshot() {
            return dSnapshot;
        }

        public void setDbSnapshot(Map<String, Object> dSnapshot) {
            this.dSnapshot = dSnapshot;
        }

        public boolean isEncryptDbSnapshot() {
            // A missing db_encryption value counts as false.
            return encryptDbSnapshot == null ? false : encryptDbSnapshot;
        }

        public void setEncryptDbSnapshot(Boolean encryptDbSnapshot) {
            this.encryptDbSnapshot = encryptDbSnapshot;
        }
    }

    public static class EventSize {
        /**
         * Both sizes are whole mebibytes, as filled in by getEventSize.
         */
        public long dbSize;
        public long attachmentSize;

    }

    public enum EventTimeStatus {
        SELECTED("SELECTED"),
        TESTING("TESTING"),
        CURRENT("CURRENT"),
        UPCOMING("UPCOMING"),
        PAST("PAST"),
        UNKNOWN("UNKNOWN");

        private final String statusString;

        EventTimeStatus(String statusString) {
            this.statusString = statusString;
        }

        /**
         * Matches the stored string without regard to case, so "current" gives CURRENT. Anything
         * else, null included since equalsIgnoreCase(null) is false, falls back to PAST rather
         * than UNKNOWN.
         */
        public static EventTimeStatus fromString(String status) {
            for (EventTimeStatus st : EventTimeStatus.values()) {
                if (st.statusString.equalsIgnoreCase(status)) {
                    return st;
                }
            }
            return PAST;
        }

        public String getStatusString() {
            return statusString;
        }
    }
}
