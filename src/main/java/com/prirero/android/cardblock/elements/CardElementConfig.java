package com.prirero.android.cardblock.elements;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * Shared part of every element configuration: the element's "margin" object (in dp). Null when
 * the JSON has none; the presenters then use their defaults.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class CardElementConfig implements Serializable {

    private static final long serialVersionUID = -2391658711934772047L;

    @JsonProperty("margin")
    private CardElementMargin cardElementMargin;

    public CardElementMargin getCardElementMargin() {
        return cardElementMargin;
    }

    public void setCardElementMargin(CardElementMargin cardElementMargin) {
        this.cardElementMargin = cardElementMargin;
    }
}
