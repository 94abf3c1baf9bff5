/*
 * Checks the rules behind the app lock through LockHost. An absence shorter than the expiry shows
 * no lock, and one just past five minutes shows it. The set-lock screen refuses codes under four
 * characters and confirmations that differ, and stores nothing in those cases. Wrong current codes
 * in the change-code dialog draw on the same attempt counter as the lock screen, and wrong codes
 * past the last attempt do not refill it.
 */
package com.prirero.android.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;
import com.prirero.android.R;
import com.prirero.android.lock.app.managers.AppLockManager;
import com.prirero.android.lock.app.set.SetLockFragment;
import com.prirero.android.lock.app.show.ShowLockFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The rules the app lock's jobs rest on: the expiry, the code checks, the attempts shared by the lock and its change-code dialog. */
@RunWith(RobolectricTestRunner.class)
public class AppLockRulesTest {
    @Test
    public void lockWaitsForTheExpiryTimeAway() throws Exception {
        LockHost host = LockHost.withAppCode();
        // Four minutes is inside the five-minute expiry.
        host.leaveAndComeBackAfter(Duration.ofMinutes(4));
        // waitFor cannot prove that a lock never appears, so the queue is run ten times with 50 ms
        // pauses, about half a second, before checking for no lock.
        for (int i = 0; i < 10; i++) {
            LockHost.idle();
            Thread.sleep(50);
        }
        assertNull("back within 5 minutes: no lock", host.lock());
        // One second past five minutes is enough to trigger the lock.
        host.leaveAndComeBackAfter(Duration.ofMinutes(5).plusSeconds(1));
        assertTrue("back after 5 minutes: the lock", LockHost.waitFor(() -> host.lockShown(ShowLockFragment.class)));
    }

    @Test
    public void setLockScreenRefusesShortOrMismatchedCodes() throws Exception {
        LockHost host = LockHost.askedForAppCode();
        // Two characters is below the minimum of four.
        host.setNewCode("12");
        assertEquals("The code must have at least 4 characters.", error(host, R.id.passwordTextInputLayout));
        View view = host.lock().getView();
        ((EditText) view.findViewById(R.id.password)).setText("2468");
        ((EditText) view.findViewById(R.id.password_confirm)).setText("2469");
        view.findViewById(R.id.ok_button).performClick();
        // Runs the queued work of the click before the error is read.
        LockHost.idle();
        assertEquals("The codes do not match.", error(host, R.id.passwordConfirmTextInputLayout));
        assertTrue("still asked", host.lockShown(SetLockFragment.class));
        assertFalse("no code stored", AppLockManager.getInstance().isLockSet());
    }

    @Test
    public void wrongCurrentCodeInTheChangeDialogCountsTheLocksAttempts() throws Exception {
        LockHost host = LockHost.withAppCode();
        host.leaveAndComeBackAfter(Duration.ofMinutes(6));
        assertTrue("lock shown", LockHost.waitFor(() -> host.lockShown(ShowLockFragment.class)));
        host.enterCode("1111");
        assertEquals("Wrong code. 4 attempts left.", host.lockError());
        host.tapLockMenu(R.id.edit_menu);
        assertTrue(LockHost.waitFor(() -> host.lockChild("app_lock_settings") != null));
        View edit = host.lockChild("app_lock_settings").getView();
        ((EditText) edit.findViewById(R.id.oldPasswordTextInputEditText)).setText("1111");
        ((EditText) edit.findViewById(R.id.newPasswordTextInputEditText)).setText("1357");
        ((EditText) edit.findViewById(R.id.newPasswordConfirmTextInputEditText)).setText("1357");
        edit.findViewById(R.id.ok).performClick();
        LockHost.idle();
        // The shared counter goes from 4 to 3 after the dialog's wrong current code.
        assertEquals("Wrong current code. 3 attempts left.",
                String.valueOf(((TextInputLayout) edit.findViewById(R.id.oldPasswordTextInputLayout)).getError()));
        edit.findViewById(R.id.cancel).performClick();
        assertTrue(LockHost.waitFor(() -> host.lockChild("app_lock_settings") == null));
        // 1357 was never saved, so it counts as wrong and takes the counter from 3 to 2.
        host.enterCode("1357");
        assertEquals("the code is unchanged", "Wrong code. 2 attempts left.", host.lockError());
        // Wrong codes past the last attempt give no attempts back.
        for (int i = 0; i < 4; i++) {
            host.enterCode("1111");
        }
        // The error text is passed as the failure message. Only a refill would bring "4 attempts"
        // back.
        assertFalse(host.lockError(), host.lockError().contains("4 attempts"));
    }

    /**
     * String.valueOf turns a null error into the text "null", so a missing error fails the
     * equality checks instead of throwing.
     */
    private static String error(LockHost host, int layoutId) {
        CharSequence error = ((TextInputLayout) host.lock().getView().findViewById(layoutId)).getError();
        return String.valueOf(error);
    }
}
