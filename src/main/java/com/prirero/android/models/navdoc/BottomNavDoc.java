package com.prirero.android.models.navdoc;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The event's bottom navigation bar ("nav_navigation_bar"); the bar is only shown when enabled.
 */
public class BottomNavDoc extends NavDoc {
    private static final long serialVersionUID = 3130356917069306542L;

    @JsonProperty("enabled")
    private Boolean enabled;

    public Boolean isEnabled() {
        return enabled;
    }
}
