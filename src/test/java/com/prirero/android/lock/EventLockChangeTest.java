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
        NavApp.find(SyncHost.fragmentIn(host.activity, R.id.menu_container).getView(), "Settings").performClick();
        View settings = NavApp.awaitTop(host.activity, SettingsFragment.TAG).getView();
        NavApp.await("the event code row", () -> NavApp.shows(settings, "Event code"));

        AlertDialog dialog = changeCode(host, settings, "0000", "2468");
        TextInputLayout current = dialog.findViewById(R.id.oldPasswordTextInputLayout);
        assertTrue("the current code's error", String.valueOf(current.getError()).startsWith("Wrong current code."));
        dialog.dismiss();
        LockHost.idle();
        changeCode(host, settings, "1357", "2468");
        assertTrue("code saved", LockHost.waitFor(() -> "Your code was saved.".equals(ShadowToast.getTextOfLatestToast())));

        LockHost again = host.reopened();
        assertTrue("lock shown", LockHost.waitFor(() -> again.lockShown(ShowLockFragment.class)));
        again.enterCode("1357");
        assertEquals("the old code no longer opens", "Wrong code. 2 attempts left.", again.lockError());
        again.enterCode("2468");
        assertTrue("the new code opens", LockHost.waitFor(() -> again.lock() == null));
    }

    /** Taps the settings' event code row, fills its dialog and taps OK; the dialog (shown again with an error). */
    private static AlertDialog changeCode(LockHost host, View settings, String current, String code) throws Exception {
        NavApp.find(settings, "Event code").performClick();
        EditLockCodeDialog edit = NavApp.await("the change-code dialog", () -> {
            EditLockCodeDialog d = (EditLockCodeDialog) host.activity.getSupportFragmentManager().findFragmentByTag("event_lock_settings");
            return d != null && d.getDialog() != null && d.getDialog().isShowing() ? d : null;
        });
        AlertDialog dialog = (AlertDialog) edit.getDialog();
        ((EditText) dialog.findViewById(R.id.oldPasswordTextInputEditText)).setText(current);
        ((EditText) dialog.findViewById(R.id.newPasswordTextInputEditText)).setText(code);
        ((EditText) dialog.findViewById(R.id.newPasswordConfirmTextInputEditText)).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LockHost.idle();
        return dialog;
    }
}
