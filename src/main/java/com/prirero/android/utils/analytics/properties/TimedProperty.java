package com.prirero.android.utils.analytics.properties;

/** Properties of an event that lasts: its duration in seconds. */
public class TimedProperty extends EventProperty implements AnalyticEventProperty {

    private long duration;

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }
}
