package com.prirero.android.appreload.receivers.delayed;

import android.content.Intent;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Reload receiver that delivers at most once per {@link DelayedUpdateHandler#UI_UPDATING_DELAY}.
 * What arrives in between is collected: the changed documents in arrival order, the in-app
 * notifications by name, and whether anything else (a timer, a change without its document)
 * happened. By default documents and notifications fall back to onNotify.
 */
public abstract class DelayedAppReloadReceiver extends DelayedBaseAppReloadReceiver {

    private final List<HashMap<String, Object>> pendingDocuments = new ArrayList<>();
    private final Multimap<String, HashMap<String, Object>> pendingNotifications = ArrayListMultimap.create();
    private boolean pendingNotify;

    @Override
    public void handleReloadIntent(Intent intent) {
        collect(intent);
        if (shouldDelayUpdate()) {
            issueUpdateDelay();
        } else {
            deliver();
        }
    }

    @Override
    public void onUpdateDelayPassed() {
        deliver();
    }

    private void collect(Intent intent) {
        if (isInAppNotificationFired(intent)) {
            pendingNotifications.put(getInAppNotificationName(intent), getInAppNotificationData(intent));
        } else if (isDocumentChanged(intent) && getChangedDocument(intent) != null) {
            pendingDocuments.add(getChangedDocument(intent));
        } else {
            pendingNotify = true;
        }
    }

    private void deliver() {
        markUpdateAsDone();
        List<HashMap<String, Object>> documents = new ArrayList<>(pendingDocuments);
        Multimap<String, HashMap<String, Object>> notifications = ArrayListMultimap.create(pendingNotifications);
        boolean notify = pendingNotify;
        pendingDocuments.clear();
        pendingNotifications.clear();
        pendingNotify = false;

        if (!documents.isEmpty()) {
            onDocumentChanged(documents);
        }
        if (!notifications.isEmpty()) {
            onNotificationData(notifications);
        }
        if (notify) {
            onNotify();
        }
    }

    protected void onDocumentChanged(List<HashMap<String, Object>> changedDocuments) {
        onNotify();
    }

    protected void onNotificationData(Multimap<String, HashMap<String, Object>> notificationsByName) {
        onNotify();
    }

    protected abstract void onNotify();
}
