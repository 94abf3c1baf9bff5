/*
 * Describes busy time within a window for a list of people. The document holds the window's start
 * and end, the people, and a list of BusySlot entries. Each entry has its own bounds, invitees and
 * count of available people. SlotType classifies slots in memory only: BusySlot's type field is
 * excluded from JSON and starts as Other.
 */
package com.prirero.android.models;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.prirero.android.api.PrireRoDocument;

import java.io.Serializable;
import java.util.List;

public class MeetingBusySlots extends PrireRoDocument {

    private static final long serialVersionUID = 182664829680415425L;

    @JsonProperty("start_time")
    int start_time;

    @JsonProperty("end_time")
    int end_time;

    @JsonProperty("persons")
    List<String> persons;

    @JsonProperty("busy_slots")
    List<BusySlot> busy_slots;


    public List<BusySlot> getBusySlots() { return busy_slots; }
    public int getEndTime() { return end_time; }
    public List<String> getPeople() { return persons; }
    public int getStartTime() { return start_time; }

    public void setEndTime(int endTime) { end_time = endTime; }
    public void setPeople(List<String> lattendees) { persons = lattendees; }
    public void setStartTime(int startTime) { start_time = startTime; }


    public static class BusySlot implements Serializable {

        private static final long serialVersionUID = -5521799715590710004L;

        @JsonProperty("start_time")
        protected int start_time;

        @JsonProperty("end_time")
        protected int end_time;

        @JsonProperty("invitees")
        protected List<String> invitees;

        @JsonProperty("persons_available")
        protected int persons_available;

        /**
         * Set only through setSlotType; an entry read from JSON keeps Other.
         */
        @JsonIgnore
        protected SlotType type = SlotType.Other;

        /**
         * Example: a start of 1800 and an end of 5400 give 3600, in whatever unit the times are
         * stored.
         */
        public int getDuration() { return (end_time - start_time); }
        public int getEndTime() { return end_time; }
        public int getNumPersonsAvailable() { return persons_available; }
        public SlotType getSlotType() { return type; }
        public int getStartTime() { return start_time; }

        public void setEndTime(int unixTime) { end_time = unixTime; }
        public void setInvitees(List<String> persons) { invitees = persons; }
        public void setNumPersonsAvailable(int num) { persons_available = num; }
        public void setSlotType(SlotType slotType) { type = slotType; }
        public void setStartTime(int unixTime) { start_time = unixTime; }

        /**
         * Includes the in-memory slot type alongside the JSON fields.
         */
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("start_time", start_time)
                    .add("end_time", end_time)
                    .add("invitees", invitees)
                    .add("persons_available", persons_available)
                    .add("type", type)
                    .toString();
        }

    }

    public enum SlotType {
        PersonalMeeting("personalmeeting"),
        Hidden("hidden"),
        Other("other");

        String mType;

        SlotType(String type) { mType = type; }

        /**
         * Unlike AccountType.Type.fromString, this returns null, not a fallback constant, for a
         * null or unmatched string.
         */
        public static SlotType fromString(String type) {
            if (type != null) {
                for (SlotType slotype : SlotType.values()) {
                    if (slotype.mType.equals(type)) {
                        return slotype;
                    }
                }
            }
            return null;
        }
    }

}
