/*
 * Changes the event lock's code from the settings screen. The host starts with event code 1357,
 * opens Settings from the side menu and taps the row titled "Event". It then waits until the
 * EditLockCodeDialog under the tag "event_lock_settings" is showing. A wrong current code keeps
 * the dialog open with an error, and the right one saves and shows a toast. A reopened host then
 * shows the lock, where the old code is refused and the new one opens it.
 */
package com.prirero.android.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;
import com.prirero.android.R;
import com.prirero.android.fragments.SettingsFragment;
import com.prirero.android.lock.event.edit.EditLockCodeDialog;
import com.prirero.android.lock.event.show.ShowLockFragment;
import com.prirero.android.navigation.NavApp;
import com.prirero.android.sync.SyncHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The event lock's code changed in the settings screen (the side menu's Settings row), from the app's start (EventLockJobsTest). */
@RunWith(RobolectricTestRunner.class)
public class EventLockChangeTest {
    @Test
    public void codeChangedInTheSettingsScreen() throws Exception {
        LockHost host = LockHost.withEventCode("1357");
        // The side menu is the fragment held in menu_container.
        View menu = SyncHost.fragmentIn(host.activity, R.id.menu_container).getView();
        NavApp.await("the menu's Settings row", () -> NavApp.find(menu, "Settings")).performClick();
        View settings = NavApp.awaitTop(host.activity, SettingsFragment.TAG).getView();
        // The event lock code's row (titled from the translations where the event's manifest names its lock).
        NavApp.await("the event lock code row", () -> NavApp.find(settings, "Event")).performClick();
        // The lambda returns null until the dialog exists and is showing, and await keeps polling
        // until it gets a non-null value.
        AlertDialog dialog = NavApp.await("the change-code dialog", () -> {
            EditLockCodeDialog edit = (EditLockCodeDialog) host.activity.getSupportFragmentManager().findFragmentByTag("event_lock_settings");
            return edit != null && edit.getDialog() != null && edit.getDialog().isShowing() ? (AlertDialog) edit.getDialog() : null;
        });
        // 0000 is not the current code, so the save is refused.
        changeCode(dialog, "0000", "2468");
        TextInputLayout current = dialog.findViewById(R.id.oldPasswordTextInputLayout);
        assertTrue("the dialog shown again", dialog.isShowing());
        assertTrue("the current code's error", String.valueOf(current.getError()).startsWith("Wrong current code."));
        changeCode(dialog, "1357", "2468");
        assertTrue("code saved", LockHost.waitFor(() -> "Your code was saved.".equals(ShadowToast.getTextOfLatestToast())));

        // A new host over the same app shows the event lock again.
        LockHost again = host.reopened();
        assertTrue("lock shown", LockHost.waitFor(() -> again.lockShown(ShowLockFragment.class)));
        again.enterCode("1357");
        // The first wrong code leaves 2, so the event lock allows three attempts.
        assertEquals("the old code no longer opens", "Wrong code. 2 attempts left.", again.lockError());
        again.enterCode("2468");
        assertTrue("the new code opens", LockHost.waitFor(() -> again.lock() == null));
    }

    /** Fills the change-code dialog and taps OK. */
    private static void changeCode(AlertDialog dialog, String current, String code) {
        ((EditText) dialog.findViewById(R.id.oldPasswordTextInputEditText)).setText(current);
        ((EditText) dialog.findViewById(R.id.newPasswordTextInputEditText)).setText(code);
        ((EditText) dialog.findViewById(R.id.newPasswordConfirmTextInputEditText)).setText(code);
        // The dialog's positive button is its OK.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the queued work of the click, so the caller can read the result right away.
        LockHost.idle();
    }
}
