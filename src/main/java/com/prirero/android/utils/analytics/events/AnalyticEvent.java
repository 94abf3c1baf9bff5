/*
 * Contract of an analytics event: a name and one property object, both readable and replaceable.
 */
package com.prirero.android.utils.analytics.events;

import com.prirero.android.utils.analytics.properties.AnalyticEventProperty;

/** A named event with its properties. */
public interface AnalyticEvent {

    /**
     * The single property object sent with the event.
     */
    AnalyticEventProperty getProperty();

    void setProperty(AnalyticEventProperty eventProperty);

    String getEventName();

    void setEventName(String eventName);
}
