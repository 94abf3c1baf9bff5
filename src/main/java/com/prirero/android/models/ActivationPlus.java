package com.prirero.android.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * The extra pair an "activation plus" code asks for: which attendee field is checked (for example
 * "email") and the value the user typed. Both are sent with the activation request.
 */
public class ActivationPlus implements Serializable {
    private static final long serialVersionUID = 3658460208216406325L;

    @JsonProperty("pax_field")
    private String paxField;

    @JsonProperty("pax_value")
    private String paxValue;

    public ActivationPlus() {
    }

    public ActivationPlus(String paxField, String paxValue) {
        this.paxField = paxField;
        this.paxValue = paxValue;
    }

    public String getPaxField() {
        return paxField;
    }

    public String getPaxValue() {
        return paxValue;
    }
}
