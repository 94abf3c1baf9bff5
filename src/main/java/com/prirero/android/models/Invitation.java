package com.prirero.android.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * An invitation to an event as the directory service lists it (and as PrireRoEvent.toInvitation
 * describes an installed event). Dates are epoch seconds. An invitation may hold nested
 * invitations. Two invitations are equal when their activation code and event id are.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Invitation implements Serializable {
    private static final long serialVersionUID = 5502930584471215073L;

    @JsonProperty("actcode")
    public String actcode;

    @JsonProperty("eid")
    public String eid;

    @JsonProperty("pid")
    public String pid;

    @JsonProperty("name")
    public String name;

    @JsonProperty("start")
    public Long startDate;

    @JsonProperty("end")
    public Long endDate;

    @JsonProperty("timezone")
    public String timezone;

    @JsonProperty("cloudinstance")
    public String nodeUrl;

    @JsonProperty("category_id")
    public String categoryId;

    @JsonProperty("title")
    public Object title;

    @JsonProperty("subtitle")
    public Object subtitle;

    @JsonProperty("venue")
    public Object venue;

    @JsonProperty("stage")
    public String stage;

    @JsonProperty("invitations")
    public List<Invitation> invitations;

    public Invitation() {
    }

    /**
     * startMs and endMs are epoch milliseconds; they are kept as seconds like the served ones.
     */
    public Invitation(String actcode, String eid, String pid, String name, long startMs, long endMs,
                      String nodeUrl, String categoryId, Object title, Object subtitle, Object venue,
                      String stage) {
        this.actcode = actcode;
        this.eid = eid;
        this.pid = pid;
        this.name = name;
        this.startDate = TimeUnit.MILLISECONDS.toSeconds(startMs);
        this.endDate = TimeUnit.MILLISECONDS.toSeconds(endMs);
        this.nodeUrl = nodeUrl;
        this.categoryId = categoryId;
        this.title = title;
        this.subtitle = subtitle;
        this.venue = venue;
        this.stage = stage;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Invitation)) return false;
        Invitation other = (Invitation) o;
        return Objects.equal(actcode, other.actcode) && Objects.equal(eid, other.eid);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(actcode, eid);
    }
}
