package com.prirero.android.models.navdoc;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.prirero.android.models.DataSource;

import java.io.Serializable;

/**
 * The agenda: a calendar of days ("calendar_ds", read as the days and the selected one), the rows
 * of a day from the doc's own data source, optional filter categories ("filters_ds") and a search
 * term, and what to show when a day has no content or nothing matches.
 */
public class AgendaNavDoc extends NavDoc {
    private static final long serialVersionUID = 2240390553081216404L;

    @JsonProperty("calendar_ds")
    private DataSource calendarDs;

    @JsonProperty("filters_ds")
    private DataSource filtersDs;

    @JsonProperty("search_term")
    private String searchTerm;

    @JsonProperty("no_content")
    private EmptyStateData noContent;

    @JsonProperty("no_results")
    private EmptyStateData noResults;

    public DataSource getCalendarDs() {
        return calendarDs;
    }

    public DataSource getFiltersDs() {
        return filtersDs;
    }

    public String getSearchTerm() {
        return searchTerm;
    }

    /**
     * Never null.
     */
    public EmptyStateData getNoContent() {
        return noContent != null ? noContent : new EmptyStateData();
    }

    /**
     * Never null.
     */
    public EmptyStateData getNoResults() {
        return noResults != null ? noResults : new EmptyStateData();
    }

    /**
     * An empty state: an icon (a URL, or a path in the event database) and a translation key.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class EmptyStateData implements Serializable {
        private static final long serialVersionUID = -4046437826616430870L;

        @JsonProperty("icon")
        private String icon;

        @JsonProperty("label")
        private String label;

        public String getIcon() {
            return icon;
        }

        public String getLabel() {
            return label;
        }
    }
}
