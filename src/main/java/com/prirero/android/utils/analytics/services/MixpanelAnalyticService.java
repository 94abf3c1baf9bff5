/*
 * Sends the app's analytics events to Mixpanel. startService resolves a token, obtains a
 * MixpanelAPI instance for it and sets the enabled flag. track routes each event by its class to a
 * method that fills a JSONObject with that event's own properties. trackWithProps then adds the
 * environment, event id, participant id and branding, and trackWithMixpanelApi sends the result
 * only while enabled. Before each send the token is resolved again, and the held instance is
 * replaced when the token differs. stopService clears the flag and flushes.
 */
package com.prirero.android.utils.analytics.services;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.google.common.base.Strings;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.utils.PrireRoLog;
import com.prirero.android.utils.analytics.events.AnalyticEvent;
import com.prirero.android.utils.analytics.events.CustomEvent;
import com.prirero.android.utils.analytics.events.Event;
import com.prirero.android.utils.analytics.events.FilterEvent;
import com.prirero.android.utils.analytics.events.HomeEvent;
import com.prirero.android.utils.analytics.events.LegalRequirementEvent;
import com.prirero.android.utils.analytics.events.LoginEvent;
import com.prirero.android.utils.analytics.events.NavEvent;
import com.prirero.android.utils.analytics.events.OpenSourceEvent;
import com.prirero.android.utils.analytics.events.PinActivationEvent;
import com.prirero.android.utils.analytics.events.ProcessActivationEvent;
import com.prirero.android.utils.analytics.events.SearchEvent;
import com.prirero.android.utils.analytics.events.ShareDocumentEvent;
import com.prirero.android.utils.analytics.events.UsageEvent;
import com.prirero.android.utils.analytics.properties.FilterEventProperty;
import com.prirero.android.utils.analytics.properties.LegalRequirementProperty;
import com.prirero.android.utils.analytics.properties.LoginProperty;
import com.prirero.android.utils.analytics.properties.NavProperty;
import com.prirero.android.utils.analytics.properties.ProcessActivationProperty;
import com.prirero.android.utils.analytics.properties.SearchEventProperty;
import com.prirero.android.utils.analytics.properties.ShareDocumentProperty;
import com.prirero.android.utils.analytics.properties.TimedProperty;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * This class implements analytic service with Mixpanel
 */
public class MixpanelAnalyticService implements AnalyticService {
    private static final String TAG = MixpanelAnalyticService.class.getSimpleName();
    private static final String DEV_BRANDING = "dev";
    private static final String TESTLIO_BRANDING = "testlio";
    public static final String MIXPANEL_DEFAULT_TOKEN = "YOUR_MIXPANEL_DEFAULT_TOKEN";
    private static final String MIXPANEL_DEV_TOKEN = "YOUR_MIXPANEL_DEV_TOKEN";

    private Context context;
    private MixpanelAPI mixpanelApi;
    /**
     * Token that mixpanelApi was created with; each send compares the freshly resolved token
     * against it.
     */
    private String currentMixpanelToken;
    /**
     * Gates every send: set by startService and enableService, and cleared by stopService and
     * disableService.
     */
    private boolean isEnabled;
    /**
     * Captured once at construction. Its branding and active event are read on every token lookup
     * and anonymization check.
     */
    private PrireRoApplication prireRoApplication = PrireRoApplication.getInstance();

    /**
     * The context is stored even when startup fails. An empty token leaves the service disabled
     * and returns false. Otherwise the flag is enabled before the null check, so the result is
     * true only when an API instance was actually obtained.
     */
    @Override
    public boolean startService(Context context) {
        this.context = context;
        String mixPanelToken = getMixpanelToken();
        if (!mixPanelToken.isEmpty()) {
            setMixpanelApi(mixPanelToken);
            enableService();
            if (mixpanelApi != null) {
                PrireRoLog.v(TAG, "Mixpanel service started");
                return true;
            }
        }
        return false;
    }

    /**
     * Branding is checked first and case-insensitively, so "dev" or "Testlio" branding uses the
     * dev token even while an event is active. With no active event the default token is used.
     * Otherwise the token comes from the active event's analytics settings.
     */
    @NonNull
    private String getMixpanelToken() {
        PrireRoEvent activeEvent = prireRoApplication.getActiveEvent();
        String mixPanelToken;
        if (prireRoApplication.getAppBranding().equalsIgnoreCase(DEV_BRANDING) || prireRoApplication.getAppBranding().equalsIgnoreCase(TESTLIO_BRANDING)) {
            mixPanelToken = MIXPANEL_DEV_TOKEN;
        } else if (activeEvent == null) {
            mixPanelToken = MIXPANEL_DEFAULT_TOKEN;
        } else {
            mixPanelToken = activeEvent.getSettingsDocument().getAnalyticsSetting().getMixpanelToken();
        }
        return mixPanelToken;
    }

    /**
     * Relies on the context stored by startService. It records the token so that
     * changeDefaultTokenIfNeeded can tell when the instance must be replaced.
     */
    private void setMixpanelApi(String mixPanelToken) {
        mixpanelApi = MixpanelAPI.getInstance(context, mixPanelToken);
        currentMixpanelToken = mixPanelToken;
        PrireRoLog.v(TAG, "set Mixpanel token");
    }

    /**
     * The flag is cleared before flushing, so later track calls return false. This returns false,
     * and does nothing, if no API instance was ever created.
     */
    @Override
    public boolean stopService() {
        if (mixpanelApi != null) {
            disableService();
            mixpanelApi.flush();
            PrireRoLog.v(TAG, "Mixpanel service stopped");
            return true;
        }
        return false;
    }

    /**
     * The first matching instanceof check wins, so an event class that extends one tested earlier
     * is routed to the earlier branch. A null event returns false. Any unlisted event type gets
     * only the common properties through trackEvent.
     */
    @Override
    public boolean track(Event event) {
        if (event != null) {
            boolean hasPropertyBeenTracked;

            if (event instanceof UsageEvent) {
                hasPropertyBeenTracked = trackUsageEvent((UsageEvent) event);
            } else if (event instanceof NavEvent) {
                hasPropertyBeenTracked = trackNavEvent((NavEvent) event);
            } else if (event instanceof HomeEvent) {
                hasPropertyBeenTracked = trackHomeEvent((HomeEvent) event);
            } else if (event instanceof ProcessActivationEvent) {
                hasPropertyBeenTracked = trackProcessEvent((ProcessActivationEvent) event);
            } else if (event instanceof LoginEvent) {
                hasPropertyBeenTracked = trackLoginEvent((LoginEvent) event);
            } else if (event instanceof PinActivationEvent) {
                hasPropertyBeenTracked = trackPinActivationEvent((PinActivationEvent) event);
            } else if (event instanceof ShareDocumentEvent) {
                hasPropertyBeenTracked = trackSharedDocumentEvent((ShareDocumentEvent) event);
            } else if (event instanceof CustomEvent) {
                hasPropertyBeenTracked = trackCustomEvent((CustomEvent) event);
            } else if (event instanceof FilterEvent) {
                hasPropertyBeenTracked = trackFilterEvent((FilterEvent) event);
            } else if (event instanceof SearchEvent) {
                hasPropertyBeenTracked = trackSearchEvent((SearchEvent) event);
            } else if (event instanceof OpenSourceEvent) {
                hasPropertyBeenTracked = trackOpenSourceEvent((OpenSourceEvent) event);
            } else if (event instanceof LegalRequirementEvent) {
                hasPropertyBeenTracked = trackLegalRequirementEvent((LegalRequirementEvent) event);
            } else {
                hasPropertyBeenTracked = trackEvent(event);
            }

            return hasPropertyBeenTracked;
        }
        return false;
    }

    // private track methods for each event
    private boolean trackUsageEvent(UsageEvent event) {
        // Casts the property without checking its type. A property that is not a TimedProperty
        // throws ClassCastException, which is not caught here.
        JSONObject propsJson = new JSONObject();
        try {
            propsJson.put("duration", ((TimedProperty) event.getProperty()).getDuration());
        } catch (JSONException e) {
            PrireRoLog.w(TAG, "trackUsageEvent propsJson exception: " + e.toString());
            return false;
        }
        return trackWithProps(event, propsJson);
    }

    @VisibleForTesting
    public boolean trackNavEvent(NavEvent event) {
        // Returns true so the caller sees success even though nothing is sent.
        if (((NavProperty) event.getProperty()).isDoNotTrack())
            return true;
        JSONObject propsJson = new JSONObject();
        NavProperty property = (NavProperty) event.getProperty();
        try {
            // In org.json, putting a null value removes the key, so an unset id, document id, type
            // or connection mode is simply absent from the payload.
            propsJson.put("duration", property.getDuration());
            propsJson.put(NavProperty.ID_PROPERTY, property.getId());
            propsJson.put(NavProperty.DOCUMENT_ID_PROPERTY, property.getDocumentId());
            propsJson.put(NavProperty.DOCUMENT_TYPE_PROPERTY, property.getDocumentType());
            propsJson.put(NavProperty.CONNECTION_STATUS_PROPERTY, property.getConnectionMode());
            // The optional details are added only when meaningful: a positive load duration and
            // non-empty strings.
            if (property.getDsLoadDuration() > 0) {
                propsJson.put(NavProperty.DS_DURATION_PROPERTY, property.getDsLoadDuration());
            }
            if (!Strings.isNullOrEmpty(property.getDsType())) {
                propsJson.put(NavProperty.DS_TYPE_PROPERTY, property.getDsType());
            }
            if (!Strings.isNullOrEmpty(property.getAsPath())) {
                propsJson.put(NavProperty.AS_PATH_PROPERTY, property.getAsPath());
            }
            if (!Strings.isNullOrEmpty(property.getRequestUrl())) {
                propsJson.put(NavProperty.REQUEST_URL_PROPERTY, property.getRequestUrl());
            }
        } catch (JSONException e) {
            PrireRoLog.w(TAG, "trackNavEvent propsJson exception: " + e.toString());
            return false;
        }
        return trackWithProps(event, propsJson);
    }

    @VisibleForTesting
    public boolean trackHomeEvent(HomeEvent event) {
        // Home events carry a NavProperty and the same opt-out. They report the same five base
        // keys as nav events but none of the optional details.
        if (((NavProperty) event.getProperty()).isDoNotTrack())
            return true;
        JSONObject propsJson = new JSONObject();
        try {
            propsJson.put("duration", ((NavProperty) event.getProperty()).getDuration());
            propsJson.put(NavProperty.ID_PROPERTY, ((NavProperty) event.getProperty()).getId());
            propsJson.put(NavProperty.DOCUMENT_ID_PROPERTY, ((NavProperty) event.getProperty()).getDocumentId());
            propsJson.put(NavProperty.DOCUMENT_TYPE_PROPERTY, ((NavProperty) event.getProperty()).getDocumentType());
            propsJson.put(NavProperty.CONNECTION_STATUS_PROPERTY, ((NavProperty) event.getProperty()).getConnectionMode());
        } catch (JSONException e) {
            PrireRoLog.w(TAG, "trackNavEvent propsJson exception: " + e.toString());
            return false;
        }
        return trackWithProps(event, propsJson);
    }

    private boolean trackProcessEvent(ProcessActivationEvent event) {
        JSONObject propsJson = new JSONObject();
        try {
            // getOverallDuration is null unless all three stages are set, and putting null drops
            // the key. For example, a missing replication duration leaves "duration" out while the
            // other stages are still written.
            propsJson.put(ProcessActivationProperty.OVERALL_DURATION_PROPERTY, ((ProcessActivationProperty) event.getProperty()).getOverallDuration());
            propsJson.put(ProcessActivationProperty.KICKBACK_DURATION_PROPERTY, ((ProcessActivationProperty) event.getProperty()).getKickbackDuration());
            propsJson.put(ProcessActivationProperty.REPLICATION_DURATION_PROPERTY, ((ProcessActivationProperty) event.getProperty()).getReplicationDuration());
            propsJson.put(ProcessActivationProperty.VIEWCALCULATION_DURATION_PROPERTY, ((ProcessActivationProperty) event.getProperty()).getViewCalculationDuration());
            // Unboxes the stored Boolean, so a property whose backgrounded flag was never set
            // throws NullPointerException here. That exception is not caught.
            propsJson.put(ProcessActivationProperty.APP_WAS_BACKGROUNDED_PROPERTY, ((ProcessActivationProperty) event.getProperty()).wasAppBackgrounded());
        } catch (JSONException e) {
            PrireRoLog.w(TAG, "trackProcessEvent propsJson exception: " + e.toString());
            return false;
        }
        return trackWithProps(event, propsJson);
    }

    private boolean trackLoginEvent(LoginEvent event) {
        JSONObject propsJson = new JSONObject();
        try {
            // Both the type and the state must be non-null, since their id fields are read
            // directly.
            propsJson.put(LoginProperty.TYPE_PROPERTY, ((LoginProperty) event.getProperty()).getType().id);
            propsJson.put(LoginProperty.STATE_PROPERTY, ((LoginProperty) event.getProperty()).getState().id);
            // The error code is written only when one was set, so successful logins carry no
            // error_code key.
            if (((LoginProperty) event.getProperty()).getErrorCode() != null) {
                propsJson.put(LoginProperty.ERROR_CODE_PROPERTY, ((LoginProperty) event.getProperty()).getErrorCode());
            }
        } catch (JSONException e) {
            PrireRoLog.w(TAG, "trackActivationEvent propsJson exception: " + e.toString());
            return false;
        }
        return trackWithProps(event, propsJson);
    }

    @VisibleForTesting
    public boolean trackPinActivationEvent(PinActivationEvent event) {
        // The object comes from the overridable createJSONObject, and JSON failures are reported
        // through logWarning rather than PrireRoLog. Otherwise the payload matches that of
        // trackLoginEvent.
        JSONObject propsJson = createJSONObject();
        try {
            LoginProperty property = (LoginProperty) event.getProperty();
            propsJson.put(LoginProperty.TYPE_PROPERTY, property.getType().id);
            propsJson.put(LoginProperty.STATE_PROPERTY, property.getState().id);
            if (((LoginProperty) event.getProperty()).getErrorCode() != null) {
                propsJson.put(LoginProperty.ERROR_CODE_PROPERTY, ((LoginProperty) event.getProperty()).getErrorCode());
            }
        } catch (JSONException e) {
            logWarning(e);
            return false;
        }
        return trackWithProps(event, propsJson);
    }

    private boolean trackSharedDocumentEvent(ShareDocumentEvent event) {
        JSONObject propsJson = new JSONObject();
        try {
            propsJson.put("document_id", ((ShareDocumentProperty) event.getProperty()).getDocumentId());
        } catch (JSONException e) {
            PrireRoLog.w(TAG, "trackSharedDocumentEvent propsJson exception: " + e.toString());
            return false;
        }
        return trackWithProps(event, propsJson);
    }

    @VisibleForTesting
    public JSONObject createJSONObject() {
        return new JSONObject();
    }

    private boolean trackCustomEvent(CustomEvent event) {
        // Uses the event's own JSONObject as the payload. The common keys are then put into that
        // same object.
        return trackWithProps(event, event.getCustomProperties());
    }

    private boolean trackFilterEvent(FilterEvent event) {
        JSONObject propsJson = new JSONObject();
        try {
            propsJson.put("is_old_agenda", ((FilterEventProperty) event.getProperty()).isOldAgenda());
            propsJson.put("filters_applied_or_changed", ((FilterEventProperty) event.getProperty()).isFilterAppliedOrChanged());
        } catch (JSONException e) {
            PrireRoLog.w(TAG, "trackFilterEvent propsJson exception: " + e.toString());
            return false;
        }
        return trackWithProps(event, propsJson);
    }

    private boolean trackSearchEvent(SearchEvent event) {
        JSONObject propsJson = new JSONObject();
        try {
            propsJson.put("is_old_agenda", ((SearchEventProperty) event.getProperty()).isOldAgenda());
        } catch (JSONException e) {
            PrireRoLog.w(TAG, "trackSearchEvent propsJson exception: " + e.toString());
            return false;
        }
        return trackWithProps(event, propsJson);
    }

    @VisibleForTesting
    public boolean trackOpenSourceEvent(OpenSourceEvent event) {
        // Open-source events honour the same opt-out but report only the duration, id and document
        // id.
        if (((NavProperty) event.getProperty()).isDoNotTrack())
            return true;
        JSONObject propsJson = new JSONObject();
        try {
            propsJson.put("duration", ((NavProperty) event.getProperty()).getDuration());
            propsJson.put(NavProperty.ID_PROPERTY, ((NavProperty) event.getProperty()).getId());
            propsJson.put(NavProperty.DOCUMENT_ID_PROPERTY, ((NavProperty) event.getProperty()).getDocumentId());
        } catch (JSONException e) {
            PrireRoLog.w(TAG, "trackOpenSourceEvent propsJson exception: " + e.toString());
            return false;
        }
        return trackWithProps(event, propsJson);
    }

    private boolean trackLegalRequirementEvent(LegalRequirementEvent event) {
        JSONObject propsJson = new JSONObject();
        try {
            propsJson.put("is_from_class", ((LegalRequirementProperty) event.getProperty()).isFromClass());
        } catch (JSONException e) {
            PrireRoLog.w(TAG, "trackLegalRequirementEvent propsJson exception: " + e.toString());
            return false;
        }
        return trackWithProps(event, propsJson);
    }

    /**
     * Fallback for unrecognised event types: the payload holds only the common keys that
     * trackWithProps adds.
     */
    private boolean trackEvent(Event event) {
        JSONObject propsJson = new JSONObject();
        return trackWithProps(event, propsJson);
    }

    // helper methods
    @VisibleForTesting
    public boolean trackWithProps(AnalyticEvent event, JSONObject propsJson) {
        // The common keys are put after the event-specific ones, so they overwrite any same-named
        // key already in the payload.
        try {
            // add env, eid, pid and branding properties
            propsJson.put("env", event.getProperty().getEnvironment());
            propsJson.put("eid", event.getProperty().getEventId());
            // The participant id is left out while the active event's settings ask for
            // anonymization.
            if (!isAnonymized())
                propsJson.put("pid", event.getProperty().getParticipantId());
            propsJson.put("branding", event.getProperty().getBrand());
        } catch (JSONException e) {
            PrireRoLog.w(TAG, "track propsJson exception: " + e.toString());
            return false;
        }
        // The event's name becomes the Mixpanel event name. The result is false if the service is
        // disabled or the token is empty.
        return trackWithMixpanelApi(event.getEventName(), propsJson);
    }

    private boolean trackWithMixpanelApi(String eventMessage, JSONObject propsJson) {
        // When disabled, this returns false without resolving a token or touching the API.
        if (isEnabled) {
            // Resolved on every send, so a change of active event or branding after startup takes
            // effect on the next event.
            String mixpanelToken = getMixpanelToken();
            if (!mixpanelToken.isEmpty()) {
                // Any token other than the one currently held re-fetches the API instance before
                // sending. The same token keeps the current instance.
                changeDefaultTokenIfNeeded(mixpanelToken);
                mixpanelApi.track(eventMessage, propsJson);
                PrireRoLog.v(TAG, "trackWithMixpanelAPI - message: " + eventMessage);
                return true;
            } else {
                // Nothing is sent and the event is reported as not tracked.
                PrireRoLog.w(TAG, "Mixpanel token is empty, could not track!");
            }
        }
        return false;
    }

    private void changeDefaultTokenIfNeeded(String mixPanelToken) {
        // Compared with the token of the held instance, so switching back to the default token
        // also replaces it.
        if (!mixPanelToken.equals(currentMixpanelToken)) {
            setMixpanelApi(mixPanelToken);
        }
    }

    /**
     * With no active event the data is not anonymized, so the participant id is sent.
     */
    private boolean isAnonymized() {
        PrireRoEvent activeEvent = prireRoApplication.getActiveEvent();
        if (activeEvent == null) {
            return false;
        }
        return activeEvent.getSettingsDocument().getAnalyticsSetting().isAnonymized();
    }

    /**
     * Only sets the flag. It does not create an API instance, so sending relies on one already
     * existing or being created by the token comparison.
     */
    @Override
    public void enableService() {
        isEnabled = true;
    }

    @Override
    public void disableService() {
        isEnabled = false;
    }

    @Override
    public boolean isEnabled() {
        return isEnabled;
    }

    @VisibleForTesting
    public void logWarning(Exception e) {
        Timber.w(e);
    }
}
