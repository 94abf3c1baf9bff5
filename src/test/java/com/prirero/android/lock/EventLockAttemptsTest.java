package com.prirero.android.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import com.prirero.android.lock.event.managers.ResetEventDataManager;
import com.prirero.android.lock.event.show.ShowLockFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The event lock's attempts, from the app's start (EventLockJobsTest): wrong codes count them down. */
@RunWith(RobolectricTestRunner.class)
public class EventLockAttemptsTest {
    /** With no attempts left the lock closes and the sample's script asks again: only the right code opens, and the count starts over. */
    @Test
    public void wrongCodesCountTheAttemptsDownAndWithNoneLeftTheLockComesBack() throws Exception {
        LockHost host = LockHost.withEventCode("1357").reopened();
        assertTrue("lock shown", LockHost.waitFor(() -> host.lockShown(ShowLockFragment.class)));
        host.enterCode("0000");
        assertEquals("Wrong code. 2 attempts left.", host.lockError());
        host.enterCode("0000");
        assertEquals("Wrong code. 1 attempts left.", host.lockError());
        // No attempts left: each wrong code closes the lock and the script shows it again, none left.
        for (int i = 0; i < 3; i++) {
            Fragment shown = host.lock();
            host.enterCode("0000");
            assertTrue("the lock again", LockHost.waitFor(() -> host.lock() != shown && host.lockShown(ShowLockFragment.class)));
            assertEquals(0, ResetEventDataManager.getInstance().getNumOfLeftAttempts());
        }
        host.enterCode("1357");
        assertTrue("the right code opens", LockHost.waitFor(() -> host.lock() == null));
        assertEquals(ResetEventDataManager.NO_ATTEMPTS, ResetEventDataManager.getInstance().getNumOfLeftAttempts());
    }
}
