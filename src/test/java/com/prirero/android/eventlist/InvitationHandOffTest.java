package com.prirero.android.eventlist;

import static com.prirero.android.eventlist.EventListApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.prirero.android.PrireRoActivity;
import com.prirero.android.StandIn;
import com.prirero.android.fragments.sync.SyncFragment;
import com.prirero.android.models.MeDoc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Tapping an invitation of the event list activates it (a class of its own: the sync it starts runs on). */
@RunWith(RobolectricTestRunner.class)
public class InvitationHandOffTest {
    private static final String TITLE = "Sample Event 2026";

    @Test
    public void tappingAnInvitationHandsItOnToTheSync() throws Exception {
        addAccount(emptyMeDoc(), "robin@example.com");
        PrireRoActivity activity = start();
        assertTrue(waitFor(() -> row(activity, TITLE) != null, 40000));

        // ABC has no event requirements: the code goes straight to the sync.
        row(activity, TITLE).performClick();
        assertTrue("sync started", waitFor(() -> fragmentOf(activity, SyncFragment.class) != null, 10000));
        SyncFragment sync = fragmentOf(activity, SyncFragment.class);
        assertEquals("ABC246802", sync.getArguments().getString(SyncFragment.ACTCODE_ARG));
        assertTrue("event installed", waitFor(() -> MeDoc.getCachedMeDocument().getEvents().size() == 1, 40000));
        // It keeps the stage the DS gave (the sample is in production: no testing filter).
        assertEquals("production", MeDoc.getCachedMeDocument().getEvents().values().iterator().next().getStage());
        StandIn.revokeInstalledActivations();
    }
}
