/*
 * Holds one contextual menu entry: the label shown, plus the path and parameters of the app script
 * it runs.
 */
package com.prirero.android.modules.feed.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * One entry of a feed block's contextual menu: its label and the app script it runs.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FeedContextualMenuAction implements Serializable {

    private static final long serialVersionUID = -8218383969437637590L;

    @JsonProperty("label")
    private String label;

    @JsonProperty("path")
    private String path;

    /**
     * Starts as an empty map, so an entry without "params" still yields a map; getParams returns
     * this same instance, not a copy.
     */
    @JsonProperty("params")
    private Map<String, Object> params = new HashMap<>();

    public String getLabel() {
        return label;
    }

    public String getPath() {
        return path;
    }

    public Map<String, Object> getParams() {
        return params;
    }
}
