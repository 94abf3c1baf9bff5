package com.prirero.android.appreload.receivers;

import java.util.HashMap;

/**
 * Reload receiver that only needs to know that something it listens to happened.
 */
public abstract class SimpleAppReloadReceiver extends AppReloadReceiver {

    @Override
    protected void onDocumentChanged(HashMap<String, Object> changedDocument) {
        onReloadTriggered();
    }

    @Override
    protected void onNotificationData(String notificationName, HashMap<String, Object> notificationData) {
        onReloadTriggered();
    }

    @Override
    protected void onNotify() {
        onReloadTriggered();
    }

    protected abstract void onReloadTriggered();
}
