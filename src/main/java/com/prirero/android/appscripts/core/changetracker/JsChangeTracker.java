/*
 * Keeps JavaScript change listeners per document id. Each document gets one JsReloadReceiver,
 * registered with the LocalBroadcastManager under an AppReloadFilter for that id. Adding a
 * listener creates and registers the receiver on first use, wraps the function through JsEngine
 * into a pending listener and records the listener's id. Removing a listener finds its document by
 * id and unregisters the receiver when its last listener goes. Both maps must stay in step; the
 * synchronized mutators change them under the instance lock.
 */
package com.prirero.android.appscripts.core.changetracker;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.common.base.Verify;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.appreload.AppReloadFilter;
import com.prirero.android.appscripts.core.JsEngine;
import com.prirero.android.appscripts.core.jscallback.AsFunctionListener;
import com.prirero.android.appscripts.core.jscallback.pending.AsPendingListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class JsChangeTracker {

    private static JsChangeTracker instance;

    /**
     * Key: docId, Value: Receiver for the documents that are affected
     */
    final Map<String, JsReloadReceiver> registeredReceivers = new HashMap<>();

    /**
     * Key: listenerId, Value: docId to which the listener is attached
     */
    final Map<String, String> listenerIdsToDocIds = new HashMap<>();

    private LocalBroadcastManager broadcastManager;

    private JsChangeTracker() {
    }

    /**
     * Creates the instance on the first call and returns that same object on later calls.
     */
    public static JsChangeTracker getInstance() {
        if (instance == null) {
            instance = new JsChangeTracker();
        }
        return instance;
    }

    @NonNull
    private JsEngine getJsEngine() {
        return JsEngine.getInstance();
    }

    public synchronized String addJsListener(String docId, AsFunctionListener asFunctionListener) {

        Verify.verifyNotNull(docId, "Not null docId is required");
        Verify.verifyNotNull(asFunctionListener, "Listener function is required");

        // The receiver for docId is obtained, and registered if new, before the listener is
        // wrapped and attached to it.
        JsReloadReceiver broadcastReceiver = getReloadReceiverForAdding(docId);

        AsPendingListener pendingListener = getJsEngine().toChangesListener(asFunctionListener, docId);
        broadcastReceiver.addJsListener(pendingListener);

        // The returned id is what callers later pass to removeJsListener.
        String listenerId = pendingListener.getId();
        listenerIdsToDocIds.put(listenerId, docId);

        return listenerId;
    }

    public synchronized void removeJsListener(String listenerId) {

        Verify.verifyNotNull(listenerId, "Non null listenerId is required");

        // The mapping is removed first. An unknown id removes nothing, and the check below then
        // throws VerifyException.
        String docId = listenerIdsToDocIds.remove(listenerId);

        Verify.verifyNotNull(docId, "Listener " + listenerId + " is not registered");

        JsReloadReceiver broadcastReceiver = getReloadReceiverForRemoving(docId);
        broadcastReceiver.removeJsListener(listenerId);
    }

    private JsReloadReceiver getReloadReceiverForAdding(String docId) {

        JsReloadReceiver receiverForDocument = registeredReceivers.get(docId);

        if (receiverForDocument == null) {
            receiverForDocument = new JsReloadReceiver();
            registeredReceivers.put(docId, receiverForDocument);
            getBroadcastManager().registerReceiver(receiverForDocument, new AppReloadFilter(docId));
        }

        return receiverForDocument;
    }

    private JsReloadReceiver getReloadReceiverForRemoving(String docId) {

        JsReloadReceiver receiverForDocument = registeredReceivers.get(docId);

        // The check runs before the listener is removed. If the listener being removed is the only
        // one, the receiver leaves the map and the broadcast manager, and it is still returned so
        // the caller can detach the listener.
        if (receiverForDocument.hasSingleListener()) {
            registeredReceivers.remove(docId);
            getBroadcastManager().unregisterReceiver(receiverForDocument);
        }

        return receiverForDocument;
    }

    public synchronized void removeAllDocJsListeners(String docId) {

        Verify.verifyNotNull(docId, "Not null docId is required");

        // reload receiver is unregistered, so all the listeners are removed
        JsReloadReceiver broadcastReceiver = registeredReceivers.remove(docId);
        getBroadcastManager().unregisterReceiver(broadcastReceiver);

        // remove this docId listeners from the global tracking HashMap
        Iterator<Map.Entry<String, String>> entries = listenerIdsToDocIds.entrySet().iterator();
        // All listener ids are scanned, and matches are removed through the iterator so the map is
        // not changed while it is being iterated.
        while (entries.hasNext()) {
            Map.Entry<String, String> next = entries.next();

            if (docId.equals(next.getValue())) {
                entries.remove();
            }
        }
    }

    /**
     * Unregisters every receiver and empties both maps, so any later addJsListener starts with a
     * fresh receiver.
     */
    public synchronized void removeAllListenersOnUnload() {
        for (JsReloadReceiver registeredReceiver : registeredReceivers.values()) {
            getBroadcastManager().unregisterReceiver(registeredReceiver);
        }
        registeredReceivers.clear();
        listenerIdsToDocIds.clear();
    }

    public LocalBroadcastManager getBroadcastManager() {
        // Bound lazily to the application instance and reused afterwards.
        if (broadcastManager == null) {
            broadcastManager = LocalBroadcastManager.getInstance(PrireRoApplication.getInstance());
        }
        return broadcastManager;
    }
}
