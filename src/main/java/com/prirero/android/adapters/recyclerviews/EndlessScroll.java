package com.prirero.android.adapters.recyclerviews;

import java.util.Map;

/**
 * A list that loads further pages as the user scrolls to its end.
 */
public interface EndlessScroll {

    /**
     * @return true while a page is being loaded; no further page is asked for then.
     */
    boolean isBusy();

    /**
     * Loads the page described by the pagination parameters (the "next_page" of the last block).
     */
    void loadMore(Map<String, Object> paginationParams);
}
