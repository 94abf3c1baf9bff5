package com.prirero.android.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.prirero.android.R;
import com.prirero.android.lock.app.data.Injection;
import com.prirero.android.lock.app.managers.ResetAppDataManager;
import com.prirero.android.lock.app.set.SetLockFragment;
import com.prirero.android.lock.app.show.ShowLockFragment;
import com.prirero.android.models.MeDoc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The app lock's reset by the recovery mail, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class AppLockResetTest {
    @Test
    public void noAttemptsLeftSendsTheRecoveryRequestAndTheMailsTokenResetsTheCode() throws Exception {
        LockHost host = LockHost.withAppCode();
        // The user's e-mail account on the device, to which the recovery mail goes.
        MeDoc.getMeDocSync().storeEmailAccount("alex@example.com", "invitation-token").blockingAwait();
        // The count is taken first, so the later check expects exactly one more mail whatever
        // earlier tests sent.
        int mailsBefore = StandInMailbox.resetMails().size();
        host.leaveAndComeBackAfter(Duration.ofMinutes(6));
        assertTrue("lock shown", LockHost.waitFor(() -> host.lockShown(ShowLockFragment.class)));
        // Four wrong codes count down from 4 to 1, and the fifth one below uses up the last
        // attempt.
        for (int left = 4; left >= 1; left--) {
            host.enterCode("0000");
            assertEquals("Wrong code. " + left + " attempts left.", host.lockError());
        }
        host.enterCode("0000");
        TextView alert = host.lock().getView().findViewById(R.id.alert);
        assertTrue("recovery message", LockHost.waitFor(() -> alert.getText().toString().startsWith(
                "No attempts left. We sent you an email to reset your code. alex@example.com")));
        // With no attempts left, the code field is hidden.
        assertEquals(View.GONE, host.lock().getView().findViewById(R.id.passwordTextInputLayout).getVisibility());
        assertTrue("the DS got the encrypted request", LockHost.waitFor(() -> StandInMailbox.resetMails().size() == mailsBefore + 1));

        // The mail's link carries the reset token (the stand-in can't read the encrypted request: the
        // token the app sent is the one it keeps).
        String token = ResetAppDataManager.getInstance().getResetAppCodeInfo().getResetToken();
        // The link carries the token that ResetAppDataManager kept for the request.
        host.openLink("prirero://resetAppLock?token=" + token);
        assertTrue("set-lock screen", LockHost.waitFor(() -> host.lockShown(SetLockFragment.class)));
        host.setNewCode("9753");
        assertTrue("the app is open again", LockHost.waitFor(() -> host.lock() == null));
        // The stored lock password is the new code.
        assertEquals("9753", Injection.provideLockDataRepository().getUserData().getLockPassword());

        // The token works once: the same link again is refused.
        host.openLink("prirero://resetAppLock?token=" + token);
        // A token that has been used is refused with the expiry toast, and no lock is shown.
        assertTrue(LockHost.waitFor(() -> "This reset link has expired.".equals(ShadowToast.getTextOfLatestToast())));
        assertNull(host.lock());
    }

    @Test
    public void resetLinkWithAnotherTokenIsRefused() throws Exception {
        LockHost host = LockHost.withAppCode();
        host.leaveAndComeBackAfter(Duration.ofMinutes(6));
        assertTrue("lock shown", LockHost.waitFor(() -> host.lockShown(ShowLockFragment.class)));
        // A token that differs from the kept one gets the same refusal, and the lock stays up.
        host.openLink("prirero://resetAppLock?token=0f1e2d3c-not-the-token");
        assertTrue(LockHost.waitFor(() -> "This reset link has expired.".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue("still locked", host.lockShown(ShowLockFragment.class));
    }
}
