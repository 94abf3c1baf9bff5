package com.prirero.android.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.prirero.android.PrireRoActivity;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.R;
import com.prirero.android.StandIn;
import com.prirero.android.activation.ActivationDriver;
import com.prirero.android.models.MeDoc;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.navigation.NavApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/**
 * From the start, as a user taps: the email PIN login's invitation runs the whole sync chain and ends
 * on the event's home, which stays (the side menu removes an installed event the DS still lists as an
 * invitation).
 */
@RunWith(RobolectricTestRunner.class)
public class ActivationTest {
    @After
    public void removeTheActivation() {
        // The stand-in offers Robin's invitation again to the next test class.
        StandIn.revokeInstalledActivations();
    }

    @Test
    public void emailPinInvitationActivatesTheEventAndItsHomeAndSideMenuStay() throws Exception {
        ActivationDriver app = ActivationDriver.start();
        PrireRoActivity activity = app.activity;
        app.invitationRow("robin@example.com", "135246", "Sample Event 2026").performClick();
        app.assertSyncStartedWith("ABC246802");
        assertTrue("progress screen", SyncHost.fragmentIn(activity, R.id.sync_container) != null);
        View page = SyncHost.fragmentIn(activity, R.id.sync_container).getView();
        assertSame("the progress page hides the screen under it", page, NavApp.backdrop(page));

        app.waitFor("home and side menu", SyncHost.HOME_TIMEOUT_MILLIS, () -> SyncHost.homeReached(activity));
        // The side menu checks the account's invitations in the background, then removes what is still listed.
        app.pass(6000);
        assertTrue("home and side menu kept", SyncHost.homeShown(activity));
        assertNull("sync screen gone", SyncHost.fragmentIn(activity, R.id.sync_container));
        assertEquals(1, MeDoc.getCachedMeDocument().getEvents().size());
        PrireRoEvent event = PrireRoApplication.getInstance().getActiveEvent();
        assertEquals("demo2026", event.getEventId());
        assertEquals("p5", event.getPersonId());
        assertTrue(event.isInitialLoadCompleted());
        // Replicated from the node (not one of the kickback docs): the local database is what the home reads now.
        assertNotNull(event.getDeviceDatabase().get(Map.class, "nav_home1"));
        assertTrue(event.getEventDatabase() == event.getDeviceDatabase());
        assertNull(SyncHost.errorMessage(activity));

        // The home's blocks (nav_home) and the side menu's profile row of the activated person.
        View home = activity.findViewById(R.id.home_container);
        assertNotNull(app.dump(), ActivationDriver.withText(home, "Welcome"));
        assertNotNull(ActivationDriver.withText(home, "Next up"));
        // The side menu lays out its rows 7 s after it is first shown.
        View menu = activity.findViewById(R.id.menu_container);
        app.waitFor("the profile row", 20000, () -> ActivationDriver.withText(menu, "Robin Guest") != null);
        assertNotNull(ActivationDriver.withText(menu, "Example Ltd"));
        assertEquals(1, MeDoc.getCachedMeDocument().getEvents().size());
    }
}
