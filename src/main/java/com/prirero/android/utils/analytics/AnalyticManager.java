/*
 * Collects analytic events and forwards them to every service in analyticServices, which
 * startServices fills with the Mixpanel service. Each event must have a non-empty name and the
 * active person must not have opted out. After that, plain events are sent at once, timed events
 * start a timer on their first add and are sent with a duration on the second, and one pending
 * event is held until the next new timed event starts. Timer state lives in analyticEvents and
 * pendingEventToFetch, keyed by event hash codes that double as TimeHelper labels. startServices
 * should run first, since track only reaches services already in the list.
 */
package com.prirero.android.utils.analytics;

import android.content.Context;
import android.util.SparseArray;

import androidx.annotation.VisibleForTesting;

import com.prirero.android.PrireRoApplication;
import com.prirero.android.helpers.TimeHelper;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.utils.PrireRoLog;
import com.prirero.android.utils.analytics.events.AnalyticEvent;
import com.prirero.android.utils.analytics.events.Event;
import com.prirero.android.utils.analytics.events.PendingEvent;
import com.prirero.android.utils.analytics.events.TimedEvent;
import com.prirero.android.utils.analytics.properties.TimedProperty;
import com.prirero.android.utils.analytics.services.AnalyticService;
import com.prirero.android.utils.analytics.services.MixpanelAnalyticService;

import java.util.ArrayList;

/**
 * Starts all the Analytics Stuff
 */
public class AnalyticManager {

    private static final String TAG = AnalyticManager.class.getSimpleName();

    /**
     * Running timed events keyed by hashCode(); a present key means the timer was started and
     * waits for the matching second add.
     */
    private SparseArray<AnalyticEvent> analyticEvents = new SparseArray<>();
    private ArrayList<AnalyticService> analyticServices = new ArrayList<>();
    private MixpanelAnalyticService mixpanelAnalyticService = new MixpanelAnalyticService();
    /**
     * At most one pending event is held; its time runs from its add until the next new timed event
     * flushes it.
     */
    private PendingEvent pendingEventToFetch;
    /**
     * Result of the last startServices call; false until it has run.
     */
    private boolean allServicesStarted;

    private AnalyticManager() {
    }

    /**
     * The holder class below creates the instance on first use.
     */
    public static AnalyticManager getInstance() {
        return AnalyticManagerSingleton.INSTANCE;
    }

    @SuppressWarnings("UnusedReturnValue")
    public boolean startServices(Context context) {
        //context NULL
        if (context == null) {
            return false;
        }

        // The Mixpanel service is appended only if the list does not already hold it.
        allServicesStarted = true;
        populateServices();

        //start Services
        for (AnalyticService service : analyticServices) {
            // The && short-circuits: once one service fails to start, startService is not called
            // on the remaining ones and the result stays false.
            allServicesStarted = allServicesStarted && service.startService(context);
        }

        return allServicesStarted;
    }

    public boolean isAllServicesStarted() {
        return allServicesStarted;
    }

    private void populateServices() {
        if (!analyticServices.contains(mixpanelAnalyticService)) {
            analyticServices.add(mixpanelAnalyticService);
        }
    }

    @SuppressWarnings("UnusedReturnValue")
    public boolean stopServices() {
        boolean allServicesStopped = true;
        for (AnalyticService service : analyticServices) {
            // Same short-circuit as in startServices; the list is then cleared, so a later
            // startServices appends the Mixpanel service again.
            allServicesStopped = allServicesStopped && service.stopService();
        }

        //clear Services
        analyticServices.clear();

        return allServicesStopped;
    }

    @SuppressWarnings("UnusedReturnValue")
    public boolean add(Event analyticEvent) {
        //AnalyticEvent NULL or otpout
        if (isCompliant(analyticEvent) && !isDoNotTrack()) {
            // Plain events skip timing and go to every service right away.
            addImmediately(analyticEvent);
            return true;
        } else {
            return false;
        }
    }

    @SuppressWarnings("WeakerAccess, UnusedReturnValue")
    public boolean add(TimedEvent analyticEvent) {
        //AnalyticEvent NULL or otpout
        if (isCompliant(analyticEvent) && !isDoNotTrack()) {
            // Whether this starts or stops a timer depends on whether an equal hash is already in
            // analyticEvents.
            addTimedEvent(analyticEvent);
            return true;
        } else {
            return false;
        }
    }

    @SuppressWarnings("WeakerAccess, UnusedReturnValue")
    public boolean add(PendingEvent pendingEvent) {
        //AnalyticEvent NULL or otpout
        if (isCompliant(pendingEvent) && !isDoNotTrack()) {
            // Only the first pending event is kept; see addPendingEvent.
            addPendingEvent(pendingEvent);
            return true;
        } else {
            return false;
        }
    }

    private boolean isCompliant(Event analyticEvent) {
        if (analyticEvent == null) {
            PrireRoLog.w(TAG, "AnalyticEvent is NULL");
            return false;
        }

        // isEmpty checks length only, so a name of spaces passes.
        if (analyticEvent.getEventName().isEmpty()) {
            PrireRoLog.w(TAG, "AnalyticEvent Name is empty");
            return false;
        }

        return true;
    }

    private boolean isDoNotTrack() {
        boolean optout = false;
        // Opt-out comes from the person activated on the application's active event; with no
        // active event or no person, events are tracked.
        PrireRoEvent activeEvent = PrireRoApplication.getInstance().getActiveEvent();
        if (activeEvent != null && activeEvent.getActivatedPerson() != null) {
            optout = activeEvent.getActivatedPerson().isDoNotTrack();
        }

        return optout;
    }

    private void addTimedEvent(TimedEvent timedEvent) {
        // For a TimedEvent the key is its name's hash, for a NavEvent its fragment's hash, so two
        // adds of NavEvents built from the same fragment start and then stop one timer.
        Integer hashKey = timedEvent.hashCode();
        // The pending event is flushed before a new timer starts, so its measured time ends here.
        if (analyticEvents.indexOfKey(hashKey) < 0) { //evnent doesn't exist
            //before add a new timed event: need to flush any pending event if any
            flushPendingEventEventually();

            analyticEvents.put(hashKey, timedEvent);
            // The label equals the map key, which is how trackTimedEvent finds the start time
            // again.
            TimeHelper.saveTimeLabel(String.valueOf(hashKey));
        } else { //event exists: stop it and track it
            // The stored instance, not the argument, is tracked, so properties set before the
            // first add are the ones sent.
            AnalyticEvent existingEvent = analyticEvents.get(hashKey);
            // Removed before tracking, so a third add starts a fresh timer.
            analyticEvents.delete(hashKey);
            trackTimedEvent((TimedEvent) existingEvent);
        }
    }

    private void addPendingEvent(PendingEvent pendingEvent) {
        if (pendingEventToFetch == null) {
            pendingEventToFetch = pendingEvent;
            // A pending event arriving while one is held is dropped and gets no time label.
            TimeHelper.saveTimeLabel(String.valueOf(pendingEvent.hashCode()));
        }
    }

    private void addImmediately(Event event) {
        track(event);
    }

    private void flushPendingEventEventually() {
        if (pendingEventToFetch != null) {
            trackPendingEvent(pendingEventToFetch);
            pendingEventToFetch = null;
        }
    }

    private boolean trackPendingEvent(PendingEvent event) {
        String hashCodeId = String.valueOf(event.hashCode());
        long duration = TimeHelper.removeTimeLabel(hashCodeId);
        // Integer division: a label time of 2500 gives 2, and anything under 1000 gives 0, which
        // the check below does not send.
        duration = duration / 1000L;   //duration should be converted to seconds

        boolean tracked = false;

        if (event.getProperty() != null && duration != 0) {
            ((TimedProperty) event.getProperty()).setDuration(duration);
            track(event);
            tracked = true;
        }
        return tracked;
    }

    private void trackTimedEvent(TimedEvent event) {
        String hashCodeId = String.valueOf(event.hashCode());
        long duration = TimeHelper.removeTimeLabel(hashCodeId);
        // Same conversion and zero check as trackPendingEvent; the label is removed even when
        // nothing is sent.
        duration = duration / 1000L;   //duration should be converted to seconds

        //track! property not Null and Duration not 0
        if (event.getProperty() != null && duration != 0) {
            ((TimedProperty) event.getProperty()).setDuration(duration);
            track(event);
        }
    }

    private void track(Event event) {
        //Call track on all AnalyticServices
        for (AnalyticService service : analyticServices) {
            // Services are called in list order; with an empty list, as before startServices or
            // after stopServices, the event goes nowhere.
            service.track(event);
        }
    }

    /**
     * Drops running timers and the pending event without sending them.
     */
    public void purgeAllAnalyticsEvents() {
        analyticEvents.clear();
        pendingEventToFetch = null;
    }

    @VisibleForTesting
    public void setAnalyticServices(ArrayList<AnalyticService> analyticServices) {
        // Replaces the whole list; populateServices then checks this list for the Mixpanel
        // service.
        this.analyticServices = analyticServices;
    }

    @VisibleForTesting
    public void setMixpanelAnalyticService(MixpanelAnalyticService mixpanelAnalyticService) {
        // Must be set before startServices for this instance to be the one appended.
        this.mixpanelAnalyticService = mixpanelAnalyticService;
    }

    //Bill-Pugh Singleton
    private static class AnalyticManagerSingleton {
        /**
         * Class initialisation of the holder creates the single instance the first time
         * getInstance reads it.
         */
        private static final AnalyticManager INSTANCE = new AnalyticManager();
    }
}
