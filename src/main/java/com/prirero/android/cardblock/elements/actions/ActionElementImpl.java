/*
 * Binds one action of an actions row from JSON and applies defaults when the values are read, not
 * when they are parsed. The raw strings and numbers are stored as given. Each getter turns its
 * field into the typed value the view needs: size, colour, type and style each fall back when
 * missing or unusable.
 */
package com.prirero.android.cardblock.elements.actions;

import android.graphics.Color;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.prirero.android.cardblock.elements.text.TextElementStyleType;
import com.prirero.android.helpers.ThemeHelper;

import java.io.Serializable;

/**
 * One action read from JSON:
 * {"type": "label|icon|icon_with_label", "label": "...", "label_size": 14, "label_color": "#...",
 * "label_style": "bold", "icon_url": "...", "path": "script/path", "params": {...}}.
 * Missing label size, colour and style fall back to the defaults below.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ActionElementImpl implements ActionsElementContract.ActionElement, Serializable {

    private static final long serialVersionUID = 5550187286227452394L;

    /**
     * Label size in sp used when "label_size" is missing, zero or negative.
     */
    public static final int ACTION_LABEL_FONT_SIZE_DEFAULT_SP = 14;
    public static final String ACTION_LABEL_COLOR_DEFAULT = "#808080";

    @JsonProperty("type")
    private String actionType;

    @JsonProperty("label")
    private String actionLabelText;

    /**
     * Boxed so a missing "label_size" stays null and falls back in the getter below.
     */
    @JsonProperty("label_size")
    private Integer actionLabelFontSize;

    @JsonProperty("label_color")
    private String actionLabelColor;

    @JsonProperty("label_style")
    private String actionLabelFontStyle;

    @JsonProperty("icon_url")
    private String actionIconUrl;

    @JsonProperty("path")
    private String actionPath;

    /**
     * Kept as an untouched JSON tree and handed on as is with the path; null when "params" is
     * absent.
     */
    @JsonProperty("params")
    private JsonNode actionParams;

    @Override
    public ActionsElementContract.ActionType getActionType() {
        // A missing, misspelled or blank "type" maps to ActionType.UNKNOWN, never to null.
        return ActionsElementContract.ActionType.fromString(actionType);
    }

    @Override
    public String getActionLabelText() {
        return actionLabelText;
    }

    @Override
    public int getActionLabelFontSize() {
        // Only positive sizes are kept. For example, label_size 18 gives 18, while 0, -3 or a
        // missing value gives 14.
        return actionLabelFontSize != null && actionLabelFontSize > 0 ? actionLabelFontSize : ACTION_LABEL_FONT_SIZE_DEFAULT_SP;
    }

    @Override
    public int getActionLabelColor() {
        // The grey default is parsed on every call and serves both as the result for no colour and
        // as the fallback for ThemeHelper.
        int defaultColor = Color.parseColor(ACTION_LABEL_COLOR_DEFAULT);
        // A null or empty string returns the default without calling ThemeHelper.
        if (actionLabelColor == null || actionLabelColor.isEmpty()) {
            return defaultColor;
        }
        // Any other string goes to ThemeHelper, with the grey passed in as its fallback value.
        return ThemeHelper.getInstance().parseColor(actionLabelColor, defaultColor);
    }

    @Override
    public TextElementStyleType getActionLabelFontStyle() {
        // The raw "label_style" string is mapped by TextElementStyleType.fromString, including
        // when it is null.
        return TextElementStyleType.fromString(actionLabelFontStyle);
    }

    @Override
    public String getActionIconUrl() {
        return actionIconUrl;
    }

    @Override
    public String getActionPath() {
        return actionPath;
    }

    @Override
    public JsonNode getActionParams() {
        return actionParams;
    }
}
