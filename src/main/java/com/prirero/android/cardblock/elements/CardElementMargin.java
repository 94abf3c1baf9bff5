/*
 * Holds the four optional margins of a card element, bound by Jackson from the "margin" object.
 * Each side is null until the JSON or a presenter sets it, and presenters replace null sides with
 * their defaults before passing the object to a view.
 */
package com.prirero.android.cardblock.elements;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import java.io.Serializable;

/**
 * Margins of a card element in dp, read from the "margin" object of an element configuration.
 * A side left out of the JSON stays null; the presenters fill such sides with their defaults.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CardElementMargin implements Serializable {

    private static final long serialVersionUID = 3021455938760213441L;

    /**
     * Boxed Integer rather than int, so an absent "left" key stays null and a presenter can tell
     * "not configured" from an explicit 0.
     */
    @JsonProperty("left")
    private Integer leftMargin;

    @JsonProperty("top")
    private Integer topMargin;

    @JsonProperty("right")
    private Integer rightMargin;

    @JsonProperty("bottom")
    private Integer bottomMargin;

    public CardElementMargin() {
    }

    public Integer getLeftMargin() {
        return leftMargin;
    }

    /**
     * Takes a primitive int, so through these setters a side can be given a value but never reset
     * to null.
     */
    public void setLeftMargin(int leftMargin) {
        this.leftMargin = leftMargin;
    }

    public Integer getTopMargin() {
        return topMargin;
    }

    public void setTopMargin(int topMargin) {
        this.topMargin = topMargin;
    }

    public Integer getRightMargin() {
        return rightMargin;
    }

    public void setRightMargin(int rightMargin) {
        this.rightMargin = rightMargin;
    }

    public Integer getBottomMargin() {
        return bottomMargin;
    }

    public void setBottomMargin(int bottomMargin) {
        this.bottomMargin = bottomMargin;
    }

    @Override
    public String toString() {
        // Used for logging. A side that was never set prints as null, e.g.
        // CardElementMargin{left=8, top=null, right=8, bottom=null}.
        return MoreObjects.toStringHelper(this)
                .add("left", leftMargin)
                .add("top", topMargin)
                .add("right", rightMargin)
                .add("bottom", bottomMargin)
                .toString();
    }
}
