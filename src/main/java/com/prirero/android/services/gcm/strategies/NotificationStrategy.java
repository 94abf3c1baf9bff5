/*
 * from reads the bundle's "type" once to pick one of two private strategies, and the caller then
 * runs handlePushNotification on the result. Both strategies share the bundle and context given at
 * creation and the object mapper from ObjectMapperFactory, and both pass what they read to the
 * NotificationHelper singleton. The message strategy shows a notification; the live strategy
 * either shows the live notification or cancels it, depending on the pushed data.
 */
package com.prirero.android.services.gcm.strategies;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.prirero.android.helpers.NotificationHelper;
import com.prirero.android.models.TargetEventInfo;
import com.prirero.android.services.gcm.content.LiveAppScriptContent;
import com.prirero.android.services.gcm.content.MessageInfo;
import com.prirero.android.services.gcm.content.NotificationContent;
import com.prirero.android.utils.ObjectMapperFactory;

import java.io.IOException;

import timber.log.Timber;

/**
 * How a push notification is handled, chosen by its "type": "live_app_script" shows or withdraws
 * the live interactivity notification; anything else shows a message notification that runs the
 * pushed app script when opened. The notification itself is the JSON in "content" (see
 * {@link NotificationContent}); a push without it uses plain "title" and "body".
 */
public abstract class NotificationStrategy {

    static final String TYPE_KEY = "type";
    static final String CONTENT_KEY = "content";
    static final String LIVE_APP_SCRIPT_TYPE = "live_app_script";

    protected final Bundle data;
    protected final Context context;
    protected final ObjectMapper mapper = ObjectMapperFactory.getObjectMapper();

    protected NotificationStrategy(@NonNull Bundle data, @NonNull Context context) {
        this.data = data;
        this.context = context;
    }

    @NonNull
    public static NotificationStrategy from(@NonNull Bundle data, @NonNull Context context) {
        // The constant is on the left, so a bundle without a type gets no exception and falls
        // through to the message strategy.
        if (LIVE_APP_SCRIPT_TYPE.equals(data.getString(TYPE_KEY))) {
            return new LiveAppScriptStrategy(data, context);
        }
        return new MessageStrategy(data, context);
    }

    public abstract void handlePushNotification();

    private static class MessageStrategy extends NotificationStrategy {

        MessageStrategy(Bundle data, Context context) {
            super(data, context);
        }

        @Override
        public void handlePushNotification() {
            String contentJson = data.getString(CONTENT_KEY);
            NotificationHelper notificationHelper = NotificationHelper.getInstance();
            // A push without "content" shows the plain "title" and "body" extras, either of which
            // may be null.
            if (contentJson == null) {
                notificationHelper.displayNotification(data.getString("title"), data.getString("body"));
                return;
            }
            try {
                // Read with the raw class, so the type-specific "data" is not bound to any class;
                // this strategy does not use it.
                NotificationContent<?> content = mapper.readValue(contentJson, NotificationContent.class);
                MessageInfo message = content.getMessage();
                // The event and person ids go to the helper together, so opening the notification
                // can target that event and person.
                TargetEventInfo target = new TargetEventInfo(content.getEventId(), content.getPersonId());
                notificationHelper.displayNotification(content.getNotificationId(), message, content.getAppScript(), target);
            } catch (IOException e) {
                Timber.e(e, "Unable to read push notification content");
            }
        }
    }

    private static class LiveAppScriptStrategy extends NotificationStrategy {

        LiveAppScriptStrategy(Bundle data, Context context) {
            super(data, context);
        }

        @Override
        public void handlePushNotification() {
            try {
                // The content is read as LiveAppScriptContent, so "data" is bound to
                // LiveAppScriptsData and its "active" flag can be checked.
                LiveAppScriptContent content = mapper.readValue(data.getString(CONTENT_KEY), LiveAppScriptContent.class);
                NotificationHelper notificationHelper = NotificationHelper.getInstance();
                // Missing data counts as inactive, so a push with no "data" withdraws the live
                // notification instead of showing it.
                if (content.getData() != null && content.getData().isActive()) {
                    MessageInfo message = content.getMessage();
                    // Title and body fall back to null when the push has no message, and the whole
                    // content is passed on as well.
                    notificationHelper.displayLiveNotification(
                            message != null ? message.getTitle() : null,
                            message != null ? message.getBody() : null,
                            content);
                } else {
                    notificationHelper.cancelNotification(content);
                }
            } catch (IOException | IllegalArgumentException e) {
                // On a read failure the push is only logged: nothing is shown and nothing is
                // cancelled.
                Timber.e(e, "Unable to read live push notification content");
            }
        }
    }
}
