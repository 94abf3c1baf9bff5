package com.prirero.android.appscripts.core.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Events a script can listen to on a radar or a virtual beacon: addEventListener("range", fn).
 */
public enum BeaconEvent {
    START("start"),
    STOP("stop"),
    RANGE("range"),
    ERROR("error"),
    /**
     * Any name that is none of the above.
     */
    UNDEFINED("");

    private final String eventString;

    BeaconEvent(String eventString) {
        this.eventString = eventString;
    }

    public String getEventString() {
        return eventString;
    }

    /**
     * Case is ignored; null or an unknown name gives UNDEFINED.
     */
    @NonNull
    public static BeaconEvent fromEventString(@Nullable String eventString) {
        if (eventString != null) {
            for (BeaconEvent event : values()) {
                if (event != UNDEFINED && event.eventString.equalsIgnoreCase(eventString.trim())) {
                    return event;
                }
            }
        }
        return UNDEFINED;
    }
}
