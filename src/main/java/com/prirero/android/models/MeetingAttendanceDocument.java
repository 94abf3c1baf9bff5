/*
 * Stores one meeting attendance record as a document whose JSON fields carry the attendance value,
 * meeting id, owner, tenant list and timestamp. The fp_repl and fp_type fields start with fixed
 * values and have no setters, so new instances carry those values unless deserialized data
 * replaces them.
 */
package com.prirero.android.models;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.prirero.android.api.PrireRoDocument;

import java.util.List;

public class MeetingAttendanceDocument extends PrireRoDocument {

    private static final long serialVersionUID    = -5764686531317162303L;
    private static final String TAG = "MeetingAttendanceDocument";

    @JsonProperty("attendance")
    String attendance;
    @JsonProperty("meeting_id")
    String meetingId;
    @JsonProperty("fp_owner")
    String owner;
    @JsonProperty("fp_repl")
    String fp_repl = "safe";

    @JsonProperty("fp_type")
    String fpType = "meeting_attendance";

    @JsonProperty("fp_tenants")
    List<String> tenants;

    /**
     * Held as a plain int; this class sets no unit for it.
     */
    @JsonProperty("timestamp")
    int timestamp;

    @JsonIgnore
    public String getAttendance() { return attendance; }

    @JsonIgnore
    public String getMeetingId() { return meetingId; }

    @JsonIgnore
    public String getOwner() { return owner; }

    @JsonIgnore
    public List<String> getTenants() { return tenants; }

    @JsonIgnore
    public int getTimestamp() { return timestamp; }

    @JsonIgnore
    public void setAttendance(String dur) { attendance = dur; }

    @JsonIgnore
    public void setMeetingId(String id) { meetingId = id; }

    @JsonIgnore
    public void setOwner(String own) { owner = own; }

    @JsonIgnore
    public void setTenants(List<String> persons) { tenants = persons; }

    @JsonIgnore
    public void setTimestamp(int time) { timestamp = time; }


    /**
     * Prints attendance under the label "duration" and leaves out the meeting id and the fp
     * fields.
     */
    @JsonIgnore
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("duration", attendance)
                .add("owner", owner)
                .add("tenants", tenants)
                .add("timestamp", timestamp)
                .toString();
    }

}
