/*
 * Carries one notification's parameters through an alarm. newIntent stores them in the intent as a
 * serializable HashMap extra. onReceive rebuilds NotificationParams from that map and hands it to
 * NotificationDispatcher to display.
 */
package com.prirero.android.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

/**
 * Receives the alarm of a scheduled local notification and shows it.
 */
public class LocalNotificationReceiver extends BroadcastReceiver {

    private static final String PARAMS_EXTRA = "notification_params";

    static Intent newIntent(Context context, NotificationParams params) {
        Intent intent = new Intent(context, LocalNotificationReceiver.class);
        intent.putExtra(PARAMS_EXTRA, params.toMap());
        return intent;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onReceive(Context context, Intent intent) {
        // The cast matches what newIntent stores. An intent without the extra gives null and is
        // ignored.
        HashMap<String, Object> params = (HashMap<String, Object>) intent.getSerializableExtra(PARAMS_EXTRA);
        if (params != null) {
            NotificationDispatcher.getInstance().processNotification(new NotificationParams(params));
        }
    }
}
