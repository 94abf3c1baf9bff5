/*
 * Base for broadcast receivers that react to reload broadcasts: onReceive hands every intent to
 * the subclass's handleReloadIntent, and the protected helpers read the intent's extras and action
 * for that handler.
 */
package com.prirero.android.appreload;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

public abstract class BaseAppReloadReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        handleReloadIntent(intent);
    }

    /**
     * Only the presence of the changed_doc_id string extra counts; the changed_doc map read by
     * getChangedDocument is not checked here.
     */
    protected boolean isDocumentChanged(Intent intent) {
        return intent.getStringExtra("changed_doc_id") != null;
    }

    protected boolean isInAppNotificationFired(Intent intent) {
        return intent.getSerializableExtra("data") != null;
    }

    @SuppressWarnings("unchecked")
    protected HashMap<String, Object> getInAppNotificationData(Intent intent) {
        return (HashMap<String, Object>) intent.getSerializableExtra("data");
    }

    protected String getInAppNotificationName(Intent intent) {
        return intent.getAction();
    }

    @SuppressWarnings("unchecked")
    protected HashMap<String, Object> getChangedDocument(Intent intent) {
        return (HashMap<String, Object>) intent.getSerializableExtra("changed_doc");
    }

    public abstract void handleReloadIntent(Intent intent);
}
