package com.prirero.android.services.gcm.content;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.prirero.android.models.AppScriptInfo;

/**
 * The "content" of a push notification: the event and person it is meant for, the message to
 * show, the app script to run when it is opened, and data specific to its type.
 */
public class NotificationContent<T> {

    @JsonProperty("notification_id")
    private String notificationId;

    @JsonProperty("eid")
    private String eventId;

    @JsonProperty("pid")
    private String personId;

    @JsonProperty("message")
    private MessageInfo message;

    @JsonProperty("app_script")
    private AppScriptInfo appScript;

    @JsonProperty("data")
    private T data;

    public String getNotificationId() {
        return notificationId;
    }

    public String getEventId() {
        return eventId;
    }

    public String getPersonId() {
        return personId;
    }

    public MessageInfo getMessage() {
        return message;
    }

    public AppScriptInfo getAppScript() {
        return appScript;
    }

    public T getData() {
        return data;
    }
}
