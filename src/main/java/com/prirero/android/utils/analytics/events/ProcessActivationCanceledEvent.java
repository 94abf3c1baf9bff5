package com.prirero.android.utils.analytics.events;

/** The first load of an event was left before it finished. */
public class ProcessActivationCanceledEvent extends Event implements AnalyticEvent {

    private static final String PROCESS_ACTIVATION_CANCELED_EVENT = "process_activation_canceled_evt";

    public ProcessActivationCanceledEvent() {
        super(PROCESS_ACTIVATION_CANCELED_EVENT);
    }
}
