package com.prirero.android.appreload.receivers;

import android.content.Intent;

import com.prirero.android.appreload.BaseAppReloadReceiver;

import java.util.HashMap;

/**
 * Sorts each reload broadcast at once: an in-app notification with data goes to
 * onNotificationData, a changed document to onDocumentChanged, anything else (a timer, a
 * notification without data) to onNotify. By default the first two fall back to onNotify.
 */
public abstract class AppReloadReceiver extends BaseAppReloadReceiver {

    @Override
    public void handleReloadIntent(Intent intent) {
        if (isInAppNotificationFired(intent)) {
            onNotificationData(getInAppNotificationName(intent), getInAppNotificationData(intent));
        } else if (isDocumentChanged(intent)) {
            onDocumentChanged(getChangedDocument(intent));
        } else {
            onNotify();
        }
    }

    protected void onDocumentChanged(HashMap<String, Object> changedDocument) {
        onNotify();
    }

    protected void onNotificationData(String notificationName, HashMap<String, Object> notificationData) {
        onNotify();
    }

    protected abstract void onNotify();
}
