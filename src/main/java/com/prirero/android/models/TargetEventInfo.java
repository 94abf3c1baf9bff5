package com.prirero.android.models;

/**
 * The event and person a notification is meant for.
 */
public class TargetEventInfo {
    private final String eventId;
    private final String personId;

    public TargetEventInfo(String eventId, String personId) {
        this.eventId = eventId;
        this.personId = personId;
    }

    /**
     * A null event gives null ids.
     */
    public TargetEventInfo(PrireRoEvent event) {
        this(event != null ? event.getEventId() : null, event != null ? event.getPersonId() : null);
    }

    public String getEventId() {
        return eventId;
    }

    public String getPersonId() {
        return personId;
    }
}
