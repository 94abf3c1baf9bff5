package com.prirero.android.utils.analytics.events;

import com.prirero.android.utils.analytics.properties.SearchEventProperty;

/** A search made in the old agenda (true) or a list. */
public class SearchEvent extends Event implements AnalyticEvent {

    private static final String SEARCH_EVENT = "search_evt";

    public SearchEvent(boolean oldAgenda) {
        super(SEARCH_EVENT);
        setProperty(new SearchEventProperty(oldAgenda));
    }
}
