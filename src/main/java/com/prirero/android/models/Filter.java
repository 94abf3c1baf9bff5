package com.prirero.android.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One rendered filter of a list: its title, whether it starts collapsed, and the names of its
 * choices. Kept in FiltersDocument.available_filters; the selected choices refer to the indexes
 * of choicesName.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Filter implements Serializable {
    private static final long serialVersionUID = -3305418279271906527L;

    @JsonProperty("title")
    private String title;

    @JsonProperty("collapsed")
    private boolean collapsed;

    @JsonProperty("choices")
    private ArrayList<String> choicesName;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isCollapsed() {
        return collapsed;
    }

    public void setCollapsed(boolean collapsed) {
        this.collapsed = collapsed;
    }

    public ArrayList<String> getChoicesName() {
        if (choicesName == null) {
            choicesName = new ArrayList<>();
        }
        return choicesName;
    }

    public void setChoicesName(ArrayList<String> choicesName) {
        this.choicesName = choicesName;
    }

    // Stored filters are compared with freshly rendered ones (FilterableNavFragment): equal when
    // title, collapsed flag and choices are.
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Filter)) return false;
        Filter other = (Filter) o;
        return collapsed == other.collapsed && java.util.Objects.equals(title, other.title)
                && getChoicesName().equals(other.getChoicesName());
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(title, collapsed, getChoicesName());
    }
}
