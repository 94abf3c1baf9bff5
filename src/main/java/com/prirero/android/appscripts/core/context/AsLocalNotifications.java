/*
 * Lets app scripts show and cancel local notifications through NotificationHelper. presentNow
 * builds a notification from a raw parameter map and displays it under an integer id derived from
 * its group id. displayNotification maps the parameters onto ScriptNotificationInfo and passes the
 * id, message and app script to the helper. dismissNotification cancels by id, and all three share
 * the helper instance fetched in the constructor.
 */
package com.prirero.android.appscripts.core.context;

import android.app.Notification;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.helpers.NotificationHelper;
import com.prirero.android.models.AppScriptInfo;
import com.prirero.android.notification.NotificationParams;
import com.prirero.android.services.gcm.content.MessageInfo;
import com.prirero.android.utils.ObjectMapperFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class AsLocalNotifications extends JsAwareObject {

    private static final long serialVersionUID = -6392418988346946773L;

    private NotificationHelper notificationHelper;

    public AsLocalNotifications() {
        notificationHelper = NotificationHelper.getInstance();
    }

    public void presentNow(@Nullable Map parameters) {

        Map<String, Object> params = new HashMap<>();
        // Copies into a new map so the "urls" entry can be replaced without changing the caller's
        // map.
        params.putAll(parameters);

        List<String> urls = new ArrayList<>();
        // "urls", when present, must be a list; each entry is normalised to a String before
        // building the notification params.
        if (params.get("urls") != null) {
            for (Object url : (List) params.get("urls")) {
                urls.add(CouchTyper.toString(url));
            }
        }
        // The key is written even when the script gave no urls, as an empty list, so
        // NotificationParams always finds a list here.
        params.put("urls", urls);

        String id = CouchTyper.toString(params.get("notification_group_id"));
        // The string group id is converted to the integer id that displayNotification needs.
        Integer notificationId = notificationHelper.toIntegerId(id);

        NotificationParams notificationParams = new NotificationParams(params);
        Notification notification = notificationHelper.createNotification(notificationParams);
        notificationHelper.displayNotification(notificationId, notification);
    }

    public void displayNotification(@Nullable Map parameters) {
        // Jackson fills the fields from the keys notification_group_id, message and app_script, as
        // named by the JsonProperty annotations below.
        ScriptNotificationInfo notification = ObjectMapperFactory.getObjectMapper()
                .convertValue(parameters, ScriptNotificationInfo.class);

        notificationHelper.displayNotification(notification.id, notification.message, notification.appScript);
    }

    public void dismissNotification(@Nullable String id) {
        notificationHelper.cancelNotification(id);
    }

    /**
     * It is a static class with public fields and the implicit no-argument constructor, so Jackson
     * can create and fill it directly.
     */
    public static class ScriptNotificationInfo {
        @JsonProperty("notification_group_id")
        public String id;

        @JsonProperty("message")
        public MessageInfo message;

        @JsonProperty("app_script")
        public AppScriptInfo appScript;
    }
}
