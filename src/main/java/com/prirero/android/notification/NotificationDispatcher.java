package com.prirero.android.notification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.prirero.android.api.PrireRoApi;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.helpers.NotificationHelper;
import com.prirero.android.models.ConfigDocument;
import com.prirero.android.utils.PrireRoLog;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Schedules the event's local notifications and shows them when due. The notifications come from
 * the config document's local notifications data source; each reload cancels what the previous
 * one scheduled, also in an earlier process, as their request codes are kept in the default
 * preferences. A due notification is delivered through {@link LocalNotificationReceiver}.
 */
public class NotificationDispatcher {

    private static final String TAG = NotificationDispatcher.class.getSimpleName();

    private static final String PREF_SCHEDULED_REQUEST_CODES = "local_notifications_request_codes";

    private NotificationDispatcher() {
    }

    private static class SingletonHelper {
        private static final NotificationDispatcher INSTANCE = new NotificationDispatcher();
    }

    public static NotificationDispatcher getInstance() {
        return SingletonHelper.INSTANCE;
    }

    /**
     * Replaces the scheduled notifications with those the config's data source now lists. Nothing
     * is scheduled when local notifications are disabled.
     */
    public void reloadLocalNotifications(@NonNull Context context, @Nullable ConfigDocument configDocument) {
        final Context appContext = context.getApplicationContext();
        cancelScheduled(appContext);
        if (configDocument == null || !configDocument.isLocalNotificationsEnabled()) {
            return;
        }
        configDocument.getLocalNotificationsSourceLoader().loadSource(loadedSources -> {
            if (loadedSources == null) {
                return;
            }
            for (Map<String, Object> sourceData : loadedSources) {
                for (Map<String, Object> notification : getNotifications(sourceData)) {
                    schedule(appContext, new NotificationParams(notification));
                }
            }
        });
    }

    /**
     * Shows the notification now (or, when the app is in front, runs its actions at once).
     */
    public void processNotification(@NonNull NotificationParams notificationParams) {
        NotificationHelper notificationHelper = NotificationHelper.getInstance();
        Notification notification = notificationHelper.createNotification(notificationParams);
        notificationHelper.displayNotification(notificationHelper.toIntegerId(notificationKey(notificationParams)), notification);
    }

    private synchronized void schedule(Context context, NotificationParams params) {
        long notifyAtMillis = TimeUnit.SECONDS.toMillis(params.getNotifyDate());
        // Notifications whose time has passed are not shown again on a reload.
        if (notifyAtMillis <= System.currentTimeMillis()) {
            return;
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            PrireRoLog.w(TAG, "No alarm manager: unable to schedule local notification");
            return;
        }
        int requestCode = notificationKey(params).hashCode();
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode,
                LocalNotificationReceiver.newIntent(context, params),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, notifyAtMillis, pendingIntent);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Set<String> scheduledRequestCodes = new HashSet<>(prefs.getStringSet(PREF_SCHEDULED_REQUEST_CODES, Collections.emptySet()));
        scheduledRequestCodes.add(String.valueOf(requestCode));
        prefs.edit().putStringSet(PREF_SCHEDULED_REQUEST_CODES, scheduledRequestCodes).apply();
    }

    private synchronized void cancelScheduled(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        for (String requestCode : prefs.getStringSet(PREF_SCHEDULED_REQUEST_CODES, Collections.emptySet())) {
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, Integer.parseInt(requestCode),
                    new Intent(context, LocalNotificationReceiver.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            if (alarmManager != null) {
                alarmManager.cancel(pendingIntent);
            }
            pendingIntent.cancel();
        }
        prefs.edit().remove(PREF_SCHEDULED_REQUEST_CODES).apply();
    }

    private static String notificationKey(NotificationParams params) {
        if (params.getGroupId() != null) {
            return params.getGroupId();
        }
        if (params.getId() != null) {
            return params.getId();
        }
        return params.getTitle() + "@" + params.getNotifyDate();
    }

    /**
     * A source entry holding the local notification fp type carries its notifications under that
     * key; any other entry is itself one notification.
     */
    private static List<Map<String, Object>> getNotifications(Map<String, Object> sourceData) {
        String key = PrireRoApi.FpType.LocalNotification.fpType;
        if (sourceData.containsKey(key)) {
            return CouchTyper.toList(sourceData.get(key));
        }
        return Collections.singletonList(sourceData);
    }
}
