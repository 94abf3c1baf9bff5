package com.prirero.android.utils.analytics.properties;

/** Where a search was made: the old agenda or a list. */
public class SearchEventProperty extends EventProperty implements AnalyticEventProperty {

    private final boolean oldAgenda;

    public SearchEventProperty(boolean oldAgenda) {
        this.oldAgenda = oldAgenda;
    }

    public boolean isOldAgenda() {
        return oldAgenda;
    }
}
