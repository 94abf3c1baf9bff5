/*
 * Keeps one process-wide coordinator for the active event's background work: it starts, binds and
 * stops the replication service and the beacons dispatcher service, and runs a repeating
 * directory-service query on a handler. Callers that need a bound service register a callback that
 * runs at once if the binding is already set, or is queued until the matching ServiceConnection
 * delivers the binder, fires the queue once and clears it. wakeup and sleep flip the isSleeping
 * flag, which gates flushing and stops the requery loop. A config document can also register a
 * local broadcast receiver that reloads local notifications when its triggers fire.
 */
package com.prirero.android.services;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.replicator.Replication;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.appreload.AppReloadFilter;
import com.prirero.android.appreload.BaseAppReloadReceiver;
import com.prirero.android.appreload.receivers.delayed.SimpleDelayedAppReloadReceiver;
import com.prirero.android.helpers.NetworkHelper;
import com.prirero.android.listeners.BeaconsServiceCallBack;
import com.prirero.android.listeners.NotificationServiceCallBack;
import com.prirero.android.listeners.ReplicationServicesCallBack;
import com.prirero.android.models.ConfigDocument;
import com.prirero.android.models.ReplSettings;
import com.prirero.android.models.ReplStreamType;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.notification.NotificationDispatcher;
import com.prirero.android.tasks.DirectoryServiceTask;
import com.prirero.android.utils.ReloadTriggers;
import com.prirero.android.utils.PrireRoLog;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class ServiceManager {

    /**
     * Created lazily by getInstance and never reset here, so the first caller's thread decides
     * whether the inquirer handler exists.
     */
    private static ServiceManager serviceManager;

    /**
     * Fallback delay of 5 minutes, that is 300000 ms, used when the active event has no config
     * document.
     */
    public static final long REQUERY_DS_INTERVAL_MILLIS = TimeUnit.MINUTES.toMillis(5);
    public static final int ACTION_REQUERY_DS = 1;
    public static final int ACTION_RETRY_REPLICATION = 2;

    private static final String TAG = ServiceManager.class.getSimpleName();

    /**
     * Read once when the singleton is built.
     */
    private final PrireRoApplication prireRoApplication = PrireRoApplication.getInstance();
    private ReplicationService replicationService;
    private BeaconsDispatcherService beaconsDispatcher;
    /**
     * Starts true, so flushes are refused until wakeup has run with an active event.
     */
    private boolean isSleeping = true;

    protected BaseAppReloadReceiver configDocUpdateReceiver;
    /**
     * Only read and written through its accessors in this class.
     */
    protected boolean isNewEventReplicating = false;
    protected ServiceConnection replicationServiceConnection = new ReplicationServiceConnection();

    /**
     * Callbacks waiting for the replication binding; because this is a set, registering the same
     * callback twice before connection fires it only once.
     */
    protected Set<ReplicationServicesCallBack> replicationServiceCallBacks = new HashSet<>();
    protected Set<NotificationServiceCallBack> notificationServiceCallBacks = new HashSet<>();
    protected Set<BeaconsServiceCallBack> beaconServiceCallBacks = new HashSet<>();

    private ServiceConnection beaconsDispatcherServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            beaconsDispatcher = ((BeaconsDispatcherService.LocalBinder) service)
                .getService();
            for (final BeaconsServiceCallBack callBack : beaconServiceCallBacks) {
                callBack.onServiceConnected();
            }
            // Clearing after firing makes each queued callback run once; callbacks registered
            // after this point run immediately in addServiceConnectedCallBack.
            beaconServiceCallBacks.clear();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Once this is null, isBeaconsDispatcherStopped returns true and new callbacks are
            // queued again.
            beaconsDispatcher = null;
        }
    };

    /**
     * Stays null if the singleton was first built on a thread without a looper; starting and
     * stopping the inquirer then do nothing.
     */
    protected DirectoryServiceInquirer directoryServiceInquirer;

    public static synchronized ServiceManager getInstance() {
        if (serviceManager == null) {
            serviceManager = new ServiceManager();
        }
        return serviceManager;
    }

    /**
     * A Handler built with no arguments attaches to the current thread's looper, which is why the
     * looper is checked first.
     */
    private ServiceManager() {
        // The handler can only be created on a thread with a looper.
        if (Looper.myLooper() != null) {
            directoryServiceInquirer = new DirectoryServiceInquirer();
        }
    }

    public void addServiceConnectedCallBack(ReplicationServicesCallBack callBack) {
        // Checks only that the binding is set, not isReplServiceConnected, so a cleaned-up but
        // still bound service still triggers the callback at once.
        if (replicationService != null) {
            callBack.onServiceConnected();
        } else {
            replicationServiceCallBacks.add(callBack);
        }
    }

    public void addServiceConnectedCallBack(BeaconsServiceCallBack callBack) {
        if (beaconsDispatcher != null) {
            callBack.onServiceConnected();
        } else {
            beaconServiceCallBacks.add(callBack);
        }
    }

    public void flushReplications() {
        // Passes null through to ReplicationService.flushReplications, which decides what a null
        // list means.
        flushReplications(null);
    }

    public void flushReplications(List<String> tableNames) {
        // Refused both while asleep and while the service is unbound or cleaned up; the request is
        // logged and dropped, not queued.
        if (isSleeping || !isReplServiceConnected()) {
            PrireRoLog.e(TAG, "App's services are sleeping: unable to flush: " + tableNames);
            return;
        }
        replicationService.flushReplications(tableNames);
    }

    public void flushReplication(ReplStreamType streamType) {
        if (isSleeping || !isReplServiceConnected()) {
            PrireRoLog.e(TAG, "App's services are sleeping: unable to flush " + streamType);
            return;
        }
        // Wraps the stream's id in a one-element list so a single stream goes through the same
        // service entry point as a list of tables.
        List<String> singleElementList = new ArrayList<String>();
        singleElementList.add(streamType.id);

        replicationService.flushReplications(singleElementList);
    }

    public ReplSettings getReplicationSettings() {
        // Unlike getReplicators, there is no null check here, so calling this before the binding
        // arrives throws.
        return replicationService.getReplicationSettings();
    }

    public Replication startDocsReplication(Set<String> updatedDocIds, ReplStreamType replStreamType) throws CouchbaseLiteException {
        // Online-only events don't replicate: hand back an unstarted placeholder puller.
        PrireRoEvent activeEvent = prireRoApplication.getActiveEvent();

        // Throws if there is no active event.
        if (activeEvent.isOnlineOnly()) {
            try {
                URL url = new URL("http://foo.bar");
                //noinspection ConstantConditions
                // The served Couchbase Lite build has no public Puller: an unstarted pull
                // replication on the device's own database stands in for it.
                return new Replication(prireRoApplication.getCouchbaseManager().getDatabase("dbdev-prirero"), url,
                        Replication.Direction.PULL, new NetworkHelper.PrireRoHttpClientFactory());
            } catch (MalformedURLException e) {
                // Wraps the URL error with code -1 so callers handle a single exception type.
                throw new CouchbaseLiteException(e, -1);
            }
        } else {
            // Requires the replication service to be bound.
            return replicationService.startDocsReplication(updatedDocIds, replStreamType);
        }
    }

    public Map<ReplStreamType, Replication> getReplicators() {
        if(replicationService==null) {
            // An empty map when unbound lets callers iterate without a null check.
            return Collections.emptyMap();
        }
        return replicationService.getReplicators();
    }

    public ReplicationService.ReplicatorsStatus getReplicatorsStatus() {
        if(replicationService==null) {
            // Callers must handle null while the service is unbound.
            return null;
        }
        return replicationService.getReplicatorsStatus();
    }

    public boolean isSleeping() {
        return isSleeping;
    }

    public void loadConfigDocument(ConfigDocument configDocument) {
        // Any exception, including one from a missing active event, is logged below and swallowed.
        // The reload reads the active event's config document, while the parameter only decides
        // whether notifications are enabled and which triggers to listen for.
        try {
            // Load notifications ...
            if (configDocument.isLocalNotificationsEnabled()) {
                NotificationDispatcher
                    .getInstance()
                    .reloadLocalNotifications(
                        prireRoApplication,
                        prireRoApplication.getActiveEvent().getConfigDoc());

                ReloadTriggers localNotificationsReloadTriggers = configDocument
                    .getLocalNotificationsReloadTriggers();

                // Without triggers, notifications are loaded once and no receiver is registered.
                if (localNotificationsReloadTriggers == null) {
                    return;
                }

                // Kept in a field so unregisterConfigDocUpdateReceiver can remove the same
                // instance later.
                configDocUpdateReceiver =
                    new SimpleDelayedAppReloadReceiver() {
                        @Override
                        protected void onReloadTriggered() {
                            // The event is checked again at trigger time because it may have been
                            // cleared since registration.
                            if (prireRoApplication.getActiveEvent() != null) {
                                NotificationDispatcher.getInstance()
                                    .reloadLocalNotifications(prireRoApplication,
                                        prireRoApplication.getActiveEvent().getConfigDoc());
                            }
                        }
                    };

                LocalBroadcastManager.getInstance(prireRoApplication).registerReceiver(
                    configDocUpdateReceiver,
                    new AppReloadFilter(localNotificationsReloadTriggers));
            }
        } catch (Exception e) {
            PrireRoLog.e(TAG, "Unable to load configuration document", e);
        }
    }

    public void unregisterConfigDocUpdateReceiver() {
        LocalBroadcastManager.getInstance(prireRoApplication).unregisterReceiver(
            configDocUpdateReceiver);
    }

    public void reloadReplicationSettings() {
        replicationService.reloadReplicationSettings();
    }

    public void sleep() {
        // Repeated calls are no-ops, so services are stopped only on the transition from awake to
        // asleep.
        if (isSleeping) {
            return;
        }

        PrireRoLog.v(TAG, "Switching to sleep mode");

        // The flag is set before the event check, so even with no active event flushes are refused
        // and any pending requery ends without rescheduling.
        isSleeping = true;
        if (prireRoApplication.getActiveEvent() == null) {
            return;
        }

        stopReplicationService();
        stopDirectoryServiceInquirer();
    }

    private void stopDirectoryServiceInquirer() {
        Timber.w("stopDirectoryServiceInquirer ACTION_REQUERY_DS: event exist " + (prireRoApplication.getActiveEvent() != null));
        if (directoryServiceInquirer != null) {
            // Passing null removes every pending message and posted runnable on this handler.
            directoryServiceInquirer.removeCallbacksAndMessages(null);
        }
    }

    public void wakeup() {
        // Without an active event, nothing starts and isSleeping keeps its old value.
        if (prireRoApplication.getActiveEvent() == null) {
            return;
        }

        PrireRoLog.v(TAG, "Switching to wake-up mode");

        startReplicationService();
        startDirectoryServiceInquirer();

        // Cleared only after both starts have been requested; calling wakeup while already awake
        // restarts the requery timer, but the replication service is not rebound if it is
        // connected.
        isSleeping = false;
    }

    public void startDirectoryServiceInquirer() {
        Timber.w("startDirectoryServiceInquirer ACTION_REQUERY_DS: event exist " + (prireRoApplication.getActiveEvent() != null));
        if (directoryServiceInquirer != null) {
            // Drop any pending requery before scheduling the next one.
            stopDirectoryServiceInquirer();
            // Together with the stop above, at most one requery is pending at a time.
            directoryServiceInquirer.sendEmptyMessageDelayedForDsRequeryInterval();
        }
    }

    public boolean isNewEventReplicating() {
        return isNewEventReplicating;
    }

    public void setNewEventReplicating(boolean isNewEventReplicating) {
        this.isNewEventReplicating = isNewEventReplicating;
    }

    /**
     * Called only from onServiceConnected, so replicationService is set; it is skipped when the
     * event was cleared while the bind was in progress.
     */
    private void startReplication() {
        if (prireRoApplication.getActiveEvent() == null) {
            return;
        }

        replicationService.startReplication();
    }

    public void stopBeaconsDispatcherService() {
        // A failed unbind is only logged; the dispatcher is still told to release its resources,
        // which requires the binding to have arrived.
        try {
            prireRoApplication.unbindService(beaconsDispatcherServiceConnection);
        } catch (final Exception e) {
            PrireRoLog.e(TAG, "Unable to unbind BeaconsDispatcherService", e);
        }
        beaconsDispatcher.releaseResourcesAndStopSelf();
        beaconsDispatcher = null;
    }

    private void startReplicationService() {
        // Online-only events never start replication; onOnlineOnlyChanged reverses this when the
        // mode changes.
        if (prireRoApplication.getActiveEvent().isOnlineOnly()) {
            return;
        }

        // Avoids a second bind while a live, not cleaned-up service is bound.
        if (isReplServiceConnected()) {
            return;
        }

        Intent intent = new Intent(prireRoApplication, ReplicationService.class);
        // Starting before binding keeps the service running after unbind until stopService is
        // called.
        prireRoApplication.startService(intent);
        prireRoApplication.bindService(intent, replicationServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private void stopReplicationService() {
        if (!isReplServiceConnected()) {
            return;
        }

        try {
            // Unbinding first, then stopping, lets the service be destroyed, since a started
            // service that is still bound keeps running.
            prireRoApplication.unbindService(replicationServiceConnection);
        } catch (Exception e) {
            PrireRoLog.e(TAG, "Unable to stop/unbind from ReplicationService");
        }

        prireRoApplication.stopService(new Intent(prireRoApplication, ReplicationService.class));
    }

    public void startChangesFeed() {
        ChangesFeed.getInstance().startChangesFeed();
    }

    public void stopChangesFeed() {
        ChangesFeed.getInstance().stopChangesFeed();
    }

    public void startBeaconsDispatcherService() {
        Intent intent = new Intent(prireRoApplication, BeaconsDispatcherService.class);
        prireRoApplication.startService(intent);
        prireRoApplication.bindService(
            intent, beaconsDispatcherServiceConnection, Context.BIND_AUTO_CREATE);
    }

    public boolean isBeaconsDispatcherStarted() {
        // Also true while callbacks are queued waiting for the binding, so a start in progress
        // counts as started.
        return beaconsDispatcher != null || !beaconServiceCallBacks.isEmpty();
    }

    public boolean isBeaconsDispatcherStopped() {
        return beaconsDispatcher == null;
    }

    public BeaconsDispatcherService getBeaconsDispatcherService() {
        return beaconsDispatcher;
    }

    public void onOnlineOnlyChanged() {
        if (prireRoApplication.getActiveEvent().isOnlineOnly()) {
            stopReplicationService();
        } else {
            startReplicationService();
        }
    }

    public boolean isReplServiceConnected() {
        // A cleaned-up service counts as disconnected even while the binding is still set, which
        // lets startReplicationService bind it again.
        return replicationService != null && !replicationService.isCleanedUp();
    }

    /**
     * Drives the requery loop: each ACTION_REQUERY_DS message runs one directory-service task and
     * schedules the next message.
     */
    private final class DirectoryServiceInquirer extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (prireRoApplication == null) {
                return;
            }

            // A message that arrives while asleep ends the loop; wakeup starts it again through
            // startDirectoryServiceInquirer.
            if (isSleeping) {
                return;
            }

            if (msg.what == ACTION_REQUERY_DS) {
                new DirectoryServiceTask().execute();

                // Rescheduling here is what makes the query repeat for as long as the app stays
                // awake.
                sendEmptyMessageDelayedForDsRequeryInterval();
            }
        }

        void sendEmptyMessageDelayedForDsRequeryInterval() {
            final long delayMillis;
            // For example, a config document with a requery interval of 120 seconds gives 120000
            // ms; without a config document the delay is 300000 ms.
            if (isConfigDocAvailable(prireRoApplication.getActiveEvent())) {
                long delaySeconds =
                    prireRoApplication.getActiveEvent().getConfigDoc().getRequeryDsInterval();
                delayMillis = TimeUnit.SECONDS.toMillis(delaySeconds);
            } else {
                delayMillis = REQUERY_DS_INTERVAL_MILLIS;
            }
            sendEmptyMessageDelayed(ACTION_REQUERY_DS, delayMillis);
        }

        private boolean isConfigDocAvailable(final PrireRoEvent prireRoEvent) {
            return prireRoEvent != null && prireRoEvent.getConfigDoc() != null;
        }
    }
    
    /**
     * Receives the replication binder, starts replication, then releases the callbacks queued by
     * addServiceConnectedCallBack.
     */
    protected class ReplicationServiceConnection implements ServiceConnection {


        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            replicationService = ((ReplicationService.LocalBinder) service).getService();

            // Runs before the callbacks, so they are notified after replication has been asked to
            // start.
            startReplication();

            for (ReplicationServicesCallBack servicesCallBack : replicationServiceCallBacks) {
                servicesCallBack.onServiceConnected();
            }

            replicationServiceCallBacks.clear();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the field makes isReplServiceConnected false, so the next wakeup or
            // onOnlineOnlyChanged binds again.
            replicationService = null;
        }
    }
}
