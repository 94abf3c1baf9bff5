package com.prirero.android.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An item of a nav doc's bottom "toolbar": a text button, an image button, a space (flexible, or
 * fixed with a width) or a segmented control with its own elements. Titles and images are
 * Mustache templates; the Tap events run on a click.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ToolbarItem implements Serializable {
    private static final long serialVersionUID = 8790066427040624052L;

    public enum ToolbarItemType {
        Button, ImageButton, Space, SegmentedControl, Unknown;

        /**
         * Ignores case and underscores ("image_button", "segmentedcontrol").
         */
        @JsonCreator
        public static ToolbarItemType fromString(String value) {
            if (value == null) {
                return Unknown;
            }
            String normalized = value.replace("_", "");
            for (ToolbarItemType type : values()) {
                if (type.name().equalsIgnoreCase(normalized)) {
                    return type;
                }
            }
            return Unknown;
        }
    }

    @JsonProperty("type")
    private ToolbarItemType itemType;

    @JsonProperty("title")
    private String title;

    @JsonProperty("image")
    private String image;

    @JsonProperty("width")
    private int width;

    @JsonProperty("on")
    private List<NavEvent> events;

    @JsonProperty("elements")
    private List<SegmentedControlElement> elements;

    public ToolbarItemType getItemType() {
        return itemType != null ? itemType : ToolbarItemType.Unknown;
    }

    public String getTitle() {
        return title;
    }

    public String getImage() {
        return image;
    }

    /**
     * A fixed width for a Space; 0 means flexible.
     */
    public int getWidth() {
        return width;
    }

    public List<NavEvent> getEvents() {
        return events != null ? events : new ArrayList<NavEvent>();
    }

    public List<SegmentedControlElement> getElements() {
        return elements != null ? elements : new ArrayList<SegmentedControlElement>();
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class SegmentedControlElement implements Serializable {
        private static final long serialVersionUID = 2412512979412187519L;

        @JsonProperty("title")
        private String title;

        @JsonProperty("on")
        private List<NavEvent> events;

        public String getTitle() {
            return title;
        }

        public List<NavEvent> getEvents() {
            return events != null ? events : new ArrayList<NavEvent>();
        }
    }
}
