package com.prirero.android.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import java.io.Serializable;

/**
 * One entry of a nav doc's "on" list: when an event of the given type happens (a tap, a photo
 * taken, a scan, ...), the target (a prirero:// function URI, a Mustache template) is run.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class NavEvent implements Serializable {
    private static final long serialVersionUID = -1565466307573771591L;

    public enum NavEventType {
        Tap, PhotoTaken, PhotoEdited, Success, Fail, LastPageTap, Scan, CLOSE, Unknown;

        /**
         * Matches the names ignoring case and underscores, so "tap", "photo_taken" and "close" are
         * read; anything else is Unknown.
         */
        @JsonCreator
        public static NavEventType fromString(String value) {
            if (value == null) {
                return Unknown;
            }
            String normalized = value.replace("_", "");
            for (NavEventType type : values()) {
                if (type.name().equalsIgnoreCase(normalized)) {
                    return type;
                }
            }
            return Unknown;
        }
    }

    @JsonProperty("type")
    private NavEventType type;

    @JsonProperty("target")
    private String target;

    public NavEvent() {
    }

    public NavEvent(NavEventType type, String target) {
        this.type = type;
        this.target = target;
    }

    public NavEventType getType() {
        return type;
    }

    public String getTarget() {
        return target;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("type", type).add("target", target).toString();
    }
}
