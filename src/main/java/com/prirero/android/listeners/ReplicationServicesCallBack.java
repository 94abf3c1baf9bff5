package com.prirero.android.listeners;

/**
 * Called once the replication service is bound and ready.
 */
public interface ReplicationServicesCallBack {
    void onServiceConnected();
}
