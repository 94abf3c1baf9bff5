package com.prirero.android.listeners;

import com.couchbase.lite.replicator.Replication;
import com.prirero.android.models.ReplStreamType;
import com.prirero.android.services.ReplicationService;

/**
 * Listener of the replicators' state. Every method does nothing by default, so a listener
 * overrides only what it needs. Methods are called on the replication worker thread.
 */
public abstract class ReplicatorsStatusListener {

    public void onPersistentReplicationError(Throwable error, ReplStreamType replStreamType) {
    }

    public void onSingleReplicationStatusChanged(ReplStreamType replStreamType, Replication replication) {
    }

    public void onEventSyncStatusChanged(ReplicationService.EventSyncStatus eventSyncStatus) {
    }

    public void onAllReplicationsFinished() {
    }

    public void onProgressChanged(int current, int total) {
    }
}
