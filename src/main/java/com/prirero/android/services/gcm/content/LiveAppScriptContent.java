package com.prirero.android.services.gcm.content;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Content of a live interactivity push: while "active" the notification stays shown (and opening
 * it brings the live session up); an inactive one withdraws it.
 */
public class LiveAppScriptContent extends NotificationContent<LiveAppScriptContent.LiveAppScriptsData> {

    public static class LiveAppScriptsData {
        @JsonProperty("active")
        private boolean active;

        public boolean isActive() {
            return active;
        }
    }
}
