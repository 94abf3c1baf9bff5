/*
 * Binds the script call behind a carousel's detail label. Both values are returned exactly as
 * Jackson read them, and each is null when its key is absent.
 */
package com.prirero.android.cardblock.elements.carousel;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.Serializable;

/**
 * The app script a tap on the carousel's detail label runs: {"path": "...", "params": {...}}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CarouselElementDetailActionImpl implements CarouselElementContract.CarouselDetailAction, Serializable {

    private static final long serialVersionUID = -1150468357350093533L;

    @JsonProperty("path")
    private String actionPath;

    /**
     * Kept as a raw JSON tree so parameters of any shape pass through unchanged.
     */
    @JsonProperty("params")
    private JsonNode actionParams;

    @Override
    public String getActionPath() {
        return actionPath;
    }

    @Override
    public JsonNode getActionParams() {
        return actionParams;
    }
}
