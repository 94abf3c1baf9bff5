package com.prirero.android.utils.analytics.properties;

import com.google.common.base.Strings;
import com.prirero.android.BuildConfig;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.models.PrireRoEvent;

/**
 * The common properties, filled when the property is made: the environment (the active event's
 * stage, else the build type), the active event's id and analytics person id, and the app's
 * branding. Without an active event the ids are empty.
 */
public class EventProperty implements AnalyticEventProperty {

    private String environment = BuildConfig.BUILD_TYPE;
    private String eventId = "";
    private String participantId = "";
    private String brand = "";

    public EventProperty() {
        PrireRoApplication app = PrireRoApplication.getInstance();
        if (app == null) {
            return;
        }
        brand = Strings.nullToEmpty(app.getAppBranding());
        PrireRoEvent activeEvent = app.getActiveEvent();
        if (activeEvent != null) {
            eventId = Strings.nullToEmpty(activeEvent.getEventId());
            participantId = Strings.nullToEmpty(activeEvent.getMixPanelPidEventually());
            if (!Strings.isNullOrEmpty(activeEvent.getStage())) {
                environment = activeEvent.getStage();
            }
        }
    }

    @Override
    public String getEnvironment() {
        return environment;
    }

    @Override
    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    @Override
    public String getParticipantId() {
        return participantId;
    }

    public void setParticipantId(String participantId) {
        this.participantId = participantId;
    }

    @Override
    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }
}
