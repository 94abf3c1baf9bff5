/*
 * Records how long the stages of an activation took, plus whether the app went to the background
 * during it, for the process-activation analytics event. The three stage durations are nullable
 * and are combined into an overall duration only when all three are known. The Mixpanel service
 * writes each of them under the constant keys.
 */
package com.prirero.android.utils.analytics.properties;

public class ProcessActivationProperty extends TimedProperty implements AnalyticEventProperty {

    public final static String OVERALL_DURATION_PROPERTY = "duration";
    public final static String KICKBACK_DURATION_PROPERTY = "kickback_duration";
    public final static String REPLICATION_DURATION_PROPERTY = "replication_duration";
    public final static String VIEWCALCULATION_DURATION_PROPERTY = "viewCalculation_duration";
    public final static String APP_WAS_BACKGROUNDED_PROPERTY = "app_was_backgrounded";

    private Integer replicationDuration;
    private Integer kickbackDuration;
    private Integer viewCalculationDuration;
    private Boolean appWasBackgrounded;

    public Integer getReplicationDuration() {
        return replicationDuration;
    }

    public void setReplicationDuration(Integer replicationDuration) {
        this.replicationDuration = replicationDuration;
    }

    public Integer getKickbackDuration() {
        return kickbackDuration;
    }

    public void setKickbackDuration(Integer kickbackDuration) {
        this.kickbackDuration = kickbackDuration;
    }

    public Integer getViewCalculationDuration() {
        return viewCalculationDuration;
    }

    public void setViewCalculationDuration(Integer viewCalculationDuration) {
        this.viewCalculationDuration = viewCalculationDuration;
    }

    /**
     * The field is unboxed to boolean, so setAppWasBackgrounded must have been given a non-null
     * value before this is called.
     */
    public boolean wasAppBackgrounded() {
        return appWasBackgrounded;
    }

    public void setAppWasBackgrounded(Boolean appWasBackgrounded) {
        this.appWasBackgrounded = appWasBackgrounded;
    }

    /**
     * Sums the stages only when all three are set. For example, kickback 100, replication 250 and
     * view calculation 50 give 400. If any one is null the result is null, and the overall
     * duration is then not reported.
     */
    public Integer getOverallDuration() {
        if (kickbackDuration != null && replicationDuration != null && viewCalculationDuration != null ) {
            return kickbackDuration + replicationDuration + viewCalculationDuration;
        }
        return null;
    }

}
