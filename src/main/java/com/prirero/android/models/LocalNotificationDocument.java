/*
 * Document describing one local notification, with its title, subtitle, notify date, status, urls,
 * owner and timestamp. JSON names come only from the field annotations. Every accessor is marked
 * JsonIgnore, so no getter or setter adds or renames a property. fp_repl and fp_type start with
 * fixed defaults that the setters can replace.
 */
package com.prirero.android.models;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.prirero.android.api.PrireRoDocument;

import java.util.List;

public class LocalNotificationDocument extends PrireRoDocument {

    private static final String TAG = LocalNotificationDocument.class.getSimpleName();

    private static final long serialVersionUID = 2874890083994729243L;

    @JsonProperty("title")
    String title;

    @JsonProperty("subtitle")
    String subtitle;

    @JsonProperty("notify_date")
    int notifyDate;

    @JsonProperty("status")
    String status;

    @JsonProperty("urls")
    List<String> urls;

    @JsonProperty("fp_owner")
    String owner;

    /**
     * Stays "safe" unless setFpRepl changes it.
     */
    @JsonProperty("fp_repl")
    String fpRepl = "safe";

    /**
     * Marks what kind of document this is. It stays "local_notification" unless setFpType changes
     * it.
     */
    @JsonProperty("fp_type")
    String fpType = "local_notification";

    @JsonProperty("timestamp")
    int timestamp;

    /**
     * Reads the field that is serialized as fp_owner.
     */
    @JsonIgnore
    public String getFpOwner() {
        return owner;
    }

    @JsonIgnore
    public String getFpRepl() {
        return fpRepl;
    }

    @JsonIgnore
    public String getFpType() {
        return fpType;
    }

    @JsonIgnore
    public int getNotifyDate() {
        return notifyDate;
    }

    @JsonIgnore
    public String getStatus() {
        return status;
    }

    @JsonIgnore
    public String getSubtitle() {
        return subtitle;
    }

    @JsonIgnore
    public int getTimestamp() {
        return timestamp;
    }

    @JsonIgnore
    public String getTitle() {
        return title;
    }

    @JsonIgnore
    public List<String> getUrls() {
        return urls;
    }

    /**
     * Writes the field that is serialized as fp_owner, the same field getFpOwner reads.
     */
    @JsonIgnore
    public void setOwner(String owner) {
        this.owner = owner;
    }

    @JsonIgnore
    public void setFpRepl(String fpRepl) {
        this.fpRepl = fpRepl;
    }

    @JsonIgnore
    public void setFpType(String fpType) {
        this.fpType = fpType;
    }

    @JsonIgnore
    public void setNotifyDate(int notifyDate) {
        this.notifyDate = notifyDate;
    }

    @JsonIgnore
    public void setStatus(String status) {
        this.status = status;
    }

    @JsonIgnore
    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    @JsonIgnore
    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    @JsonIgnore
    public void setTitle(String title) {
        this.title = title;
    }

    @JsonIgnore
    public void setUrls(List<String> urls) {
        this.urls = urls;
    }
}
