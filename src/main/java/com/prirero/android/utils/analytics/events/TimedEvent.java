/*
 * Event whose property is a TimedProperty, so AnalyticManager can set a duration, and whose
 * equality and hash come from its name alone.
 */
package com.prirero.android.utils.analytics.events;

import com.google.common.base.Objects;
import com.prirero.android.utils.analytics.properties.TimedProperty;

public class TimedEvent extends Event implements AnalyticEvent {
    public TimedEvent(String eventName) {
        super(eventName);
        super.setProperty(new TimedProperty());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof TimedEvent))
            return false;
        final TimedEvent other = (TimedEvent) obj;
        // Any two timed events with the same name count as one timer in AnalyticManager, whatever
        // their properties.
        return Objects.equal(this.getEventName(), other.getEventName());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getEventName());
    }
}
