package com.prirero.android.models.actions;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.prirero.android.models.AppScriptInfo;

/**
 * The "load_previous" action of a feed block: the app script that returns the previous page of
 * inline blocks, and the label of the button that runs it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LoadPreviousAction extends AppScriptInfo {

    private static final long serialVersionUID = -2872619411839452310L;

    @JsonProperty("label")
    private String label;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
