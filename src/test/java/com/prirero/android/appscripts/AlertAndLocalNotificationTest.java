/*
 * Tests two dialog paths. In the first, the sample event gets a "tests" scripts doc: "alert" shows
 * an alert dialog and presents a local notification whose one URL runs "tests/save" with name
 * Casey. The test waits for the "alert_dialog" fragment, then for the document "local-Casey",
 * which only the save script writes. That document shows the notification's URL really ran. The
 * second test shows an AlertDialogFragment subclass on a bare activity, with no scripts, and
 * clicks the positive button to see which overridden hook hears it.
 */
package com.prirero.android.appscripts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.prirero.android.PrireRoActivity;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** The UI group's alert dialog and the local notifications group (app in front: the notification's URLs run), called by a script. */
@RunWith(RobolectricTestRunner.class)
public class AlertAndLocalNotificationTest {
    @Test
    public void scriptShowsAnAlertDialogAndALocalNotification() throws Throwable {
        // Maps each script name to its JavaScript source; put under the key "tests", the paths
        // become "tests/save" and "tests/alert".
        Map<String, Object> tests = new HashMap<>();
        // The inserted id is 'local-' plus params.name, so the URL's name Casey yields
        // "local-Casey"; the insert error goes to the callback, so a failed insert fails the
        // script.
        tests.put("save", "function (ctx, params, callback) {"
                + " ctx.event.db.insert({_id: 'local-' + params.name}, function (err) { callback(err, true); }); }");
        // The notification's URL is a runscript link whose query is JSON with the script path and
        // its params, the same form RunScriptTest parses directly.
        tests.put("alert", "function (ctx, params, callback) {"
                + " ctx.event.ui.alert({title: 'Alert title', message: 'Alert message', buttons: []}).show();"
                + " ctx.event.localNotifications.presentNow({notification_group_id: 'g1', message: 'Local hello',"
                + " urls: ['prirero://runscript?{\"path\":\"tests/save\",\"params\":{\"name\":\"Casey\"}}']});"
                + " callback(null, true); }");
        PrireRoActivity activity = ScriptEventHelper.startWithSampleEvent(Collections.singletonMap("tests", tests));
        ScriptEventHelper.run("tests/alert", null);
        // The dialog is looked up by its fragment tag; the wait ends with a failure if it has not
        // appeared by the limit.
        ScriptEventHelper.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("alert_dialog") != null, 10000);
        // The app is in front, so the local notification runs its URLs at once instead of posting.
        PrireRoDatabase db = PrireRoApplication.getInstance().getActiveEvent().getDeviceDatabase();
        // Before the insert, db.get may throw or return null; both count as not yet, so polling
        // goes on until the limit.
        ScriptEventHelper.waitFor(() -> {
            try {
                return db.get(Map.class, "local-Casey") != null;
            } catch (Exception notYet) {
                return false;
            }
        }, 10000);
    }

    /** A dialog whose subclass overrides the click hooks hears the button clicked: positive runs the positive hook. */
    @Test
    public void positiveButtonRunsThePositiveHook() throws Throwable {
        // A plain FragmentActivity with no event loaded, so only the dialog's button-to-hook
        // wiring is under test.
        androidx.fragment.app.FragmentActivity activity = org.robolectric.Robolectric.buildActivity(androidx.fragment.app.FragmentActivity.class).setup().get();
        HookedDialog dialog = new HookedDialog();
        // Three buttons are given so that every button slot of the dialog can be filled; the test
        // clicks the positive slot whatever its title.
        dialog.setButtons(java.util.Arrays.asList(Collections.singletonMap("title", "No"),
                Collections.singletonMap("title", "Yes"), Collections.singletonMap("title", "Later")));
        dialog.show(activity.getSupportFragmentManager(), "hooked");
        // The looper must run so the show transaction commits and the dialog exists before
        // getDialog is called.
        shadowOf(Looper.getMainLooper()).idle();
        ((android.app.AlertDialog) dialog.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the click so the hook has set the field before the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("positive", dialog.clicked);
    }

    /**
     * Records in clicked the name of the last hook that ran; it stays null until then, and since
     * the negative hook is not overridden, a negative click would leave it unchanged.
     */
    public static class HookedDialog extends com.prirero.android.fragments.AlertDialogFragment {
        String clicked;

        @Override
        protected void onPositiveButtonClick(android.content.DialogInterface dialog) {
            clicked = "positive";
        }

        @Override
        protected void onNeutralButtonClick(android.content.DialogInterface dialog) {
            clicked = "neutral";
        }
    }
}
