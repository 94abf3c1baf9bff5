/*
 * Runs the Couchbase Lite replications for the app's active event on a background HandlerThread,
 * as a bound Android service. Public calls post Action messages to ReplicationHandler, which
 * handles them one at a time. The handler loads the replsettings document, picks which stream
 * types to run, and starts or restarts the replicators kept in mReplicators, then reschedules each
 * stream after a randomized delay. Each replicator's change listener in ReplicatorsStatus passes
 * events to a single-thread executor, which tracks repeated errors and reports progress, overall
 * sync status and completion to the listeners in mListeners. onDestroy posts STOP, which stops
 * every replicator, shuts the executor down and quits the thread.
 */
package com.prirero.android.services;

import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;

import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.replicator.Replication;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Objects;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.PrireRoApi;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.api.exceptions.DatabaseAccessException;
import com.prirero.android.api.exceptions.DatabaseOperationException;
import com.prirero.android.helpers.NetworkHelper;
import com.prirero.android.listeners.ReplicatorsStatusListener;
import com.prirero.android.models.ConfigDocument;
import com.prirero.android.models.MeDoc;
import com.prirero.android.models.ReplSettings;
import com.prirero.android.models.ReplStreamType;
import com.prirero.android.models.ReplicationData;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.models.navdoc.NavDoc;
import com.prirero.android.reporting.ReportingUtils;
import com.prirero.android.tasks.LocalDbTask;
import com.prirero.android.utils.ObjectMapperFactory;
import com.prirero.android.utils.PrireRoLog;

import io.reactivex.disposables.Disposable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class ReplicationService extends Service {

    protected static final PrireRoApplication mApp = PrireRoApplication.getInstance();
    protected static final String TAG = "ReplicationService";
    protected final IBinder mBinder = new LocalBinder();
    /**
     * Static, so every instance of the service in the process shares these listeners. A concurrent
     * map is used because the executor thread iterates it while other threads add and remove
     * entries.
     */
    protected static final ConcurrentHashMap<String, ReplicatorsStatusListener> mListeners = new ConcurrentHashMap<>();

    protected ObjectMapper mMapper;
    protected ReplicationHandler replicationHandler;
    protected HandlerThread mHandlerThread;

    protected ReplSettings mReplSettings;
    protected String mRemoteDatabase;
    protected String mNodeDbUuid;
    /**
     * Values may be null: stopAndRemoveReplicator stores null rather than removing the key, and
     * every loop over the map skips nulls. Code that iterates the map synchronizes on it, because
     * the synchronized wrapper does not lock iteration by itself.
     */
    protected Map<ReplStreamType, Replication> mReplicators = Collections
            .synchronizedMap(new HashMap<ReplStreamType, Replication>());
    protected ReplicatorsStatus mReplicatorsStatus;
    /**
     * Set to true only at the very end of STOP handling.
     */
    private boolean cleanedUp;
    protected ConnectivityManager connectivityManager;
    /**
     * A single thread, so change events are handled in the order they are submitted. STOP shuts it
     * down, and the change listener checks for that.
     */
    private ExecutorService replicationStateChangedNotifierExecutor;
    /**
     * Only the latest on-demand load subscription is kept here. onDestroy disposes it.
     */
    private Disposable onDemandDisposable;

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public class LocalBinder extends Binder {
        public ReplicationService getService() {
            return ReplicationService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mMapper = ObjectMapperFactory.getObjectMapper();
        // Every Action message runs in sequence on this thread, so settings reloads and replicator
        // restarts started by the handler never overlap each other.
        mHandlerThread = new HandlerThread("ReplicationHandler",
                Process.THREAD_PRIORITY_BACKGROUND);
        mHandlerThread.start();
        replicationHandler = new ReplicationHandler(mHandlerThread.getLooper());

        mReplicatorsStatus = new ReplicatorsStatus();
        // Registered under a fixed key, so a new service instance replaces the previous instance's
        // reporter in the shared map instead of adding a second one.
        mReplicatorsStatus.addListener("replication-issues-reporter", new ReplicatorsStatusListener() {
            @Override
            public void onPersistentReplicationError(Throwable error, ReplStreamType replStreamType) {
                ReportingUtils.logHandledException(error, "Persistent replication error in " + replStreamType.id);
            }
        });

        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        replicationStateChangedNotifierExecutor = Executors.newSingleThreadExecutor();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        PrireRoLog.i(TAG, "Replication Service started: " + this);

        // With START_NOT_STICKY, the system does not recreate the service after killing it unless
        // new start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Drops all queued START, FLUSH and REPLICATE messages first, so none of them runs after
        // teardown begins. STOP is posted afterwards and becomes the last message the thread
        // handles.
        replicationHandler.removeCallbacksAndMessages(null);

        // Disposing the subscription keeps a late on-demand result from starting a replication
        // while the service is being destroyed.
        if (onDemandDisposable != null) {
            onDemandDisposable.dispose();
        }

        // STOP does its cleanup on the handler thread, so it waits for any message already being
        // processed to finish.
        Message msg = Message.obtain(replicationHandler, Action.STOP.value);
        replicationHandler.sendMessage(msg);

        super.onDestroy();
    }

    // ================================================================================================================
    // Public API

    public void startReplication() {
        // START reloads the settings and then flushes every stream of the current sync mode.
        Message msg = replicationHandler.obtainMessage(Action.START.value);
        msg.sendToTarget();
    }

    public boolean reloadReplicationSettings() {
        // Handler.sendEmptyMessage returns false when the message cannot be queued, for example
        // after the looper has quit.
        return replicationHandler.sendEmptyMessage(Action.RELOAD.value);
    }

    public boolean flushReplications() {
        // A FLUSH with no "ids" bundle entry runs every stream of the current sync mode.
        return replicationHandler.sendEmptyMessage(Action.FLUSH.value);
    }

    public void flushReplications(final List<String> streams) {
        if (replicationHandler == null) {
            PrireRoLog.e(TAG, "Unable to flush replication: replication thread handler is null");
        } else {
            Message msg = replicationHandler.obtainMessage(Action.FLUSH.value);
            Bundle data = new Bundle();
            // With null streams, the bundle stays empty and the handler treats it as a request to
            // flush all streams. Ids that do not map to a known stream type are dropped in the
            // handler.
            if (streams != null) {
                data.putStringArray("ids", streams.toArray(new String[streams.size()]));
            }
            msg.setData(data);
            msg.sendToTarget();
        }
    }

    public ReplSettings getReplicationSettings() {
        return mReplSettings;
    }

    public Map<ReplStreamType, Replication> getReplicators() {
        return mReplicators;
    }

    public ReplicatorsStatus getReplicatorsStatus() {
        return mReplicatorsStatus;
    }

    // End Public API
    // ================================================================================================================

    protected void loadReplSettings() {
        PrireRoEvent currentEvent = mApp.getActiveEvent();
        // Without an active event, the current settings stay as they are.
        if (currentEvent == null) {
            return;
        }

        try {
            // Get replication settings doc
            PrireRoDatabase db = currentEvent.getEventDatabase();
            // When the event has no database yet, the event's local database is opened through the
            // device server and stored on the event as its device database. The LocalDbException
            // is not caught in this method, which catches only IOException.
            if (db == null) {

                if (mApp.getDeviceServer() != null) {
                    String dbName = PrireRoApi.getEventLocalDatabaseName(currentEvent);

                    try {
                        PrireRoDatabase deviceDb = mApp.getDeviceServer().openDatabase(dbName, true);
                        db = deviceDb;
                        currentEvent.setDeviceDatabase(deviceDb);
                    } catch (DatabaseAccessException e) {
                        throw new LocalDbTask.LocalDbException(1481,
                                "general.operation_failed", e);
                    }
                } else {
                    // Without a device server there is no database to read, so the settings stay
                    // as they are.
                    return;
                }
            }

            ReplSettings newSettings;
            try {
                // When the document cannot be read, defaults are used instead, so newSettings is
                // always set after this block.
                newSettings = db.get(ReplSettings.class, "replsettings");
            } catch (DatabaseOperationException exc) {
                Timber.w("Unable to load replsettings doc in the db, use default values");
                newSettings = ReplSettings.newInstanceWithDefaultValues();
            }

            // Compare with current settings
            if (mReplSettings != null) {
                boolean typeChange = !mReplSettings.getType().equals(newSettings.getType());
                boolean syncStreamChange = mReplSettings.isRcouchSyncEnabled() != newSettings.isRcouchSyncEnabled();
                // Switching the sync mode stops the replicators that belong only to the old mode
                // and clears their map slots. UPSTREAM and ON_DEMAND are not touched. Turning
                // rcouch sync on clears GLOBAL and PERSONAL; turning it off clears SYNCSTREAM.
                if (syncStreamChange) {
                    if (newSettings.isRcouchSyncEnabled()) {
                        stopAndRemoveReplicator(ReplStreamType.GLOBAL, mReplicators.get(ReplStreamType.GLOBAL));
                        stopAndRemoveReplicator(ReplStreamType.PERSONAL, mReplicators.get(ReplStreamType.PERSONAL));
                    } else {
                        stopAndRemoveReplicator(ReplStreamType.SYNCSTREAM, mReplicators.get(ReplStreamType.SYNCSTREAM));
                    }
                    currentEvent.setRcouchSyncEnabled(newSettings.isRcouchSyncEnabled());
                }

                String remoteDb = PrireRoApi.getNodeDatabaseUrl(currentEvent);
                // mRemoteDatabase, mNodeDbUuid and mBulkGet are only set inside this branch, never
                // on the first load. On the second load mRemoteDatabase is therefore still null,
                // remoteDb.equals(null) is false, and urlChange is true. Every second load
                // flushes.
                boolean urlChange = !remoteDb.equals(mRemoteDatabase);
                mRemoteDatabase = remoteDb;
                boolean nodeDbUuidChange = !Objects.equal(currentEvent.getNodeDbUuid(), mNodeDbUuid);
                mNodeDbUuid = currentEvent.getNodeDbUuid();

                boolean bulkGet = currentEvent.getEventManifest().isBulkGetEnabled();
                boolean bulGetChange = mBulkGet != bulkGet;
                boolean filterSettingsChanged = !Objects.equal(mReplSettings.isIgnoreRemoved(), newSettings.isIgnoreRemoved())
                        || !Objects.equal(mReplSettings.getBatchSize(), newSettings.getBatchSize());

                // Flush if any replication-relevant setting changed
                if (typeChange || urlChange || nodeDbUuidChange || syncStreamChange ||
                        bulGetChange || filterSettingsChanged) {
                    // This only queues a FLUSH. The flush runs after this RELOAD returns, and by
                    // then mReplSettings already holds newSettings.
                    flushReplications();
                }
                mReplSettings = newSettings;
                mBulkGet = bulkGet;
            } else {
                // On the first load nothing is flushed. START flushes explicitly right after
                // loading.
                mReplSettings = newSettings;
            }
        } catch (IOException exc) {
            PrireRoLog.w(TAG, "Failed to load replication settings", exc);
        }
    }

    /**
     * Defaults to false, so when an event has bulk get enabled, the first comparison counts that
     * as a change.
     */
    private boolean mBulkGet;

    protected void runReplication(ReplStreamType streamType, Action action) {
        if (streamType != ReplStreamType.ON_DEMAND) {
            performSafeReplication(streamType, action);
        } else {
            // Before the event's initial load completes, ON_DEMAND is skipped and not rescheduled
            // either. It runs again only on a later FLUSH.
            if (mApp.getActiveEvent() != null && mApp.getActiveEvent().isInitialLoadCompleted()) {
                performOnDemandReplication(streamType, action);
            }
        }
    }

    protected void performSafeReplication(ReplStreamType streamType, Action action) {
        performSafeReplication(streamType, null, action);
    }

    protected void performSafeReplication(ReplStreamType streamType, Set<String> docIds, Action action) {
        if (streamType == null || streamType == ReplStreamType.UNKNOWN) {
            PrireRoLog.e(TAG, "Unsupported ReplStreamType: " + streamType + ", skipping...");
            return;
        }

        try {
            // The pending timer for this stream is removed first and a new one is scheduled only
            // after a successful run. A flush therefore replaces the stream's timer instead of
            // adding a second one.
            unscheduleNextReplication(streamType);
            performReplication(streamType, docIds);
            scheduleNextReplication(streamType);
        } catch (Exception exc) {
            String actionStr = action != null ? action.name() : "Replication";
            PrireRoLog.w(TAG, actionStr + " failed on Replication's stream type: " + streamType + " , retrying replication in 2 seconds", exc);
            Message msg = Message.obtain(replicationHandler, Action.REPLICATE.value, streamType);

            replicationHandler.sendMessageDelayed(msg, TimeUnit.SECONDS.toMillis(2));
        }
    }

    private void performOnDemandReplication(ReplStreamType streamType, Action action) {
        final ConfigDocument configDocument = mApp.getActiveEvent().getConfigDoc();
        // When on-demand replication is disabled, nothing is scheduled. The stream runs again only
        // on a later FLUSH.
        if (configDocument == null || !configDocument.isOnDemandReplicationEnabled()) {
            return;
        }

        // The loader's records are reduced to the set of their "key" values, and those document
        // ids are replicated. If loading fails, only the next run is scheduled.
        onDemandDisposable = configDocument.getOnDemandReplicationSourceLoader().load()
                .subscribe(data -> {
                            Set<String> docIds = new HashSet<>();
                            for (Map record : data) {
                                String key = (String) record.get("key");
                                if (key != null) {
                                    docIds.add(key);
                                }
                            }

                            performSafeReplication(streamType, docIds, action);
                        },
                        err -> {
                            Timber.e(err);
                            scheduleNextReplication(streamType);
                        }
                );

    }

    protected void performReplication(ReplStreamType streamType, Set<String> docIds) throws Exception {
        // A missing entry and a null slot left by stopAndRemoveReplicator both lead to a new
        // replicator.
        Replication activeRepl = mReplicators.get(streamType);

        boolean recreate = activeRepl == null;
        boolean discardActiveRepl = false;

        if (activeRepl != null) {
            // A replicator is healthy when it is running and either ACTIVE, or continuous and
            // IDLE. For example, a running continuous replicator that is IDLE is kept. A one-shot
            // replicator that has finished is no longer running, so it is stopped and replaced.
            boolean replHealthy = activeRepl.isRunning() && (activeRepl.getStatus() == Replication.ReplicationStatus.REPLICATION_ACTIVE
                    || (activeRepl.isContinuous() && activeRepl.getStatus() == Replication.ReplicationStatus.REPLICATION_IDLE));
            // The types differ only when the current replicator is continuous but the settings now
            // ask for a non-continuous type. A one-shot replicator always counts as the same type.
            boolean sameType = !activeRepl.isContinuous() || ReplicationData.ReplicationType.fromString(mReplSettings.getType()).isContinuous();
            discardActiveRepl = !replHealthy || !sameType;
            if (discardActiveRepl) {
                activeRepl.stop();
            }
        }

        // A healthy replicator of the same type is left running. For ON_DEMAND this means a new
        // set of docIds is not used until the current replicator stops being healthy.
        if (recreate || discardActiveRepl) {
            Replication replicator;
            if (streamType == ReplStreamType.ON_DEMAND) {
                replicator = startOnDemandReplication(streamType, docIds);
            } else {
                replicator = startReplication(streamType);
            }

            // Null means the replication data was invalid. If the old replicator was discarded,
            // the stopped replicator stays in the map.
            if (replicator != null) {
                addReplicator(streamType, replicator);
            }
        }
    }

    protected void scheduleNextReplication(ReplStreamType streamType) {
        // Schedule next sync
        int randomValue = new Random().nextInt(mReplSettings.getRepeatInterval());
        randomValue += mReplSettings.getRepeatInterval();
        long timeInMillis = TimeUnit.SECONDS.toMillis(randomValue);

        Message msg = Message.obtain(replicationHandler, Action.REPLICATE.value, streamType);
        if (replicationHandler != null) {
            replicationHandler.sendMessageDelayed(msg, timeInMillis);
        } else {
            PrireRoLog.e(TAG, "Unable to scheduleNextReplication: replication thread handler is NULL");
        }
    }

    protected void unscheduleNextReplication(ReplStreamType streamType) {
        if (replicationHandler != null) {
            // Removes only messages whose what is REPLICATE and whose obj equals this stream type,
            // so other streams keep their timers.
            replicationHandler.removeMessages(Action.REPLICATE.value, streamType);
        } else {
            PrireRoLog.e(TAG, "Unable to unscheduleNextReplication: replication thread handler is NULL");
        }
    }

    public Replication startDocsReplication(Set<String> docsIds, ReplStreamType streamType) throws CouchbaseLiteException {
        // Returns null when there are no ids or no active event. startReplication also returns
        // null when the data is invalid.
        if (docsIds == null || docsIds.isEmpty() || mApp.getActiveEvent() == null) {
            return null;
        }

        // The result is not stored in mReplicators, so it gets no change listener and is never
        // rescheduled. Stopping it is up to the caller.
        ReplicationData replicatorData = ReplicationData.forDocIds(mReplSettings, streamType, docsIds, mApp.getActiveEvent());
        return startReplication(replicatorData);
    }

    protected Replication startOnDemandReplication(ReplStreamType streamType, Set<String> docIds) throws Exception {
        ReplicationData replicatorData = ReplicationData.forStreamTypeAndDocIds(mReplSettings, streamType, docIds, mApp.getActiveEvent());
        return startReplication(replicatorData);
    }

    protected Replication startReplication(ReplStreamType streamType) throws Exception {
        ReplicationData replicatorData = ReplicationData.forStreamType(mReplSettings, streamType, mApp.getActiveEvent());
        return startReplication(replicatorData);
    }

    /**
     * Invalid data gives null instead of a replicator. The callers either skip storing it or pass
     * the null on.
     */
    private Replication startReplication(ReplicationData replicatorData) throws CouchbaseLiteException {
        if (!replicatorData.isValid()) {
            return null;
        }

        // Jackson turns the data object into the parameter map that the Couchbase manager's
        // getReplicator takes.
        @SuppressWarnings("unchecked")
        Map<String, Object> replParams = mMapper.convertValue(replicatorData, Map.class);

        Replication replicator = mApp.getCouchbaseManager().getReplicator(replParams);
        // The headers come from the event that is active now, and they are set before start()
        // runs.
        replicator.setHeaders(getAuthHeaders());

        replicator.start();

        return replicator;
    }

    private Map<String, Object> getAuthHeaders() {
        // Casting through the raw Map retypes the helper's headers map. The entries are not
        // checked.
        return ((Map<String, Object>) (Map) NetworkHelper.getServerAuthHeaders(mApp.getActiveEvent()));
    }

    public boolean isCleanedUp() {
        return cleanedUp;
    }

    // ================================================================================================================

    public enum Action {

        /**
         * The numeric values serve as Message.what codes. from() maps a code back to its Action
         * and returns null for any other code.
         */
        FLUSH(1), RELOAD(2), REPLICATE(3), START(4), STOP(5);

        public int value;

        Action(int val) {
            value = val;
        }

        public static Action from(int val) {
            for (Action a : Action.values()) {
                if (a.value == val) {
                    return a;
                }
            }
            return null;
        }
    }

    /**
     * Runs on mHandlerThread's looper. Because every Action message is handled here, the state
     * changes these messages trigger happen in sequence.
     */
    protected class ReplicationHandler extends Handler {

        public ReplicationHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

            Action action = Action.from(msg.what);
            PrireRoLog.v(TAG, "Doing " + action);
            switch (action) {
                case RELOAD:
                    loadReplSettings();
                    break;
                case START:
                    loadReplSettings();
                    // Queued FLUSH messages are dropped, including any posted just now by
                    // loadReplSettings and any flushes for specific streams, so the single full
                    // flush posted next replaces them all.
                    removeMessages(Action.FLUSH.value);
                    flushReplications();
                    break;
                case FLUSH:
                    // Until settings have been loaded, FLUSH requests are discarded, not deferred.
                    if (mReplSettings == null) {
                        break;
                    }
                    Bundle data = msg.getData();
                    String[] streamIds = data.getStringArray("ids");
                    List<ReplStreamType> streamTypes = new ArrayList<>();
                    if (streamIds == null || streamIds.length == 0) {
                        if (mReplSettings.isRcouchSyncEnabled()) {
                            streamTypes = Arrays.asList(ReplStreamType.SYNCSTREAM, ReplStreamType.UPSTREAM, ReplStreamType.ON_DEMAND);
                        } else {
                            streamTypes = Arrays.asList(ReplStreamType.GLOBAL, ReplStreamType.PERSONAL,
                                    ReplStreamType.UPSTREAM, ReplStreamType.ON_DEMAND);
                        }
                    } else {
                        for (String stream : streamIds) {
                            ReplStreamType type = ReplStreamType.from(stream);
                            if (type != ReplStreamType.UNKNOWN) {
                                streamTypes.add(type);
                            }
                        }
                    }

                    for (ReplStreamType streamType : streamTypes) {
                        // A mismatched stream ends the whole loop, so streams listed after it do
                        // not run either. For example, ids for GLOBAL then UPSTREAM with rcouch
                        // sync on run nothing.
                        if (mReplSettings.isRcouchSyncEnabled() && (streamType.equals(ReplStreamType.GLOBAL) || streamType.equals(ReplStreamType.PERSONAL))) {
                            break;
                        }

                        if (!mReplSettings.isRcouchSyncEnabled() && streamType.equals(ReplStreamType.SYNCSTREAM)) {
                            break;
                        }

                        runReplication(streamType, action);
                    }
                    break;
                case REPLICATE:
                    // The stream type travels in obj on messages posted by scheduleNextReplication
                    // and by the 2-second retry.
                    ReplStreamType streamType = (ReplStreamType) msg.obj;
                    runReplication(streamType, action);
                    break;
                case STOP:
                    removeCallbacksAndMessages(null);
                    // With the handler null, later schedule and unschedule calls log an error
                    // instead of posting messages.
                    replicationHandler = null;
                    for (Replication replicator : mReplicators.values()) {
                        if (replicator != null) {
                            try {
                                replicator.stop();
                            } catch (IllegalStateException stop) {
                                // A replicator that fails to stop is logged and skipped, so the
                                // remaining replicators are still stopped.
                                PrireRoLog.w("Unable to stop replicator. Was event switched or removed?", stop);
                            }
                        }
                    }
                    // After shutdown the change listener stops submitting work, and only logs
                    // events that arrive later.
                    replicationStateChangedNotifierExecutor.shutdown();
                    mReplicators.clear();

                    PrireRoLog.i(TAG, "Replication Service stopped: " + this);

                    cleanedUp = true;

                    // Quitting ends the looper once this message returns, so no message posted
                    // afterwards is handled.
                    mHandlerThread.quit();
                    mHandlerThread = null;

                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The overall status is the member with the highest priority across all replicators: OFFLINE
     * (3), then ACTIVE (2), STOPPED (1), IDLE (0), and UNDEFINED (-1).
     */
    public enum EventSyncStatus {
        REPLICATION_IDLE(Replication.ReplicationStatus.REPLICATION_IDLE, 0),
        REPLICATION_STOPPED(Replication.ReplicationStatus.REPLICATION_STOPPED, 1),
        REPLICATION_ACTIVE(Replication.ReplicationStatus.REPLICATION_ACTIVE, 2),
        REPLICATION_OFFLINE(Replication.ReplicationStatus.REPLICATION_OFFLINE, 3),
        // Fallback for unknown replication statuses, with the lowest priority
        UNDEFINED(null, -1);

        private final Replication.ReplicationStatus replicationStatus;
        private final int statusPriority;

        EventSyncStatus(Replication.ReplicationStatus replicationStatus, int statusPriority) {
            this.replicationStatus = replicationStatus;
            this.statusPriority = statusPriority;
        }

        /**
         * Compares statuses by identity. A status with no matching member, including null, gives
         * UNDEFINED.
         */
        public static EventSyncStatus from(Replication.ReplicationStatus replicationStatus) {
            for (EventSyncStatus eventSyncStatus: values()) {
                if (eventSyncStatus.replicationStatus == replicationStatus) {
                    return eventSyncStatus;
                }
            }
            return UNDEFINED;
        }

        public Replication.ReplicationStatus getReplicationStatus() {
            return replicationStatus;
        }

        public boolean hasHigherPriority(EventSyncStatus otherStatus) {
            // The comparison is strict, so equal priorities never replace each other.
            return statusPriority > otherStatus.statusPriority;
        }
    }

    /**
     * Snapshot of a replicator's last error, its pending document count and the uptime clock at
     * the moment of a change event.
     */
    private static class ErrorReplicationData {
        private static final long PERSISTENT_ERROR_INTERVAL_MILLIS = TimeUnit.MINUTES.toMillis(1);

        public final Throwable error;
        private final int docsToReplicate;
        private final long errorTimeSinceBoot;
        public final boolean anyDocLoaded;

        private ErrorReplicationData(Throwable error, long errorTimeSinceBoot, int docsToReplicate, boolean anyDocLoaded) {
            this.error = error;
            this.errorTimeSinceBoot = errorTimeSinceBoot;
            this.docsToReplicate = docsToReplicate;
            this.anyDocLoaded = anyDocLoaded;
        }

        public static ErrorReplicationData from(Replication replication) {
            Throwable error = replication.getLastError();
            // Pending documents are changes seen minus changes completed.
            int docsToReplicate = replication.getChangesCount() - replication.getCompletedChangesCount();
            boolean anyDocLoaded = replication.getCompletedChangesCount() != 0;
            return new ErrorReplicationData(error, SystemClock.elapsedRealtime(), docsToReplicate, anyDocLoaded);
        }

        public boolean isPersistentError(ErrorReplicationData secondError) {
            // An error is persistent when both snapshots have errors with identical stack traces,
            // this one is more than a minute later, and at least as many documents are pending,
            // with the count above zero. For example, a snapshot recorded at 10 000 ms with 50
            // pending and a new one at 75 000 ms with 50 pending count as persistent. At 60 000 ms
            // they do not, because the new time must exceed 70 000.
            return hasError() && secondError != null && secondError.hasError()
                    && Arrays.equals(getStackTrace(), secondError.getStackTrace())
                    && errorTimeSinceBoot > secondError.errorTimeSinceBoot + PERSISTENT_ERROR_INTERVAL_MILLIS
                    && docsToReplicate >= secondError.docsToReplicate
                    && docsToReplicate != 0;
        }

        public boolean hasLessDocToReplicate(ErrorReplicationData secondError) {
            // && binds tighter than ||, so this is true when there is no recorded snapshot, or
            // when fewer documents are pending and some have already loaded.
            return secondError == null || docsToReplicate < secondError.docsToReplicate && anyDocLoaded;
        }

        public boolean hasError() {
            return error != null;
        }

        @Nullable
        private StackTraceElement[] getStackTrace() {
            return error == null ? null : error.getStackTrace();
        }
    }

    /**
     * Totals and the combined status across all replicators held in the map.
     */
    private static class ReplicationsSummary {
        private final int replicatedDocs;
        private final int totalDocs;
        private final EventSyncStatus eventSyncStatus;
        private final boolean isContinuous;

        private ReplicationsSummary(int replicatedDocs, int totalDocs, EventSyncStatus eventSyncStatus, boolean isContinuous) {
            this.replicatedDocs = replicatedDocs;
            this.totalDocs = totalDocs;
            this.eventSyncStatus = eventSyncStatus;
            this.isContinuous = isContinuous;
        }

        public boolean anyDocLoaded() {
            return replicatedDocs != 0;
        }
    }

    /**
     * An inner class, so it reads the service's replicator map, listener map, executor and
     * connectivity manager directly.
     */
    public class ReplicatorsStatus {

        protected final String TAG = ReplicatorsStatus.class.getSimpleName();

        /**
         * Starts at ACTIVE, so the first summary with any other status notifies the listeners.
         */
        protected EventSyncStatus currentEventSyncStatus = EventSyncStatus.REPLICATION_ACTIVE;
        /**
         * Keeps map of last replication errors for stream types.
         * Each stack trace maps one {@link ErrorReplicationData}
         */
        protected Map<ReplStreamType, Map<List<StackTraceElement>, ErrorReplicationData>> lastReplicationErrors = new HashMap<>();

        /**
         * Called on the replicator's thread. The work is handed to the executor so that events are
         * handled one at a time and in order. Calling submit on an executor that has been shut
         * down would throw RejectedExecutionException.
         */
        private final Replication.ChangeListener changeListener = new Replication.ChangeListener() {
            @Override
            public void changed(Replication.ChangeEvent event) {
                Replication replication = event.getSource();
                final ReplStreamType type = ReplStreamType.from(getReplicationID(replication));

                if (!replicationStateChangedNotifierExecutor.isShutdown()) {
                    replicationStateChangedNotifierExecutor.submit(new Runnable() {
                        @Override
                        public void run() {
                            trackPersistentReplicationError(type, replication);
                            notifyReplicationRelatedListeners(type, replication);
                        }
                    });
                } else {
                    PrireRoLog.w(TAG, "Unable to notify replication state's change after service is down: " + type
                            + ", state: "
                            + replication.getStatus());
                }
            }
        };

        private void trackPersistentReplicationError(ReplStreamType type, Replication replication) {
            // Records are grouped first by stream type and then by stack trace.
            Map<List<StackTraceElement>, ErrorReplicationData> stackTraceErrorMap = lastReplicationErrors.get(type);
            if (stackTraceErrorMap == null) {
                stackTraceErrorMap = new HashMap<>();
                lastReplicationErrors.put(type, stackTraceErrorMap);
            }

            ErrorReplicationData currentError = ErrorReplicationData.from(replication);
            // Keyed by the trace's elements: each getStackTrace() call returns a new array.
            StackTraceElement[] stackTrace = currentError.getStackTrace();
            // When there is no error the key is null, which HashMap accepts.
            List<StackTraceElement> recordedKey = stackTrace == null ? null : Arrays.asList(stackTrace);
            ErrorReplicationData recordedError = stackTraceErrorMap.get(recordedKey);

            // Errors count only while online. An error seen offline is neither reported nor
            // recorded.
            if (currentError.hasError() && NetworkHelper.isOnline()) {
                // A persistent error does not replace its record. Every later event with the same
                // trace, whose count has not dropped, is therefore reported again.
                if (currentError.isPersistentError(recordedError)) {
                    for (ReplicatorsStatusListener replicatorsStatusListener : mListeners.values()) {
                        replicatorsStatusListener.onPersistentReplicationError(currentError.error, type);
                    }
                } else if (currentError.hasLessDocToReplicate(recordedError)) {
                    stackTraceErrorMap.put(recordedKey, currentError);
                }
            } else if (currentError.anyDocLoaded) {
                // Without an error, or while offline, any loaded document clears every record for
                // this stream.
                lastReplicationErrors.remove(type);
            }
        }

        public void setUpChangeListener(ReplStreamType streamType, Replication replication) {
            // Every replicator shares this single listener instance; getReplicationID tells the
            // streams apart.
            replication.addChangeListener(changeListener);
        }

        @WorkerThread
        public void notifyReplicationRelatedListeners(ReplStreamType type, Replication replication) {
            // Listeners receive the single-replicator change first, then any change in overall
            // status, then completion, then progress.
            for (ReplicatorsStatusListener replicatorsStatusListener : mListeners.values()) {
                replicatorsStatusListener.onSingleReplicationStatusChanged(type, replication);
            }

            ReplicationsSummary replicationsSummary = getCurrentReplicationsSummary();
            if (currentEventSyncStatus != replicationsSummary.eventSyncStatus) {
                currentEventSyncStatus = replicationsSummary.eventSyncStatus;
                for (ReplicatorsStatusListener replicatorsStatusListener : mListeners.values()) {
                    replicatorsStatusListener.onEventSyncStatusChanged(currentEventSyncStatus);
                }
            }

            // OK means some documents have loaded and the combined status is IDLE, STOPPED or
            // UNDEFINED. The offline case also counts as done when at least one continuous
            // replicator exists.
            boolean allReplicationsOk = replicationsSummary.anyDocLoaded()
                    && !currentEventSyncStatus.hasHigherPriority(EventSyncStatus.REPLICATION_STOPPED);
            boolean allContinuousReplicationsOffline = replicationsSummary.isContinuous
                    && replicationsSummary.anyDocLoaded()
                    && currentEventSyncStatus == EventSyncStatus.REPLICATION_OFFLINE;

            if (allReplicationsOk || allContinuousReplicationsOffline) {
                PrireRoEvent event = mApp.getActiveEvent();
                // On the first completion, the mandatory documents are checked, the event is
                // marked complete, and the profile document is saved before listeners hear of it.
                // Later completions notify listeners straight away.
                if (!event.isInitialReplicationCompleted()) {
                    // second check as at this point replication might be considered complete when is not
                    try {
                        validateMandatoryDocsExistence();

                        event.setInitialReplicationCompleted(true);

                        MeDoc.get().flatMapCompletable(MeDoc::save).subscribe(() -> {
                            for (ReplicatorsStatusListener replicatorsStatusListener : mListeners.values()) {
                                replicatorsStatusListener.onAllReplicationsFinished();
                                ReplicatorsStatus.this.lastReplicationErrors.clear();
                            }
                        }, err -> PrireRoLog.w(TAG, "Failed to save profile document", err));

                    } catch (IOException e) {
                        // The event stays not completed, so the check runs again on a later change
                        // event.
                        PrireRoLog.w(TAG, "Some mandatory docs are missing, replication falsely " +
                                "marked as completed. Ignoring... ", e);
                    }
                } else {
                    for (ReplicatorsStatusListener replicatorsStatusListener : mListeners.values()) {
                        replicatorsStatusListener.onAllReplicationsFinished();
                    }
                }
            }

            // Progress is reported only after at least one document has been replicated.
            if (replicationsSummary.anyDocLoaded()) {
                for (ReplicatorsStatusListener replicatorsStatusListener : mListeners.values()) {
                    replicatorsStatusListener.onProgressChanged(replicationsSummary.replicatedDocs,
                            replicationsSummary.totalDocs);
                }
            }
        }

        @WorkerThread
        public void validateMandatoryDocsExistence() throws IOException {
            PrireRoEvent ev = mApp.getActiveEvent();
            // Checks the device database, the same one loadReplSettings sets when the event has no
            // database.
            PrireRoDatabase db = ev.getDeviceDatabase();

            // Loads the docs the app needs to show the event menu; a missing doc throws.
            db.get(ConfigDocument.class, "config");
            db.get(NavDoc.class, "nav_spotman");
            db.get(Map.class, "i18n");
            // ONLY if homeBlocksConfig is set we expect nav_home doc
            if (ev.getEventManifest().getHomeBlocksConfig() != null) {
                db.get(NavDoc.class, "nav_home");
            } else {
                db.get(NavDoc.class, "nav_home1");
            }
        }

        /**
         * Writes to the static map, so a listener added through any instance is visible to all of
         * them.
         */
        public synchronized void addListener(String key, ReplicatorsStatusListener listener) {
            mListeners.put(key, listener);
        }

        public EventSyncStatus getCurrentEventSyncStatus() {
            return currentEventSyncStatus;
        }

        public Map<ReplStreamType, Replication> getReplicators() {
            return mReplicators;
        }

        public void removeListener(String key) {
            mListeners.remove(key);
        }

        public ReplicationsSummary getCurrentReplicationsSummary() {
            EventSyncStatus eventSyncStatus = EventSyncStatus.REPLICATION_IDLE;
            // The status starts at IDLE, so an empty map or one holding only nulls yields IDLE
            // unless the network check below changes it.
            boolean containsContinuous = false;
            int replicatedDocs = 0;
            int totalDocs = 0;

            // Check the overall status of replication
            synchronized (mReplicators) {
                for (Replication replication : mReplicators.values()) {
                    if (replication == null) {
                        continue;
                    }

                    replicatedDocs += replication.getCompletedChangesCount();
                    totalDocs += replication.getChangesCount();
                    containsContinuous = containsContinuous || replication.isContinuous();

                    // For example, GLOBAL ACTIVE with 40 of 100 done and UPSTREAM IDLE with 0 of 0
                    // give ACTIVE with 40 of 100.
                    EventSyncStatus currentStatus = EventSyncStatus.from(replication.getStatus());
                    if (currentStatus.hasHigherPriority(eventSyncStatus)) {
                        eventSyncStatus = currentStatus;
                    }
                    // OFFLINE has the highest priority, so once it is set no later replicator in
                    // the loop can replace it.
                    if (replication.getLastError() != null && !NetworkHelper.isOnline()) {
                        // errors while there is no internet are reported as offline, not as failures
                        eventSyncStatus = EventSyncStatus.REPLICATION_OFFLINE;
                    }
                }
            }
            if (connectivityManager != null) {
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                boolean isNetworkActive = networkInfo != null && networkInfo.isConnectedOrConnecting();
                // No connected or connecting network forces OFFLINE, whatever the replicators
                // report.
                if (!isNetworkActive) {
                    eventSyncStatus = EventSyncStatus.REPLICATION_OFFLINE;
                }
            }

            return new ReplicationsSummary(replicatedDocs, totalDocs, eventSyncStatus, containsContinuous);
        }
    }

    /**
     * The stream id of a replicator held in mReplicators (the served Couchbase Lite build keeps no
     * replication id of its own), or null for any other replicator.
     */
    private String getReplicationID(Replication replication) {
        // Finds the entry by identity under the map's lock, since the replicator itself provides
        // no id here.
        synchronized (mReplicators) {
            for (Map.Entry<ReplStreamType, Replication> entry : mReplicators.entrySet()) {
                if (entry.getValue() == replication) {
                    return entry.getKey().id;
                }
            }
        }
        return null;
    }

    private void addReplicator(ReplStreamType streamType, Replication replication) {
        // Once registered, the replicator's change events reach ReplicatorsStatus, and its type is
        // resolved through this map entry.
        mReplicators.put(streamType, replication);
        mReplicatorsStatus.setUpChangeListener(streamType, replication);
    }

    private void stopAndRemoveReplicator(ReplStreamType streamType, Replication replication) {
        if (replication != null) {
            replication.stop();
        }
        // The key is set to null instead of being removed, so the next flush sees no replicator
        // for this stream and creates a new one.
        mReplicators.put(streamType, null);
    }

}
