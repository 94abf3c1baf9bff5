package com.prirero.android.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * What a list shows when it has nothing to show (or nothing matches the filters): a title, a
 * description, a button caption, and the nav events the button runs. Null texts fall back to the
 * caller's translated defaults.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class NoDataPlaceholder implements Serializable {
    private static final long serialVersionUID = -6790412331094461027L;

    @JsonProperty("title")
    private String title;

    @JsonProperty("description")
    private String description;

    @JsonProperty("button_caption")
    private String buttonCaption;

    @JsonProperty("on")
    private ArrayList<NavEvent> navEventSpecs;

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getButtonCaption() {
        return buttonCaption;
    }

    /**
     * Never null.
     */
    public List<NavEvent> getNavEventSpecs() {
        if (navEventSpecs == null) {
            navEventSpecs = new ArrayList<>();
        }
        return navEventSpecs;
    }
}
