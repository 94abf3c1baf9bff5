package com.prirero.android.adapters.listviews;

/**
 * Told by a filtering adapter when a search or filter pass has finished, with what it found.
 */
public interface FilteringFinishedListener {

    enum FilterResult {
        /**
         * At least one row is left.
         */
        MATCH,
        /**
         * No row is left because of the selected filters.
         */
        NOTHING_MATCH_FILTERS,
        /**
         * No row is left because of the search text.
         */
        NOTHING_MATCH_SEARCH
    }

    void onFilteringFinished(FilterResult result);
}
