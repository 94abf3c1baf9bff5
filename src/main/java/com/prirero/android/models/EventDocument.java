/*
 * Model for an event document whose JSON form comes only from annotated accessors, because field
 * auto-detection is off. It holds the event's description, allowed languages, time zone, test
 * flag, parent event and category id. The time zone travels as its ID string under "timezone" and
 * is rebuilt as a Joda DateTimeZone when the document is read.
 */
package com.prirero.android.models;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.prirero.android.api.PrireRoDocument;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTimeZone;

// Field auto-detection is disabled for Jackson; properties are declared through annotated accessors.
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE)
public class EventDocument extends PrireRoDocument {

    private static final long serialVersionUID = -1796786884472390971L;

    // Information about the event that should be easily accessible everywhere in the app.
    protected PrireRoEvent.EventDescriptionMap description;
    protected LinkedList<String> allowedLanguages;

    private List<Locale> allowedLocales = null;
    /**
     * Kept only in memory as a DateTimeZone. It reaches JSON through getEventTimeZonePersistent.
     */
    protected DateTimeZone eventTimeZone = null;

    @JsonProperty("test_event")
    public boolean isTestEvent = false;

    private String parentEvent;
    private String categoryId;

    @JsonProperty("description")
    public PrireRoEvent.EventDescriptionMap getDescription() {
        return description;
    }

    public void setDescription(PrireRoEvent.EventDescriptionMap description) {
        this.description = description;
    }

    @JsonIgnore
    public DateTimeZone getEventTimeZone() {
        return eventTimeZone;
    }

    @JsonProperty("languages")
    public List<String> getAllowedLanguages() {
        // When no languages are set this returns an immutable empty list, so callers can iterate
        // over it but cannot add to it.
        return allowedLanguages != null ? allowedLanguages : Collections.<String>emptyList();
    }

    public void setAllowedLanguages(LinkedList<String> allowedLanguages) {
        this.allowedLanguages = allowedLanguages;
    }

    /**
     * Package-private, yet still serialized because of the annotation. It writes the zone ID, such
     * as "Europe/Paris", or null when no zone is set.
     */
    @JsonProperty("timezone")
    String getEventTimeZonePersistent() {
        return eventTimeZone != null ? eventTimeZone.getID() : null;
    }

    /**
     * A null or empty ID leaves the current zone unchanged. An ID that Joda does not recognize
     * makes DateTimeZone.forID throw IllegalArgumentException.
     */
    void setEventTimeZonePersistent(String timeZoneID) {
        if (!Strings.isNullOrEmpty(timeZoneID)) {
            eventTimeZone = DateTimeZone.forID(timeZoneID);
        }
    }

    @JsonProperty("parent_event")
    public String getParentEvent() {
        return parentEvent;
    }

    @JsonProperty("category_id")
    public String getCategoryId() {
        return categoryId;
    }

    /**
     * Only the time zone and the description appear in the output.
     */
    @Override
    public String toString() {

        return MoreObjects.toStringHelper(this)
                .add("eventTimeZone", eventTimeZone)
                .add("description", description)
                .toString();
    }

}
