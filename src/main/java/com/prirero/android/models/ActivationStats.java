/*
 * Records statistics about one activation run as a document for storage. It has preset type and
 * replication markers, owner and event ids, the network type, flags about snapshots and
 * backgrounding, and a nested set of durations filled in through setDurations.
 */
package com.prirero.android.models;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.prirero.android.api.PrireRoDocument;

import java.io.Serializable;

public class ActivationStats extends PrireRoDocument {

    /**
     * Preset on every new instance, so each stats document carries the same type and replication
     * values unless they are overwritten.
     */
    @JsonProperty("fp_type")
    public String fpType = "actstats";
    @JsonProperty("fp_xrepl")
    public String fpXrepl = "nodev";
    @JsonProperty("fp_owner")
    public String fpOwner;
    @JsonProperty("event_uuid")
    public String eventUuid;
    @JsonProperty("network_type")
    public String networkType;
    /**
     * Boxed so it can stay null, unlike the primitive appWasBackgrounded, which defaults to false.
     */
    @JsonProperty("db_snapshot")
    public Boolean dbSnapshot;
    @JsonProperty("app_was_backgrounded")
    public boolean appWasBackgrounded;
    @JsonProperty("durations")
    public Durations durations;

    /**
     * A non-static inner class, so each instance is tied to an enclosing ActivationStats;
     * setDurations creates it from the outer object. The boxed Integer fields allow any step to be
     * null.
     */
    public class Durations implements Serializable {
        @JsonProperty("kickbacks") public Integer kickbacks;
        @JsonProperty("replication") public Integer replication;
        @JsonProperty("views_calculation") public Integer viewsCalculation;

        public Durations(Integer kickbacks, Integer replication, Integer viewsCalculation) {
            this.kickbacks = kickbacks;
            this.replication = replication;
            this.viewsCalculation = viewsCalculation;
        }
    }

    /**
     * Replaces any earlier durations object as a whole instead of updating single values.
     */
    public void setDurations(Integer kickbacks, Integer replication, Integer viewsCalculation) {
        this.durations = new Durations(kickbacks, replication, viewsCalculation);
    }
}
