/*
 * An analytics event whose name and properties come from the caller, kept as JSON.
 */
package com.prirero.android.utils.analytics.events;

import org.json.JSONObject;

/** An event named and described by an app script. */
public class CustomEvent extends Event implements AnalyticEvent {

    private final JSONObject customProperties;

    public CustomEvent(String name, JSONObject customProperties) {
        super(name);
        // A null argument becomes an empty JSON object, so the getter never returns null.
        this.customProperties = customProperties != null ? customProperties : new JSONObject();
    }

    public JSONObject getCustomProperties() {
        return customProperties;
    }
}
