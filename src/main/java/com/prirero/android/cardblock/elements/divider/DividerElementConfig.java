/*
 * Binds a divider's colour string and thickness from JSON, along with the inherited margin. Both
 * values are left null when absent, for the presenter to default.
 */
package com.prirero.android.cardblock.elements.divider;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.prirero.android.cardblock.elements.CardElementConfig;

/**
 * Configuration of a divider element: its colour and thickness (dp).
 */
public class DividerElementConfig extends CardElementConfig {

    private static final long serialVersionUID = -4700466164906187046L;

    @JsonProperty("color")
    private String color;

    /**
     * Boxed so a missing "thickness" stays null instead of reading as 0.
     */
    @JsonProperty("thickness")
    private Integer thickness;

    public String getColor() {
        return color;
    }

    public Integer getThickness() {
        return thickness;
    }
}
