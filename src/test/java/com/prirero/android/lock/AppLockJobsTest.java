/*
 * Drives the app lock through LockHost. Each test starts with the app code 2468 set and the app
 * left for six minutes, which is past the expiry checked in AppLockRulesTest, then waits for
 * ShowLockFragment. LockHost.waitFor polls a condition, so every UI change is checked through it,
 * not right after an action. The tests cover a wrong code followed by the right one, changing the
 * code from the lock screen's edit menu, and unlocking by fingerprint through Robolectric's
 * ShadowFingerprintManager.
 */
package com.prirero.android.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.view.View;
import android.widget.EditText;


import com.prirero.android.R;
import com.prirero.android.lock.app.fingerprint.FingerprintDialog;
import com.prirero.android.lock.app.managers.AppLockManager;
import com.prirero.android.lock.app.show.ShowLockFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.time.Duration;

/** The app lock's jobs, from the app's start (the sample event installed, the app code 2468 set on the lock's screen). */
@RunWith(RobolectricTestRunner.class)
public class AppLockJobsTest {
    @Test
    public void lockShownAfterExpiryAndRightCodeOpens() throws Exception {
        LockHost host = LockHost.withAppCode();
        host.leaveAndComeBackAfter(Duration.ofMinutes(6));
        assertTrue("lock shown", LockHost.waitFor(() -> host.lockShown(ShowLockFragment.class)));
        host.enterCode("1111");
        // The first wrong code leaves 4, which means the lock allows five attempts.
        assertEquals("Wrong code. 4 attempts left.", host.lockError());
        host.enterCode("2468");
        assertTrue("lock gone", LockHost.waitFor(() -> host.lock() == null));
    }

    @Test
    public void codeChangedFromTheLockScreen() throws Exception {
        LockHost host = LockHost.withAppCode();
        host.leaveAndComeBackAfter(Duration.ofMinutes(6));
        assertTrue("lock shown", LockHost.waitFor(() -> host.lockShown(ShowLockFragment.class)));
        host.tapLockMenu(R.id.edit_menu);
        // The change-code dialog is found as a child of the lock under the tag
        // "app_lock_settings".
        assertTrue("change-code dialog", LockHost.waitFor(() -> host.lockChild("app_lock_settings") != null));
        View edit = host.lockChild("app_lock_settings").getView();
        ((EditText) edit.findViewById(R.id.oldPasswordTextInputEditText)).setText("2468");
        ((EditText) edit.findViewById(R.id.newPasswordTextInputEditText)).setText("1357");
        ((EditText) edit.findViewById(R.id.newPasswordConfirmTextInputEditText)).setText("1357");
        edit.findViewById(R.id.ok).performClick();
        assertTrue("dialog closed", LockHost.waitFor(() -> host.lockChild("app_lock_settings") == null));

        // Entering the old code now counts as a wrong code. The count shows 4, so it was full
        // after the change.
        host.enterCode("2468");
        assertEquals("the old code no longer opens", "Wrong code. 4 attempts left.", host.lockError());
        host.enterCode("1357");
        assertTrue("the new code opens", LockHost.waitFor(() -> host.lock() == null));
    }

    @Test
    public void fingerprintOpensWhereTheDeviceHasOne() throws Exception {
        // The fingerprint service comes from Robolectric's application, so its shadow controls
        // what the app sees.
        FingerprintManager fingerprints = (FingerprintManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.FINGERPRINT_SERVICE);
        ShadowFingerprintManager device = Shadow.extract(fingerprints);
        // Hardware and one enrolled fingerprint are set before the host starts the app.
        device.setIsHardwareDetected(true);
        device.setDefaultFingerprints(1);
        LockHost host = LockHost.withAppCode();
        host.leaveAndComeBackAfter(Duration.ofMinutes(6));
        assertTrue("lock shown", LockHost.waitFor(() -> host.lockShown(ShowLockFragment.class)));
        host.tapLockMenu(R.id.fingerprint_menu);
        assertTrue("fingerprint prompt", LockHost.waitFor(() -> host.lockChild("fingerprint_dialog") instanceof FingerprintDialog));
        // Fires the success callback of the pending authenticate call.
        device.authenticationSucceeds();
        assertTrue("lock gone", LockHost.waitFor(() -> host.lock() == null));
        // After the fingerprint unlock, the lock stays set and the stored user data records
        // useFingerprint.
        assertTrue("the prompt comes by itself next time", AppLockManager.getInstance().isLockSet()
                && com.prirero.android.lock.app.data.Injection.provideLockDataRepository().getUserData().useFingerprint());
    }
}
