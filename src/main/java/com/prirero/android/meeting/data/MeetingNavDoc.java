/*
 * Maps a meeting screen's JSON navigation document onto fields through Jackson, extending the
 * search-on-demand document with the participant, start-time and duration sub-documents, the send
 * action and any existing meeting data. The nested types hold the availability flag and the action
 * script, and Lombok generates the getters the presenter reads.
 */
package com.prirero.android.meeting.data;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.prirero.android.models.AppScriptInfo;
import com.prirero.android.models.navdoc.NavDoc;
import com.prirero.android.models.navdoc.SearchOnDemandNavDoc;

import java.io.Serializable;

import lombok.Getter;

public class MeetingNavDoc extends SearchOnDemandNavDoc {

    private static final long serialVersionUID = 8853620265682439211L;

    @JsonProperty("id")
    private String documentId = "";

    /**
     * Type id handling is turned off, so this subtype is read and written without any type
     * property in the JSON.
     */
    @JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
    public static class AvailabilityNavDoc extends NavDoc {
        @JsonProperty("edit_startdate_enabled")
        private Boolean editStartDateEnabled;

        /**
         * A missing or null "edit_startdate_enabled" value is read as false, never as an error.
         */
        public boolean isStartDateEnabled() {
            return editStartDateEnabled == null ? false : editStartDateEnabled.booleanValue();
        }
    }

    @JsonProperty("participants_list")
    @Getter
    private NavDoc participants;

    @JsonProperty("start_time")
    @Getter
    private NavDoc startTime;

    @JsonProperty("durations_list")
    @Getter
    private NavDoc durationsList;

    @JsonProperty("actions")
    @Getter
    private MeetingActions actions;

    @Getter
    public static class MeetingActions implements Serializable {

        private static final long serialVersionUID = 989803400879928978L;

        /**
         * Defaults to a fresh instance, so getActionButton stays non-null when "send_button" is
         * absent from the JSON.
         */
        @JsonProperty("send_button")
        @Getter
        private AppScriptInfo actionButton = new AppScriptInfo();
    }

    @JsonProperty("meeting_data")
    @Getter
    private MeetingData meetingData;

}
