/*
 * Holds the two action lists of an actions row as Jackson reads them, with the shared margin
 * inherited from CardElementConfig.
 */
package com.prirero.android.cardblock.elements.actions;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.prirero.android.cardblock.elements.CardElementConfig;

import java.util.List;

/**
 * Configuration of an actions row: the actions aligned left and those aligned right.
 */
public class ActionsElementConfig extends CardElementConfig {

    private static final long serialVersionUID = 1742004829216018071L;

    /**
     * Null when the key is absent. The presenter treats null and an empty list the same and hides
     * that side.
     */
    @JsonProperty("left_actions")
    private List<ActionElementImpl> leftActions;

    @JsonProperty("right_actions")
    private List<ActionElementImpl> rightActions;

    public List<ActionElementImpl> getLeftActions() {
        return leftActions;
    }

    public List<ActionElementImpl> getRightActions() {
        return rightActions;
    }
}
