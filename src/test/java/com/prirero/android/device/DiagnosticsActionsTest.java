/*
 * Drives the diagnostics screen's actions on a single app start. It taps the local notification
 * listed from the event's config, which runs device/mark. It clicks the directory-service requery
 * and replication flush rows. It turns the directory-service URL override off and back on through
 * its URL dialog. It reuses DiagnosticsJobsTest's helpers to open the screen and reach its rows
 * and fields.
 */
package com.prirero.android.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;

import com.prirero.android.PrireRoActivity;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.R;
import com.prirero.android.api.DirectoryService;
import com.prirero.android.navigation.NavApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The diagnostics screen's actions (its own class: the screen keeps the first Application of a sandbox in a static field). */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticsActionsTest {

    /** Local notifications listed from the config (a tap dispatches one), requery, flush, and the DS URL override. */
    @Test
    public void actionsOfTheScreen() throws Exception {
        // Epoch seconds one hour ahead, so the notice counts as a future notification.
        long at = System.currentTimeMillis() / 1000 + 3600;
        PrireRoActivity activity = NavApp.start(DeviceApp.noticesDoc("notices-diag", DeviceApp.notice("ln-diag", "Diag notice", at, "diag")));
        DeviceApp.loadScripts();
        // Comes after loadScripts because the notice's URL runs device/mark; enabled=true makes
        // the config's notices get scheduled.
        DeviceApp.loadConfig("notices-diag", true);
        View screen = DiagnosticsJobsTest.openDiagnostics(activity);

        ListView notices = screen.findViewById(R.id.notices_list);
        NavApp.await("the listed notification", () -> notices.getAdapter().getCount() == 1);
        View row = notices.getAdapter().getView(0, null, notices);
        assertTrue(NavApp.shows(row, "Diag notice"));
        // The tap runs the notice's URL, whose device/mark script writes mark-diag, so awaitMark
        // proves the notification was dispatched.
        notices.performItemClick(row, 0, 0);
        DeviceApp.awaitMark("diag");

        screen = DiagnosticsJobsTest.openDiagnostics(activity);
        DiagnosticsJobsTest.row(screen, R.id.nodeurl).performClick();
        // In this setup each row click is observed only through its toast, so the latest toast's
        // text identifies the action that ran.
        assertEquals("Re-querying Directory Service...", ShadowToast.getTextOfLatestToast());
        DiagnosticsJobsTest.row(screen, R.id.flushreplications).performClick();
        assertEquals("Flushing All Replications...", ShadowToast.getTextOfLatestToast());

        // The stand-in is the app's DS override (StandIn): the screen shows it on; off, then on again.
        String standIn = System.getProperty("prirero.ds.url");
        SwitchCompat override = screen.findViewById(R.id.activate_ds_override);
        // The URL from the prirero.ds.url property is the active override when the app starts, so
        // the switch starts checked and the URL row shows it.
        assertTrue(override.isChecked());
        assertEquals(standIn, DiagnosticsJobsTest.text(screen, R.id.ds_url));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PrireRoApplication.getInstance());
        override.setChecked(false);
        // Unchecking writes ds_override=false at once; the default argument true makes the
        // assertion fail if the key were missing.
        assertFalse(prefs.getBoolean("ds_override", true));
        assertEquals(DirectoryService.DEFAULT_DS, DirectoryService.getDirectoryServiceUrl());
        assertEquals("", DiagnosticsJobsTest.text(screen, R.id.ds_url));

        // Checking opens the URL dialog, found by its fragment tag once the looper idles; the
        // override is asserted as on only after the dialog's positive button.
        override.setChecked(true);
        NavApp.idle();
        DialogFragment urlDialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("diagnostic_ds_override_dialog");
        AlertDialog dialog = (AlertDialog) urlDialog.getDialog();
        EditText url = DiagnosticsJobsTest.editText(dialog.getWindow().getDecorView());
        assertEquals("prefilled with the last URL", standIn, url.getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        NavApp.idle();
        // After confirming, the preference, the URL the directory service resolves and the
        // screen's text all agree on the same URL.
        assertTrue(prefs.getBoolean("ds_override", false));
        assertEquals(standIn, DirectoryService.getDirectoryServiceUrl());
        assertEquals(standIn, DiagnosticsJobsTest.text(screen, R.id.ds_url));
    }

}
