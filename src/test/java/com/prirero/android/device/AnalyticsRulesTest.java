package com.prirero.android.device;

import static org.junit.Assert.assertEquals;

import com.prirero.android.navigation.NavApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Analytics rules. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsRulesTest {
    /** Without a token in the event's settings the script's track goes on and nothing is sent. */
    @Test
    public void trackWithoutATokenSendsNothingAndTheScriptGoesOn() throws Throwable {
        NavApp.start();
        Analytics.useAnalytics(null, true);
        assertEquals(true, Analytics.track("Without token"));
        assertEquals(null, Analytics.queued("", "Without token"));
    }
}
