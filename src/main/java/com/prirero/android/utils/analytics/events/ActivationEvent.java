/*
 * Builds the analytics event recorded on activation, with the event id, person id and brand as its
 * properties.
 */
package com.prirero.android.utils.analytics.events;

import com.prirero.android.utils.analytics.properties.EventProperty;

/** An event installed on the device for the first time. */
public class ActivationEvent extends Event implements AnalyticEvent {

    /**
     * Event name under which this event is recorded.
     */
    private static final String ACTIVATION_EVENT = "activation_evt";

    public ActivationEvent(String eventId, String personId, String brand) {
        super(ACTIVATION_EVENT);
        // The person id is stored as the participant id of the property.
        EventProperty property = new EventProperty();
        property.setEventId(eventId);
        property.setParticipantId(personId);
        property.setBrand(brand);
        setProperty(property);
    }
}
