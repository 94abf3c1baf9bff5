package com.prirero.android.models.agenda;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.prirero.android.adapters.recyclerviews.AgendaDayRecyclerAdapter;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * A row of an agenda day, read from the agenda nav doc's data source. The "type" picks the
 * subclass (regular, master, banner; a missing or unknown type gives a regular row) and the view
 * type (AgendaRowType). "actions" are nav events run on a tap; the last row of a page may carry
 * "next_page", the pagination info of the following page.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type", visible = true,
        defaultImpl = RegularAgendaRowInfo.class)
@JsonSubTypes({
        @JsonSubTypes.Type(value = RegularAgendaRowInfo.class, name = "regular"),
        @JsonSubTypes.Type(value = MasterAgendaRowInfo.class, name = "master"),
        @JsonSubTypes.Type(value = BannerAgendaRowInfo.class, name = "banner"),
})
public abstract class BaseAgendaRowInfo implements Serializable, AgendaDayRecyclerAdapter.AgendaBinder {
    private static final long serialVersionUID = -1029371939127370718L;

    @JsonProperty("id")
    protected String id;

    @JsonProperty("type")
    protected String rowType;

    @JsonProperty("start")
    protected String start;

    @JsonProperty("end")
    protected String end;

    @JsonProperty("title")
    protected String title;

    @JsonProperty("subtitle")
    protected String subtitle;

    @JsonProperty("actions")
    protected List<Map<String, Object>> actions;

    @JsonProperty("next_page")
    protected Map<String, Object> nextPage;

    /**
     * Never null: a row without an id gives "".
     */
    public String getId() {
        return id != null ? id : "";
    }

    public String getRowType() {
        return rowType;
    }

    public String getStart() {
        return start;
    }

    public String getEnd() {
        return end;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public List<Map<String, Object>> getActions() {
        return actions;
    }

    public Map<String, Object> getNextPage() {
        return nextPage;
    }
}
