package com.prirero.android.models.navdoc;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.prirero.android.models.DataSource;

import java.io.Serializable;

/**
 * A paged list of blocks, which may be searched and filtered (filter categories from
 * "filters_ds").
 */
public class BlocksListNavDoc extends NavDoc {
    private static final long serialVersionUID = 8924370431409526001L;

    @JsonProperty("filters_ds")
    private DataSource filtersDs;

    @JsonProperty("searchable")
    private boolean searchable;

    @JsonProperty("search_term")
    private String searchTerm;

    public DataSource getFiltersDs() {
        return filtersDs;
    }

    public boolean isSearchable() {
        return searchable;
    }

    public String getSearchTerm() {
        return searchTerm;
    }

    /**
     * The divider between blocks: its type ("line" draws a line of the colour; other types only
     * leave space), colour and size (dp; 1 means one pixel).
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ListDivider implements Serializable {
        private static final long serialVersionUID = 3904716716813700213L;

        @JsonProperty("type")
        private String type;

        @JsonProperty("color")
        private String color;

        @JsonProperty("size")
        private int size = 1;

        public String getType() {
            return type;
        }

        public String getColor() {
            return color;
        }

        public int getSize() {
            return size;
        }
    }
}
