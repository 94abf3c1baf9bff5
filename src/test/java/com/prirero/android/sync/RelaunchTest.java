package com.prirero.android.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.prirero.android.PrireRoActivity;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.models.MeDoc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Relaunch with an active event: the app opens on that event's home without activating again. */
@RunWith(RobolectricTestRunner.class)
public class RelaunchTest {
    @Test
    public void relaunchOpensTheInstalledEventsHomeWithoutActivatingAgain() throws Exception {
        PrireRoActivity first = SyncHost.startApp();
        assertTrue(SyncHost.activate(first, SyncHost.CODE));
        String activationUuid = PrireRoApplication.getInstance().getActiveEvent().getActivationUuid();
        assertEquals("demo2026", MeDoc.getMeDocSync().getLastEvent().getEventId());

        ActivityController<PrireRoActivity> controller = Robolectric.buildActivity(PrireRoActivity.class);
        SyncHost.idle();
        PrireRoActivity second = controller.setup().get();
        assertTrue(SyncHost.waitFor(() -> SyncHost.homeShown(second), SyncHost.HOME_TIMEOUT_MILLIS));
        // Each activation on the node gives a new activation uuid: the same one means no second activation.
        assertEquals(activationUuid, PrireRoApplication.getInstance().getActiveEvent().getActivationUuid());
    }
}
