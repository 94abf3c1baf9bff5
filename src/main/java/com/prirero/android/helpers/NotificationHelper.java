/*
 * Builds and posts notifications that open PrireRoActivity, and runs pushed AppScripts. Every
 * builder overload ends in the four-argument getNotificationBuilder, which places extras in an
 * intent for PrireRoActivity, wraps it in a PendingIntent and applies a Priority. Display methods
 * post through NotificationManager, creating the channel on Oreo, with an id taken from an event
 * string's hash, an event/person pair's hash, or a random number. cancelNotification derives ids
 * the same way, so a notification shown for an event string or live content can be removed by
 * passing the same value. The class is reached through a lazily created singleton.
 */
package com.prirero.android.helpers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.base.Verify;
import com.prirero.android.R;
import com.prirero.android.PrireRoActivity;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.appscripts.core.AsExecutor;
import com.prirero.android.appscripts.core.OnScriptExecutedCallBack;
import com.prirero.android.models.AppScriptInfo;
import com.prirero.android.models.TargetEventInfo;
import com.prirero.android.notification.NotificationParams;
import com.prirero.android.services.gcm.content.LiveAppScriptContent;
import com.prirero.android.services.gcm.content.MessageInfo;
import com.prirero.android.services.gcm.content.NotificationContent;
import com.prirero.android.utils.PrireRoLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

@SuppressWarnings("deprecation")
public final class NotificationHelper {

    protected static final String TAG = "NotificationHelper";

    /**
     * Holder idiom: INSTANCE is created when getInstance first touches this class, and class
     * initialization guarantees this happens once, even across threads.
     */
    private static class SingletonHelper {
        private static final NotificationHelper INSTANCE = new NotificationHelper();
    }

    public static NotificationHelper getInstance() {
        return SingletonHelper.INSTANCE;
    }

    private NotificationHelper() {}

    /**
     * While the app is visible, the URL actions run at once and null is returned instead of a
     * notification; displayNotification ignores null. For sound, vibrate and LED only non-null is
     * tested, not the value.
     */
    public Notification createNotification(NotificationParams notificationParams) {
        List<String> urls = Arrays.asList(notificationParams.getUrls());

        if (getApp().isVisible()) {
            NavEventsUtils.runActions(urls);
            return null;
        }

        TargetEventInfo targetEventInfo = new TargetEventInfo(notificationParams.getEid(), notificationParams.getPid());
        NotificationCompat.Builder notificationBuilder = getNotificationBuilder(
            notificationParams.getTitle(), notificationParams.getSubtitle(), urls, targetEventInfo
        );

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        if (notificationParams.getSound() != null) {
            notificationBuilder.setSound(soundUri);
        }

        if (notificationParams.getVibrate() != null) {
            // An Android vibration pattern alternates wait and vibrate durations, so this waits
            // 200 ms, vibrates 200 ms, waits 200 ms, vibrates 200 ms.
            notificationBuilder.setVibrate(new long[]{200, 200, 200, 200});
        }

        if (notificationParams.getLed() != null) {
            // White LED, 200 ms on and 200 ms off.
            notificationBuilder.setLights(Color.parseColor("#FFFFFF"), 200, 200);
        }

        return notificationBuilder.build();
    }

    public void displayNotification(String title, String subtitle) {
        displayNotification(Priority.DEFAULT, title, subtitle);
    }

    public void displayNotification(@NonNull Priority priority, String title, String subtitle) {
        displayNotification(priority, null, title, subtitle);
    }

    public void displayNotification(@NonNull Priority priority, Integer id, String title, String subtitle) {
        // Get builder and display notification.
        Notification notification = getNotificationBuilder(priority, title, subtitle).build();
        // A null id makes the final overload pick a random one, so each such call posts a separate
        // notification.
        displayNotification(id, notification);
    }

    public void displayNotification(String event, MessageInfo message, AppScriptInfo appScript) {
        TargetEventInfo target = new TargetEventInfo(getApp().getActiveEvent());

        displayNotification(event, message, appScript, target);
    }

    public void displayNotification(String event, MessageInfo message, AppScriptInfo appScript, TargetEventInfo target) {
        // The message supplies the title and body, so without it nothing is shown and only a
        // warning is logged.
        if (message == null) {
            PrireRoLog.w(TAG, "Message is required for notification.", new IllegalArgumentException("Message is null"));
            return;
        }

        Notification notification = getNotificationBuilder(message, appScript, target).build();
        displayNotification(event, notification);
    }

    private void displayNotification(String eventId, Notification notification) {
        // A null or empty event id gives a random id; otherwise the string's hash is used, so a
        // later notification for the same event replaces the earlier one.
        Integer id = toIntegerId(eventId);

        displayNotification(id, notification);
    }

    public void displayLiveNotification(String title, String subtitle, NotificationContent<LiveAppScriptContent.LiveAppScriptsData> liveContent) {
        Notification notification = getLiveNotificationBuilder(title, subtitle, liveContent).build();
        String eid = liveContent.getEventId();
        String pid = liveContent.getPersonId();

        // Keyed by event and person, so a new live notification replaces the previous one for that
        // pair and cancelNotification(NotificationContent) can remove it.
        displayNotification(Integer.valueOf(getPerEventNotificationId(eid, pid)), notification);
    }

    private static int getPerEventNotificationId(String eventId, String peopleServiceId) {
        // Objects.hashCode hashes the pair the way Arrays.hashCode does, and either value may be
        // null.
        return Objects.hashCode(eventId, peopleServiceId);
    }

    public void displayNotification(Notification notification) {
        displayNotification((Integer) null, notification);
    }


    public void displayNotification(Integer id, Notification notification) {
        if (notification == null) {
            return;
        }
        if (id == null) {
            // The random id lies in 0 to Integer.MAX_VALUE - 1; if it equals the id of a
            // notification still shown, that one is replaced.
            id = new Random().nextInt(Integer.MAX_VALUE);
        }

        // Displays a notification
        NotificationManager notificationManager = (NotificationManager) getApp().getSystemService(Context.NOTIFICATION_SERVICE);
        if (DeviceHelper.isOreo()) {
            // The channel's id and name are both the notification's channel id. Creating a channel
            // that already exists does not change its importance, so IMPORTANCE_HIGH applies only
            // to the first creation.
            NotificationChannel notificationChannel
                = new NotificationChannel(notification.getChannelId(), notification.getChannelId(), NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        notificationManager.notify(id, notification);
    }

    private PrireRoApplication getApp() {
        return PrireRoApplication.getInstance();
    }

    @NonNull
    public NotificationCompat.Builder getNotificationBuilder(String title, String subtitle, @SuppressWarnings("unused") Context ctx) {
        return getNotificationBuilder(Priority.DEFAULT, title, subtitle);
    }

    /**
     * Get notification builder with provided title and text and PrireRo activity and action for Intent.
     */
    @NonNull
    public NotificationCompat.Builder getNotificationBuilder(@NonNull Priority priority, String title, String subtitle) {
        return getNotificationBuilder(priority, title, subtitle, null);
    }

    /**
     * Get notification builder with provided title, text, links and PrireRo activity and action for Intent.
     */
    @NonNull
    public NotificationCompat.Builder getNotificationBuilder(String title, String text, List<String> urls, TargetEventInfo targetEventInfo) {

        // Extras are added only when urls is non-null, and then targetEventInfo must be non-null
        // because its ids are read.
        Bundle bundle = null;

        if (urls != null) {
            bundle = new Bundle();
            bundle.putStringArrayList("notification_urls", new ArrayList<>(urls));
            bundle.putString("event_id", targetEventInfo.getEventId());
            bundle.putString("person_id", targetEventInfo.getPersonId());
        }

        return getNotificationBuilder(Priority.DEFAULT, title, text, bundle);
    }


    /**
     * Notification builder need to display AppScript content at PrireRoActivity.
     */
    @NonNull
    public NotificationCompat.Builder getNotificationBuilder(MessageInfo message, AppScriptInfo appScript, TargetEventInfo target) {
        // message is read for the title and body even when target is null; with a null target no
        // extras are attached, so the AppScript and message do not reach the activity.
        Bundle bundle = null;

        if (target != null) {
            bundle = new Bundle();
            bundle.putString("event_id", target.getEventId());
            bundle.putString("person_id", target.getPersonId());
            bundle.putSerializable("app_script", appScript);
            bundle.putSerializable("message_info", message);
        }

        // HIGH makes applyToBuilder add vibration.
        return getNotificationBuilder(Priority.HIGH, message.getTitle(), message.getBody(), bundle);
    }


    /**
     * Notification builder need for live interactivity
     */
    @NonNull
    public NotificationCompat.Builder getLiveNotificationBuilder(String title, String subtitle, NotificationContent<LiveAppScriptContent.LiveAppScriptsData> liveContent) {
        Bundle bundle = null;

        if (liveContent != null) {
            bundle = new Bundle();
            bundle.putString("event_id", liveContent.getEventId());
            bundle.putString("person_id", liveContent.getPersonId());
            // Flag read by PrireRoActivity to tell live notifications from the other kinds.
            bundle.putBoolean("live_interactivity", true);
        }

        return getNotificationBuilder(Priority.HIGH, title, subtitle, bundle);
    }


    @NonNull
    public NotificationCompat.Builder getNotificationBuilder(
        @NonNull Priority priority, String title, String subtitle, Bundle intentDataBundle
    ) {
        PrireRoApplication app = getApp();
        Intent notificationIntentWithAction = new Intent(app, PrireRoActivity.class);
        notificationIntentWithAction.setAction("com.prirero.android.notification");
        // Its creator, this app, tells PrireRoActivity that the intent comes from the app's own notification.
        notificationIntentWithAction.putExtra("notification_sender",
            PendingIntent.getActivity(app, 0, new Intent(app, PrireRoActivity.class), PendingIntent.FLAG_IMMUTABLE));

        if (intentDataBundle != null) {
            notificationIntentWithAction.putExtras(intentDataBundle);
        }

        // SINGLE_TOP with CLEAR_TOP reuses an instance of PrireRoActivity already in the task and
        // removes activities above it, so the intent can arrive through onNewIntent instead of a
        // new instance.
        notificationIntentWithAction.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(
            app,
            // PendingIntent works as a map so there is a need to make request code different for different purposes
            new Random().nextInt(Integer.MAX_VALUE),
            notificationIntentWithAction,
            PendingIntent.FLAG_CANCEL_CURRENT
        );

        // The channel id comes from the app branding; displayNotification reads it back from the
        // built notification to create the matching channel.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(app, getApp().getAppBranding())
            .setAutoCancel(true)
            .setContentTitle(title)
            .setContentText(subtitle)
            .setContentIntent(contentIntent)
            .setSmallIcon(R.drawable.android_notification_icon_prirero)
            .setTicker(subtitle)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(subtitle))
            .setChannelId(getApp().getAppBranding())
            .setWhen(System.currentTimeMillis());

        // Applied after the base settings, so the priority's sound or vibration is added here;
        // createNotification may set sound and vibration again afterwards.
        priority.applyToBuilder(builder);

        return builder;
    }


    public void cancelNotification(NotificationContent<LiveAppScriptContent.LiveAppScriptsData> notification) {
        int notificationId = getPerEventNotificationId(notification.getEventId(), notification.getPersonId());
        cancelNotification(notificationId);
    }

    /**
     * Calls {@link #toIntegerId(String)} inside.
     */
    public void cancelNotification(String notification) {
        // The string must be non-empty: toIntegerId returns null for null or empty input, and
        // unboxing that into an int throws.
        int notificationId = toIntegerId(notification);
        cancelNotification(notificationId);
    }

    public void cancelNotification(int notificationId) {
        NotificationManager notificationManager = (NotificationManager) getApp().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);
    }

    public void runAppScript(AppScriptInfo appScript) {
        runAppScript(appScript, null, null);
    }

    public void runAppScript(final AppScriptInfo appScript, String callbackName, Object parameters) {
        // A null script throws Guava's VerifyException before anything runs; the outcome is only
        // logged.
        Verify.verifyNotNull(appScript);
        AsExecutor.getInstance().runScript(appScript, callbackName, parameters, new OnScriptExecutedCallBack() {
            @Override public void onSuccessResult(Object result) {
                PrireRoLog.v(TAG, "Successfully executed push AppScript: " + appScript.getJsPath());
            }

            @Override public void onErrorResult(Throwable throwable) {
                PrireRoLog.e(TAG, "Error at pushed AppScript: " + appScript, throwable);
            }
        });
    }

    /**
     * Nullable conversion
     *
     */
    @Nullable
    public Integer toIntegerId(String notification) {
        // The id is the string's hashCode, so equal strings always map to the same id: "abc" gives
        // 97·31² + 98·31 + 99 = 96354. Different strings can share a hash and so replace each
        // other's notification.
        Integer notificationIdInt = Strings.isNullOrEmpty(notification)
            ? null
            : Integer.valueOf(notification.hashCode());
        return notificationIdInt;
    }

    /**
     * Links the strings used in pushed data ("max", "high", "default", "low") to
     * NotificationCompat priority levels.
     */
    public enum Priority {
        MAX(NotificationCompat.PRIORITY_MAX, "max"),
        HIGH(NotificationCompat.PRIORITY_HIGH, "high"),
        DEFAULT(NotificationCompat.PRIORITY_DEFAULT, "default"),
        LOW(NotificationCompat.PRIORITY_LOW, "low");

        private final int sdkPriorityValue;
        private final String contractStringValue;

        Priority(int sdkPriorityValue, String contractStringValue) {
            this.sdkPriorityValue = sdkPriorityValue;
            this.contractStringValue = contractStringValue;
        }

        /**
         * Case-sensitive exact match on the contract string; null or any unknown value gives
         * DEFAULT, so "HIGH" in capitals maps to DEFAULT.
         */
        public static Priority fromString(String priorityStringValue) {
            final Priority[] values = values();
            for (Priority value : values) {
                if (value.contractStringValue.equals(priorityStringValue)) {
                    return value;
                }
            }
            return DEFAULT;
        }

        /**
         * MAX also adds the default notification sound and HIGH adds vibration; DEFAULT and LOW
         * set only the priority.
         */
        public NotificationCompat.Builder applyToBuilder(@NonNull NotificationCompat.Builder builder) {
            builder.setPriority(sdkPriorityValue);
            if (sdkPriorityValue == NotificationCompat.PRIORITY_MAX) {
                builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            } else if (sdkPriorityValue == NotificationCompat.PRIORITY_HIGH) {
                builder.setVibrate(new long[]{200, 200, 200, 200});
            }

            return builder;
        }
    }
}
