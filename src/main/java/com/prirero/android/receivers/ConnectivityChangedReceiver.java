/*
 * Reacts to connectivity broadcasts while an event is active by re-checking the network on a
 * background SimpleTask. It compares the new state with the remembered one, reports IP changes and
 * connect or disconnect transitions to an optional listener, and updates NetworkHelper. After the
 * task, an IP change recreates the application's HTTP client and reruns the directory service
 * request. Either an IP change or a reconnect also triggers onConnectedOrIpChanged.
 */
package com.prirero.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.prirero.android.PrireRoApplication;
import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.helpers.NetworkHelper;
import com.prirero.android.tasks.DirectoryServiceTask;
import com.prirero.android.utils.PrireRoLog;

public final class ConnectivityChangedReceiver
        extends BroadcastReceiver {

    static final String TAG = "ConnectivityChangedReceiver";

    /**
     * Static, so every receiver instance compares against the same last IP; an IP is reported only
     * when it differs from the stored one.
     */
    public static String lastReportedIpAddress = "";

    protected static final PrireRoApplication mApp = PrireRoApplication.getInstance();

    public boolean isConnected;

    private ConnectivityChangeListener listener;

    public ConnectivityChangedReceiver(ConnectivityChangeListener listener) {
        // Seeds the remembered state, so the first broadcast reports a transition only if the
        // state really changed since construction.
        isConnected = NetworkHelper.isOnline();
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction() == null ||
                !intent.getAction().equalsIgnoreCase(ConnectivityManager.CONNECTIVITY_ACTION)) {
            return;
        }

        // don't update any info if there is no active event
        if (mApp.getActiveEvent() == null) {
            return;
        }

        updateConnectivity();
    }

    private void updateConnectivity() {
        new SimpleTask() {
            // Per-task flags that carry what doInBackground found over to onSuccess.
            private boolean ipChanged = false;

            private boolean onConnectedCalled = false;

            @Override
            protected void doInBackground() {

                boolean wasConnected = isConnected;
                isConnected = isConnected();
                // refresh ip address only if we're connected to the internet
                if (isConnected) {
                    String currentIpAddress = NetworkHelper.getIpAddress();
                    if (!lastReportedIpAddress.equals(currentIpAddress)) {
                        lastReportedIpAddress = currentIpAddress;
                        ipChanged = true;
                        onIpChanged(currentIpAddress);
                    }
                }

                if (wasConnected != isConnected) {
                    if (isConnected) {
                        onConnectedCalled = true;
                        onConnected();
                    } else {
                        onDisconnected();
                    }

                    NetworkHelper.setConnectedToNetwork(isConnected);
                }

                PrireRoLog.v(ConnectivityChangedReceiver.TAG,
                        (isConnected ? "Obtained" : "Lost") + " connection to " + lastReportedIpAddress);

            }

            @Override
            protected void onSuccess() {
                if (ipChanged) {
                    // http client has to be recreated when ip changes since the current one may hold
                    // a "stale" connection
                    mApp.newHttpClient();

                    // resend directory service request
                    DirectoryServiceTask task = new DirectoryServiceTask();
                    task.execute();
                }

                // Fires once even when both a reconnect and an IP change happened; a disconnect
                // sets neither flag.
                if (ipChanged || onConnectedCalled) {
                    onConnectedOrIpChanged();
                }
            }
        }.execute();
    }

    private boolean isConnected() {
        ConnectivityManager connManager = (ConnectivityManager) PrireRoApplication.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        // Counts a network that is still connecting as connected; no active network yields false.
        return (networkInfo != null) && networkInfo.isConnectedOrConnecting();
    }

    private void onIpChanged(String ip) {
        if (listener != null)
            listener.onIpChanged(ip);
    }

    private void onConnected() {
        if (listener != null)
            listener.onConnected();
    }

    private void onDisconnected() {
        if (listener != null)
            listener.onDisconnected();
    }

    private void onConnectedOrIpChanged() {
        if (listener != null)
            listener.onConnectedOrIpChanged();
    }

    /**
     * Concrete class with empty methods, so a subclass overrides only the events it needs; the
     * receiver also accepts a null listener.
     */
    public static class ConnectivityChangeListener {
        public void onIpChanged( String ip) {}
        public void onConnected(){}
        public void onDisconnected() {}
        public void onConnectedOrIpChanged(){}
    }
}
