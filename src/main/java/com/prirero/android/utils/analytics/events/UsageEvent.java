package com.prirero.android.utils.analytics.events;

/**
 * Time spent in an event: started when the event is loaded and stopped when the user leaves it
 * (a second add of a UsageEvent).
 */
public class UsageEvent extends TimedEvent {

    private static final String USAGE_EVENT = "usage_evt";

    public UsageEvent() {
        super(USAGE_EVENT);
    }
}
