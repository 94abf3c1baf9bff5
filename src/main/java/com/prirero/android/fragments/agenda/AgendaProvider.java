package com.prirero.android.fragments.agenda;

import com.prirero.android.models.agenda.BaseAgendaRowInfo;
import com.prirero.android.models.ds.TypedSourceConsumer;
import com.prirero.android.models.navdoc.AgendaNavDoc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * What the agenda pager and its day pages need from the agenda screen: the enabled days, the rows
 * of one day (page by page) and the empty state. AgendaNavFragment implements it; the day pages
 * keep it, so it is Serializable.
 */
public interface AgendaProvider extends Serializable {

    /**
     * Time in millis of the last change of filters or search. Pages loaded before it are out of
     * date.
     */
    long getLastNarrowingTimestamp();

    /**
     * Number of enabled days, which is the number of pager pages.
     */
    int getNumberOfDays();

    /**
     * Calendar index of each enabled day, by pager position.
     */
    ArrayList<Integer> getCalendarIndices();

    /**
     * Loads the rows of the day at calendar index dayIndex. A null paginationInfo loads the first
     * page of that day.
     */
    void getAgendaRows(int dayIndex, Map<String, Object> paginationInfo, TypedSourceConsumer<List<BaseAgendaRowInfo>> consumer);

    AgendaNavDoc.EmptyStateData getEmptyStateData();
}
