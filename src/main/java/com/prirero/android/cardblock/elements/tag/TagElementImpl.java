/*
 * Holds one tag as bound from JSON by Jackson: a label, a selected flag, a background color, an
 * optional text-color object and an optional action. The text colors come from the "selected" and
 * "default" keys of that object, with a class default whenever a key or the whole object is
 * absent. Only the selected flag changes after binding, through selected(boolean), which the tag
 * view's click handler calls.
 */
package com.prirero.android.cardblock.elements.tag;

import androidx.annotation.VisibleForTesting;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.prirero.android.cardblock.elements.actions.ActionElementImpl;

public class TagElementImpl implements TagElementContract.TagElement {
    public static final String TAG_TEXT_COLOR_DEFAULT = "#000000";
    public static final String TAG_TEXT_COLOR_SELECTED_DEFAULT = "#ffffff";
    @JsonProperty("label")
    private String tagLabel;
    @JsonProperty("selected")
    private boolean selected;
    @JsonProperty("color")
    private String color;
    @JsonProperty("text_color")
    private JsonNode textColor;
    @JsonProperty("action")
    private ActionElementImpl action;

    @Override
    public String getLabel() {
        return tagLabel;
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    /**
     * Mutates this instance in place; the view recolors every chip from these flags after a click.
     */
    @Override
    public void selected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public String getBackgroundColor() {
        return color;
    }

    @Override
    public String getTextSelectedColor() {
        if (textColor != null) {
            // path() yields a missing node rather than null for an absent key, and asText(default)
            // returns the default for missing or explicit-null nodes, so {"default":"#111111"}
            // still gives TAG_TEXT_COLOR_SELECTED_DEFAULT here.
            return textColor.path("selected").asText(TAG_TEXT_COLOR_SELECTED_DEFAULT);
        } else {
            return TAG_TEXT_COLOR_SELECTED_DEFAULT;
        }
    }

    @Override
    public String getTextDefaultColor() {
        if (textColor != null) {
            return textColor.path("default").asText(TAG_TEXT_COLOR_DEFAULT);
        } else {
            return TAG_TEXT_COLOR_DEFAULT;
        }
    }

    @Override
    public ActionElementImpl getAction() {
        return action;
    }

    @VisibleForTesting
    public void setTextColor(JsonNode textColor) {
        this.textColor = textColor;
    }
}
