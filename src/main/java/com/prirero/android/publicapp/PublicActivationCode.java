package com.prirero.android.publicapp;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The public app's answer: the activation code of the event to install. Empty when absent.
 */
public class PublicActivationCode {

    @JsonProperty("code")
    private String code = "";

    public String getCode() {
        return code == null ? "" : code;
    }
}
