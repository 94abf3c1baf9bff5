/*
 * Holds a side-title action as Jackson reads it: the "path" key fills the action path, the
 * "params" key is kept as a JsonNode tree, and any other key is skipped because of ignoreUnknown.
 */
package com.prirero.android.cardblock.elements.mediatext;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.Serializable;

/**
 * Side title action read from JSON: {"path": "...", "params": {...}}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MediaTextElementSideTitleActionImpl implements MediaTextElementContract.MediaTextSideTitleAction, Serializable {

    /**
     * A fixed serial version keeps Java-serialized instances readable while the fields stay the
     * same.
     */
    private static final long serialVersionUID = -5336312740611981140L;

    @JsonProperty("path")
    private String actionPath;

    @JsonProperty("params")
    private JsonNode actionParams;

    @Override
    public String getActionPath() {
        // Null when the JSON gave no "path".
        return actionPath;
    }

    @Override
    public JsonNode getActionParams() {
        return actionParams;
    }
}
