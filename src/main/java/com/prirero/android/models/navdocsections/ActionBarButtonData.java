package com.prirero.android.models.navdocsections;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.prirero.android.models.NavEvent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A button of a document's action bar (the Q&amp;A button of live slides): its nav events, run on
 * a tap. A button without events is not valid and is not shown.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ActionBarButtonData implements Serializable {

    private static final long serialVersionUID = -2014305434606359180L;

    @JsonProperty("title")
    private String title;

    @JsonProperty("on")
    private List<NavEvent> navEventSpecs;

    public String getTitle() {
        return title;
    }

    public boolean isValid() {
        return navEventSpecs != null && !navEventSpecs.isEmpty();
    }

    /**
     * Never null.
     */
    public List<NavEvent> getNavEventSpecs() {
        return navEventSpecs != null ? navEventSpecs : new ArrayList<NavEvent>();
    }
}
