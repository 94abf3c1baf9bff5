package com.prirero.android.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.prirero.android.PrireRoActivity;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.navigation.NavApp;
import com.prirero.android.utils.analytics.AnalyticManager;
import com.prirero.android.utils.analytics.events.CustomEvent;
import com.prirero.android.utils.analytics.services.MixpanelAnalyticService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Analytics: with the sample event's Mixpanel token (Firebase started as the manifest starts it), the sample's beacons script tracks from the menu; once the event is left, what is tracked goes to the default project. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsJobsTest {
    @Test
    public void sampleScriptsTrackIsQueuedForTheEventsTokenAnonymized() throws Throwable {
        PrireRoActivity activity = NavApp.start();
        NavApp.showHome(activity, "nav_home1");
        NavApp.loadEvent();
        Analytics.startFirebase();
        NavApp.tapMenu(activity, "Nearby beacons");
        JSONObject props = NavApp.await("queued event", () -> Analytics.queued(Analytics.SAMPLE_TOKEN, "Beacon radar started")).getJSONObject("properties");
        assertEquals("demo2026", props.getString("eid"));
        assertFalse(props.has("pid"));

        // Once the event is left, what is tracked goes to the app's default project, not to the event's.
        PrireRoApplication.getInstance().setActiveEvent(null);
        AnalyticManager.getInstance().add(new CustomEvent("After the event", null));
        NavApp.await("queued event", () -> Analytics.queued(MixpanelAnalyticService.MIXPANEL_DEFAULT_TOKEN, "After the event"));
        assertNull(Analytics.queued(Analytics.SAMPLE_TOKEN, "After the event"));
    }
}
