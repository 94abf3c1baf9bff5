package com.prirero.android.utils.analytics.events;

import com.prirero.android.models.ActivationStats;
import com.prirero.android.utils.analytics.properties.ProcessActivationProperty;

/**
 * The first load of an event: the durations (kickbacks, replication, view calculation) from its
 * activation stats and whether the app went to the background meanwhile.
 */
public class ProcessActivationEvent extends Event implements AnalyticEvent {

    private static final String PROCESS_ACTIVATION_EVENT = "process_activation_evt";

    public ProcessActivationEvent(ActivationStats activationStats) {
        super(PROCESS_ACTIVATION_EVENT);
        ProcessActivationProperty property = new ProcessActivationProperty();
        if (activationStats.durations != null) {
            property.setKickbackDuration(activationStats.durations.kickbacks);
            property.setReplicationDuration(activationStats.durations.replication);
            property.setViewCalculationDuration(activationStats.durations.viewsCalculation);
        }
        property.setAppWasBackgrounded(activationStats.appWasBackgrounded);
        setProperty(property);
    }
}
