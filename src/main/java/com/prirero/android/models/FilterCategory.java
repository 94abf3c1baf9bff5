package com.prirero.android.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

/**
 * A filter category loaded from a nav doc's filters data source: a label, the document field it
 * filters on, a display mode ("list" or "tags") and its options. The selection state of each
 * option lives on the option itself.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FilterCategory implements Serializable {
    private static final long serialVersionUID = 2170453001771585531L;

    @JsonProperty("label")
    private String label;

    @JsonProperty("field")
    private String field;

    @JsonProperty("mode")
    private String mode;

    @JsonProperty("options")
    private List<FilterOption> options;

    public String getLabel() {
        return label;
    }

    public String getField() {
        return field;
    }

    public String getMode() {
        return mode;
    }

    public List<FilterOption> getOptions() {
        return options;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class FilterOption implements Serializable {
        private static final long serialVersionUID = -1436127707683404013L;

        @JsonProperty("label")
        private String label;

        @JsonProperty("value")
        private String value;

        @JsonProperty("selected")
        private boolean selected;

        public String getLabel() {
            return label != null ? label : value;
        }

        public String getValue() {
            return value;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }
}
