package com.prirero.android.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.prirero.android.navigation.NavApp;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Analytics: with the event's Mixpanel token (Firebase started as the manifest starts it), a script's track is queued. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsJobsTest {
    @Test
    public void scriptsTrackIsQueuedForTheEventsTokenAnonymized() throws Throwable {
        NavApp.start();
        Analytics.startFirebase();
        Analytics.useAnalytics("tok-i15", true);
        assertEquals(true, Analytics.track("With token"));
        JSONObject props = NavApp.await("queued event", () -> Analytics.queued("tok-i15", "With token")).getJSONObject("properties");
        assertEquals("agenda", props.getString("section"));
        assertEquals("demo2026", props.getString("eid"));
        assertFalse(props.has("pid"));
    }
}
