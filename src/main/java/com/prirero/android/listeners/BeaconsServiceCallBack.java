package com.prirero.android.listeners;

/**
 * Called once the beacons service is bound and ready.
 */
public interface BeaconsServiceCallBack {
    void onServiceConnected();
}
