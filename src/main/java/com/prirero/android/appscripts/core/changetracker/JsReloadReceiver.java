/*
 * Broadcast receiver for one document that passes each change to its JavaScript pending listeners.
 * JsChangeTracker adds and removes listeners by id. onDocumentChanged triggers each listener in
 * insertion order under the same lock that guards add and remove, while onNotify does nothing.
 */
package com.prirero.android.appscripts.core.changetracker;

import com.google.common.base.MoreObjects;
import com.prirero.android.appreload.receivers.AppReloadReceiver;
import com.prirero.android.appscripts.core.jscallback.pending.AsPendingListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class JsReloadReceiver extends AppReloadReceiver {

    final List<AsPendingListener> registeredJsListeners = new LinkedList<>();

    public synchronized void addJsListener(AsPendingListener jsChangesListener) {
        registeredJsListeners.add(jsChangesListener);
    }

    public synchronized void removeJsListener(String listenerId) {
        for (Iterator<AsPendingListener> it = registeredJsListeners.iterator(); it.hasNext(); ) {
            AsPendingListener next = it.next();
            // Every listener with a matching id is removed, not only the first.
            if (next.getId().equals(listenerId)) {
                it.remove();
            }
        }
    }

    @Override
    protected void onNotify() {
        // not applicable for AS, called when a list of docs has changed
    }

    /**
     * JsChangeTracker calls this before removing a listener to decide whether the receiver should
     * be unregistered.
     */
    public boolean hasSingleListener() {
        return registeredJsListeners.size() == 1;
    }

    @Override
    protected synchronized void onDocumentChanged(HashMap<String, Object> changedDocument) {
        // The listener list cannot change during a notification, because add and remove need this
        // object's lock.
        for (AsPendingListener jsChangesListener : registeredJsListeners) {
            jsChangesListener.trigger(changedDocument);
        }
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("registeredJsListeners", registeredJsListeners)
            .toString();
    }
}
