/*
 * Starts the app under Robolectric, checks that the application object is the app's own singleton,
 * and checks that each listed container view exists in PrireRoActivity's layout.
 */
package com.prirero.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void appStartsOnItsLauncherActivity() {
        assertSame(RuntimeEnvironment.getApplication(), PrireRoApplication.getInstance());
        // setup() runs create, start and resume, so the views inflated during those steps are
        // already in place.
        PrireRoActivity activity = Robolectric.buildActivity(PrireRoActivity.class).setup().get();
        for (int id : new int[] {R.id.activity_container, R.id.main_layout, R.id.main_toolbar, R.id.nav_container,
                R.id.nav_container2, R.id.fullscreen_container, R.id.sync_container, R.id.home_container}) {
            assertNotNull(activity.findViewById(id));
        }
    }
}
