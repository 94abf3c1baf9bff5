package com.prirero.android.utils.analytics.events;

import com.prirero.android.utils.analytics.properties.FilterEventProperty;

/** Filters used in the old agenda (true) or a list, and whether they changed. */
public class FilterEvent extends Event implements AnalyticEvent {

    private static final String FILTER_EVENT = "filter_evt";

    public FilterEvent(boolean oldAgenda, boolean filterAppliedOrChanged) {
        super(FILTER_EVENT);
        setProperty(new FilterEventProperty(oldAgenda, filterAppliedOrChanged));
    }
}
