/*
 * Holds the event's settings as one insertion-ordered map. The map is filled either from a raw map
 * through newInstance or key by key by Jackson through the any-setter, and Jackson writes it back
 * out whole through the any-getter. The typed accessors read their sections from that shared map
 * on every call. The event_lock section comes back only when it is a map. The analytics section is
 * always wrapped in AnalyticsSetting, with an empty map standing in when it is missing.
 */
package com.prirero.android.models;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.prirero.android.helpers.CouchTyper;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The event's "settings" document, kept as its raw map (app scripts and Mustache see it as
 * "settings"). Known sections: "event_lock" (LockProperties) and "analytics" (Mixpanel token and
 * anonymisation).
 */
public class SettingsDocument implements Serializable {
    private static final long serialVersionUID = 1904577813087093917L;

    /**
     * A LinkedHashMap keeps keys in the order they were first put, so asMap hands them out in the
     * order they were read.
     */
    private final LinkedHashMap<String, Object> properties = new LinkedHashMap<>();

    public static SettingsDocument emptySettings() {
        return new SettingsDocument();
    }

    @SuppressWarnings("unchecked")
    public static SettingsDocument newInstance(Map doc) {
        SettingsDocument settings = new SettingsDocument();
        if (doc != null) {
            settings.properties.putAll((Map<String, Object>) doc);
        }
        return settings;
    }

    @JsonAnySetter
    public void set(String key, Object value) {
        properties.put(key, value);
    }

    @JsonAnyGetter
    public Map<String, Object> asMap() {
        return properties;
    }

    /**
     * The "event_lock" section, or null.
     */
    @JsonIgnore
    public Map<String, Object> getEventLockSetting() {
        Object value = properties.get("event_lock");
        // A section that is present but not a map, such as a string, gives null just as a missing
        // section does.
        return value instanceof Map ? CouchTyper.toMap(value) : null;
    }

    @JsonIgnore
    public AnalyticsSetting getAnalyticsSetting() {
        Object value = properties.get("analytics");
        // Never returns null: with no usable "analytics" map, the getters fall back to "" and
        // false.
        return new AnalyticsSetting(value instanceof Map ? CouchTyper.toMap(value) : new HashMap<String, Object>());
    }

    public static class AnalyticsSetting implements Serializable {
        private static final long serialVersionUID = 5135290431129574046L;
        private final Map<String, Object> values;

        AnalyticsSetting(Map<String, Object> values) {
            this.values = values;
        }

        /**
         * "mixpanel_token", or "" (Mixpanel's service checks the token with isEmpty()).
         */
        public String getMixpanelToken() {
            // A missing token gives "".
            return CouchTyper.toString(values.get("mixpanel_token"), "");
        }

        public boolean isAnonymized() {
            // A missing flag means not anonymized.
            return CouchTyper.toBoolean(values.get("anonymized"), false);
        }
    }
}
