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
import com.prirero.android.fragments.sync.SyncFragment;
import com.prirero.android.fragments.sync.data.SyncParams;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.navigation.NavApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** From the start: a code handed on by the activation screens runs the whole sync chain and ends on the event's home. */
@RunWith(RobolectricTestRunner.class)
public class ActivationTest {
    @Test
    public void codeActivatesTheEventAndOpensItsHomeAndSideMenu() throws Exception {
        PrireRoActivity activity = SyncHost.startApp();
        SyncFragment.startSyncFragmentWithActCode(SyncHost.CODE, SyncParams.INSTANCE.openedFromEventList(false));
        SyncHost.idle();
        assertTrue("progress screen", SyncHost.fragmentIn(activity, R.id.sync_container) instanceof SyncFragment);
        View page = SyncHost.fragmentIn(activity, R.id.sync_container).getView();
        assertSame("the progress page hides the screen under it", page, NavApp.backdrop(page));

        assertTrue("home and side menu", SyncHost.waitFor(() -> SyncHost.homeReached(activity), SyncHost.HOME_TIMEOUT_MILLIS));
        assertNull("sync screen gone", SyncHost.fragmentIn(activity, R.id.sync_container));
        PrireRoEvent event = PrireRoApplication.getInstance().getActiveEvent();
        assertEquals("demo2026", event.getEventId());
        assertEquals("p1", event.getPersonId());
        assertTrue(event.isInitialLoadCompleted());
        // Replicated from the node (not one of the kickback docs): the local database is what the home reads now.
        assertNotNull(event.getDeviceDatabase().get(Map.class, "nav_home1"));
        assertTrue(event.getEventDatabase() == event.getDeviceDatabase());
        assertNull(SyncHost.errorMessage(activity));
    }
}
