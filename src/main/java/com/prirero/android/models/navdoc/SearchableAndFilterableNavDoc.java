package com.prirero.android.models.navdoc;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.prirero.android.models.FilterSettings;
import com.prirero.android.models.NoDataPlaceholder;

import java.util.List;

/**
 * A list nav doc that can be searched (the "search" template is rendered per row and matched
 * against the query; "search_term" pre-fills the query) and filtered ("filters").
 */
public class SearchableAndFilterableNavDoc extends RenderableNavDoc {
    private static final long serialVersionUID = -2310867813393659601L;

    @JsonProperty("searchable")
    private boolean searchable;

    @JsonProperty("search")
    private String searchTemplate;

    @JsonProperty("search_term")
    private String searchTerm;

    @JsonProperty("filters")
    private List<FilterSettings> filterSettings;

    @JsonProperty("nothing_found")
    private NoDataPlaceholder nothingFoundPlaceholder;

    @JsonProperty("nothing_match")
    private NoDataPlaceholder nothingMatchPlaceholder;

    /**
     * Searchable when flagged so, or when a search template is given.
     */
    public boolean isSearchable() {
        return searchable || (searchTemplate != null && !searchTemplate.isEmpty());
    }

    public String getSearchTemplate() {
        return searchTemplate;
    }

    public String getSearchTerm() {
        return searchTerm;
    }

    public List<FilterSettings> getFilterSettings() {
        return filterSettings;
    }

    public NoDataPlaceholder getNothingFoundPlaceholder() {
        return nothingFoundPlaceholder;
    }

    public NoDataPlaceholder getNothingMatchPlaceholder() {
        return nothingMatchPlaceholder;
    }
}
