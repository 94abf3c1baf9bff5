package com.prirero.android.utils.analytics.events;

import com.prirero.android.utils.analytics.properties.TimedProperty;

/**
 * An event that lasts until the next timed event starts: AnalyticManager then tracks it with the
 * time in between.
 */
public class PendingEvent extends Event implements AnalyticEvent {

    public PendingEvent(String name) {
        super(name);
        setProperty(new TimedProperty());
    }
}
