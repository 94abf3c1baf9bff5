/*
 * Holds a meeting as Jackson reads it, ignoring unknown properties and serializable so it can be
 * passed along as a whole. Fields without a value in the JSON keep their defaults: empty strings,
 * an empty participant list, a zero start time and a zero-length duration.
 */
package com.prirero.android.meeting.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The meeting being edited, as the new-meeting nav doc carries it in "meeting_data". start_time is
 * in seconds; participants are the raw recipient maps.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MeetingData implements Serializable {

    private static final long serialVersionUID = -3418927710519427405L;

    /**
     * No default, so this is null when the JSON has no "id".
     */
    @JsonProperty("id")
    private String meetingId;

    @JsonProperty("title")
    private String title = "";

    @JsonProperty("location")
    private String location = "";

    /**
     * Stays 0 when "start_time" is missing.
     */
    @JsonProperty("start_time")
    private long startTime;

    /**
     * The default keeps getDuration non-null unless the JSON sets an explicit null.
     */
    @JsonProperty("duration")
    private DurationMeeting duration = new DurationMeeting(0, "");

    @JsonProperty("notes")
    private String notes = "";

    @JsonProperty("participants")
    private List<Map<String, Object>> participants = new ArrayList<>();

    public String getMeetingId() {
        return meetingId;
    }

    public String getTitle() {
        return title;
    }

    public String getLocation() {
        return location;
    }

    public long getStartTime() {
        return startTime;
    }

    public DurationMeeting getDuration() {
        return duration;
    }

    public String getNotes() {
        return notes;
    }

    /**
     * Returns the field itself, so a caller that changes the list changes this object.
     */
    public List<Map<String, Object>> getParticipants() {
        return participants;
    }
}
