package com.prirero.android.utils.analytics.properties;

/** Where filters were used (the old agenda or a list) and whether they changed. */
public class FilterEventProperty extends EventProperty implements AnalyticEventProperty {

    private final boolean oldAgenda;
    private final boolean filterAppliedOrChanged;

    public FilterEventProperty(boolean oldAgenda, boolean filterAppliedOrChanged) {
        this.oldAgenda = oldAgenda;
        this.filterAppliedOrChanged = filterAppliedOrChanged;
    }

    public boolean isOldAgenda() {
        return oldAgenda;
    }

    public boolean isFilterAppliedOrChanged() {
        return filterAppliedOrChanged;
    }
}
