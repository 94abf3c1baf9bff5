/*
 * Tests how the diagnostics screen is reached and what it shows. Three two-finger pointer-up
 * events, sent straight to the activity's DiagnosticListenerLayout, open a password dialog. The
 * right password then puts the fragment tagged diagnostics on top. The layout keeps its
 * Application in a static field, so a @Before hook clears the diagnostic access flag by reflection
 * before every test. The static helpers openDiagnostics, editText, text and row are also used by
 * DiagnosticsActionsTest.
 */
package com.prirero.android.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.prirero.android.PrireRoActivity;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.R;
import com.prirero.android.navigation.NavApp;
import com.prirero.android.ui.elements.DiagnosticListenerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The diagnostics screen: three two-finger taps and its password open it; its actions. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticsJobsTest {

    @Test
    public void gestureAndPasswordOpenDiagnosticsShowingTheNodeVersion() throws Exception {
        PrireRoActivity activity = NavApp.start();
        View screen = openDiagnostics(activity);
        // The node version row is filled asynchronously, so it is polled until it reads ok rather
        // than read once.
        NavApp.await("node version", () -> "ok".equals(text(screen, R.id.nodeversion)));
        assertEquals(PrireRoApplication.getInstance().getActiveEvent().getNodeUrl(), text(screen, R.id.nodeurl));
        assertEquals(com.couchbase.lite.Manager.VERSION, text(screen, R.id.dbversion));
        // isShown is false when the view or any ancestor is not visible, so this checks the
        // screen's rows are actually displayed.
        assertTrue("the screen's rows are hidden", screen.findViewById(R.id.flushreplications).isShown());
    }

    /** A wrong password opens nothing; once the password was given, the gesture alone opens it. */
    @Test
    public void wrongPasswordOpensNothingAndAGrantedAccessSkipsTheDialog() throws Exception {
        PrireRoActivity activity = NavApp.start();
        DiagnosticListenerLayout layout = activity.findViewById(R.id.activity_container);
        threeTwoFingerTaps(layout);
        typePassword(activity, "not-the-password");
        assertEquals(activity.getString(R.string.ui_diagnostic_wrong_password), ShadowToast.getTextOfLatestToast());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("diagnostics"));

        threeTwoFingerTaps(layout);
        typePassword(activity, activity.getString(R.string.ui_diagnostic_password));
        NavApp.awaitTop(activity, "diagnostics");
        // Pops the screen so that the next gesture has to open it again, while the access granted
        // by the right password stays on the Application.
        activity.getSupportFragmentManager().popBackStackImmediate();
        NavApp.idle();
        threeTwoFingerTaps(layout);
        NavApp.idle();
        Fragment signIn = activity.getSupportFragmentManager().findFragmentByTag("diagnostic_sign_in_dialog");
        // The sign-in fragment may be absent, or created but not added; either case means the
        // password was not asked again.
        assertTrue("the password was asked again", signIn == null || !signIn.isAdded());
        NavApp.awaitTop(activity, "diagnostics");
    }

    /**
     * The layout keeps the Application it first saw in a static field: in this sandbox that may be
     * an earlier test's, which may hold the access granted there. Each test starts without access.
     */
    @org.junit.Before
    public void noAccess() throws Exception {
        noAccessYet();
    }

    static void noAccessYet() throws Exception {
        // mApp is static, so get(null) reads it without any layout instance.
        java.lang.reflect.Field app = DiagnosticListenerLayout.class.getDeclaredField("mApp");
        app.setAccessible(true);
        ((PrireRoApplication) app.get(null)).setAccessDiagnosticScreen(false);
    }

    public static View openDiagnostics(PrireRoActivity activity) {
        // Works whether or not access was already granted: the password is typed only when the
        // sign-in dialog appeared.
        threeTwoFingerTaps(activity.findViewById(R.id.activity_container));
        NavApp.idle();
        if (activity.getSupportFragmentManager().findFragmentByTag("diagnostic_sign_in_dialog") != null) {
            typePassword(activity, activity.getString(R.string.ui_diagnostic_password));
        }
        return NavApp.awaitTop(activity, "diagnostics").getView();
    }

    /** After a pause longer than the layout's 200 ms window (so the count starts over). */
    private static void threeTwoFingerTaps(DiagnosticListenerLayout layout) {
        // Advances the main looper's clock by 500 ms first, so taps from an earlier call fall
        // outside the layout's 200 ms window.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        for (int i = 0; i < 3; i++) {
            // Fed to onInterceptTouchEvent directly, so no touch dispatch or hit-testing is
            // involved.
            layout.onInterceptTouchEvent(twoFingerLift());
        }
    }

    private static void typePassword(PrireRoActivity activity, String password) {
        NavApp.idle();
        // Precondition: the sign-in dialog fragment is present; otherwise signIn is null and
        // getDialog throws.
        DialogFragment signIn = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("diagnostic_sign_in_dialog");
        AlertDialog dialog = (AlertDialog) signIn.getDialog();
        editText(dialog.getWindow().getDecorView()).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        NavApp.idle();
    }

    /** The first of two fingers lifting. */
    private static MotionEvent twoFingerLift() {
        long now = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 100 + 100 * i;
            coords[i].y = 300;
        }
        // ACTION_POINTER_UP carrying two finger pointers, the event the layout counts as one
        // two-finger tap; the fingers sit 100 px apart at y=300.
        return MotionEvent.obtain(now, now, MotionEvent.ACTION_POINTER_UP, 2, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
    }

    /**
     * Depth-first search for the first EditText in the view tree, returning null if there is none;
     * it reaches the fields of the password and URL dialogs.
     */
    static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Expects the id to name a TextView on the screen; any other view fails the cast.
     */
    static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The row (the text's parent) that holds the action's click listener. */
    static View row(View screen, int id) {
        return (View) screen.findViewById(id).getParent();
    }
}
