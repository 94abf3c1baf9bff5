package com.prirero.android.models.agenda;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Map;

/**
 * A day of the agenda's calendar strip: its day of month, its weekday label, the text read out by
 * accessibility services, whether it can be picked, and the page info that loads its rows.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DayInfo implements Serializable {
    private static final long serialVersionUID = 2995830366787120617L;

    @JsonProperty("date")
    private int date;

    @JsonProperty("day_of_week")
    private String dayOfWeek;

    @JsonProperty("accessibility_text")
    private String accessibilityText;

    @JsonProperty("enabled")
    private boolean enabled = true;

    @JsonProperty("page")
    private Map<String, Object> paginationInfo;

    public int getDate() {
        return date;
    }

    public String getDayOfWeek() {
        return dayOfWeek;
    }

    /**
     * Falls back to the weekday and date.
     */
    public String getAccessibilityText() {
        return accessibilityText != null ? accessibilityText : dayOfWeek + " " + date;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * What the agenda's data source is given (as its "page" param) to load this day's rows.
     */
    public Map<String, Object> getPaginationInfo() {
        return paginationInfo;
    }
}
