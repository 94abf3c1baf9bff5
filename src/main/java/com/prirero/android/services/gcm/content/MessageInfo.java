/*
 * Holds a notification's title and body, read by Jackson from the "message" object of a push or
 * built directly; the empty constructor lets Jackson create it before filling the fields.
 */
package com.prirero.android.services.gcm.content;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * The text of a notification: its title and body.
 */
public class MessageInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    @JsonProperty("title")
    private String title;

    @JsonProperty("body")
    private String body;

    public MessageInfo() {
    }

    public MessageInfo(String title, String body) {
        this.title = title;
        this.body = body;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }
}
