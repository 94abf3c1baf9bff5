package com.prirero.android.utils.analytics.properties;

/**
 * The properties every tracked event carries.
 */
public interface AnalyticEventProperty {

    String getEnvironment();

    String getEventId();

    String getParticipantId();

    String getBrand();
}
