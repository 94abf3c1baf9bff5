/*
 * Drives the event lock across two launches with LockHost. In the first launch the diagnostics
 * switch turns the app lock off, the event loads, and a code is chosen and saved on the set-lock
 * screen. In the second launch, reopened() destroys the first activity and starts a fresh one that
 * keeps the event lock's tag. That launch must refuse a different code, accept the saved one and
 * land on the event's home.
 */
package com.prirero.android.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.prirero.android.R;
import com.prirero.android.lock.event.set.SetLockFragment;
import com.prirero.android.lock.event.show.ShowLockFragment;
import com.prirero.android.sync.SyncHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The event lock's jobs, from the app's start: the app lock turned off with the diagnostics
 * screen's switch, the sample event activated, its script asking for the event's code as it loads.
 */
@RunWith(RobolectricTestRunner.class)
public class EventLockJobsTest {
    @Test
    public void codeSetOnEnteringIsAskedForOnTheNextEntry() throws Exception {
        LockHost host = LockHost.eventEntered();
        assertTrue("set-lock screen", LockHost.waitFor(() -> host.lockShown(SetLockFragment.class)));
        assertEquals("Choose a code to protect this event.", host.lockText(R.id.lock_description));
        host.setNewCode("1357");
        assertTrue("code saved", LockHost.waitFor(() -> host.lock() == null
                && "Your code was saved.".equals(ShadowToast.getTextOfLatestToast())));

        // The new activity knows nothing of the first screen, so the lock it shows can only come
        // from the code that was saved.
        LockHost again = host.reopened();
        assertTrue("lock shown", LockHost.waitFor(() -> again.lockShown(ShowLockFragment.class)));
        assertEquals("Enter your code to open the event.", again.lockText(R.id.lock_description));
        again.enterCode("2468");
        // lockError reads the field's error and gives "" when there is none, so a missing message
        // fails here.
        assertEquals("Wrong code. 2 attempts left.", again.lockError());
        again.enterCode("1357");
        assertTrue("lock gone", LockHost.waitFor(() -> again.lock() == null));
        assertTrue(SyncHost.homeShown(again.activity));
    }
}
