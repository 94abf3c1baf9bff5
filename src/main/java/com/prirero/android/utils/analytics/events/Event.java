/*
 * Basic analytic event: a name plus a property object, which starts as an EventProperty and is
 * replaced by subclasses such as timed and login events. AnalyticManager rejects events with an
 * empty name and passes the whole event to each service.
 */
package com.prirero.android.utils.analytics.events;

import com.prirero.android.utils.analytics.properties.AnalyticEventProperty;
import com.prirero.android.utils.analytics.properties.EventProperty;

/**
 * Holds all Properties for an analytic
 */
public class Event implements AnalyticEvent {
    private String eventName;
    private AnalyticEventProperty properties;

    public Event(String name) {
        eventName = name;
        properties = new EventProperty();
    }

    @Override
    public AnalyticEventProperty getProperty() {
        return properties;
    }

    @Override
    public void setProperty(AnalyticEventProperty eventProperty) {
        properties = eventProperty;
    }

    @Override
    public String getEventName() {
        return eventName;
    }

    @Override
    public void setEventName(String eventName) {
        this.eventName = eventName;
    }
}
