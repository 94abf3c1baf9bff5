package com.prirero.android.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.prirero.android.R;
import com.prirero.android.lock.event.set.SetLockFragment;
import com.prirero.android.lock.event.show.ShowLockFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

/** The event lock's code reset by the recovery mail (the lock's "Forgot code?"), from the app's start (EventLockJobsTest). */
@RunWith(RobolectricTestRunner.class)
public class EventLockResetTest {
    @Test
    public void forgotCodeMailsTheResetLinkWhichSetsANewCode() throws Throwable {
        LockHost host = LockHost.withEventCode("1357").reopened();
        assertTrue("lock shown", LockHost.waitFor(() -> host.lockShown(ShowLockFragment.class)));
        host.enterCode("2468");
        assertEquals("Wrong code. 2 attempts left.", host.lockError());
        int mailsBefore = StandInMailbox.mails("alex@example.com", "Reset your event code").size();
        host.tapLockMenu(R.id.forgotten_password_menu);
        assertTrue("mail sent", LockHost.waitFor(() -> "We sent you an email to reset your code.".equals(ShadowToast.getTextOfLatestToast())));
        List<Map<String, Object>> mails = StandInMailbox.mails("alex@example.com", "Reset your event code");
        assertEquals(mailsBefore + 1, mails.size());

        // The user taps the mail's link.
        host.openLink((String) mails.get(mails.size() - 1).get("text"));
        assertTrue("set-lock screen", LockHost.waitFor(() -> host.lockShown(SetLockFragment.class)));
        host.setNewCode("9753");

        // The reset reloads the event, whose script asks for the code while the set-lock screen is
        // up or after it, as the reload's timing falls. The reload done, the app is opened again.
        assertTrue("the event reloaded", LockHost.waitFor(() -> host.activity.getSupportFragmentManager().findFragmentByTag("sync") == null));
        LockHost again = host.reopened();
        assertTrue("the lock asks again", LockHost.waitFor(() -> again.lockShown(ShowLockFragment.class)));
        again.enterCode("1357");
        assertEquals("the old code is refused", "Wrong code. 2 attempts left.", again.lockError());
        again.enterCode("9753");
        assertTrue("the new code opens", LockHost.waitFor(() -> again.lock() == null));
    }
}
