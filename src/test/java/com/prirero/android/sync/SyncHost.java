package com.prirero.android.sync;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.prirero.android.PrireRoActivity;
import com.prirero.android.R;
import com.prirero.android.dialogs.SimpleDialog;
import com.prirero.android.fragments.NavFragment;
import com.prirero.android.fragments.SpotManNavFragment;
import com.prirero.android.fragments.sync.SyncFragment;
import com.prirero.android.fragments.sync.data.SyncParams;
import com.prirero.android.lock.app.set.SetLockFragment;
import com.prirero.android.StandIn;
import com.prirero.android.navigation.NavApp;
import com.prirero.android.services.ReplicationService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/**
 * The host's part for the sync tests: points the app at the stand-in, lets the system create the
 * bound ReplicationService (Robolectric does not create bound services by itself), starts the
 * launcher activity and waits on the main looper for the app's background work.
 */
public final class SyncHost {
    public static final String CODE = "ABC123456";
    public static final long HOME_TIMEOUT_MILLIS = 120000;
    public static final String APP_LOCK_CODE = "2468";

    private SyncHost() {
    }

    public static PrireRoActivity startApp() {
        PrireRoActivity activity = launch().get();
        idle();
        return activity;
    }

    /** Starts the app from its launcher, with the replication service bound as the system binds it. */
    public static ActivityController<PrireRoActivity> launch() {
        StandIn.pointAppAtStandIn();
        Application app = RuntimeEnvironment.getApplication();
        // The device's id, which the system sets on a device (the error reports read it).
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5ca1ab1e0000c0de");
        bindReplicationService();
        return Robolectric.buildActivity(PrireRoActivity.class).setup();
    }

    /** The replication service the sync binds, as the system binds it (Robolectric does not by itself). */
    public static void bindReplicationService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, ReplicationService.class);
        ReplicationService service = Robolectric.setupService(ReplicationService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, ReplicationService.class), service.onBind(intent));
    }

    /** Hands the code on as the activation screens do, and waits for the event's home and side menu. */
    public static boolean activate(PrireRoActivity activity, String code) throws InterruptedException {
        SyncFragment.startSyncFragmentWithActCode(code, SyncParams.INSTANCE.openedFromEventList(false));
        return waitFor(() -> homeReached(activity), HOME_TIMEOUT_MILLIS);
    }

    /** The home and side menu shown, the app lock's code set when the app asks for one. */
    public static boolean homeReached(PrireRoActivity activity) {
        setAppLockCodeIfAsked(activity);
        return homeShown(activity);
    }

    /** After the first sync the app asks for an app lock code (assets/app_lock.json): the user sets one. */
    public static void setAppLockCodeIfAsked(PrireRoActivity activity) {
        Fragment lock = activity.getSupportFragmentManager().findFragmentByTag("app_lock_fragment");
        if (lock instanceof SetLockFragment && lock.getView() != null) {
            ((EditText) lock.getView().findViewById(R.id.password)).setText(APP_LOCK_CODE);
            ((EditText) lock.getView().findViewById(R.id.password_confirm)).setText(APP_LOCK_CODE);
            lock.getView().findViewById(R.id.ok_button).performClick();
        }
    }

    public static boolean homeShown(PrireRoActivity activity) {
        FragmentManager manager = activity.getSupportFragmentManager();
        return manager.findFragmentById(R.id.home_container) instanceof NavFragment
                && manager.findFragmentById(R.id.menu_container) instanceof SpotManNavFragment;
    }

    public static Fragment fragmentIn(PrireRoActivity activity, int containerId) {
        return activity.getSupportFragmentManager().findFragmentById(containerId);
    }

    /** The message of the error dialog the app shows (ErrorUiNotifier), or null. */
    public static String errorMessage(PrireRoActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SimpleDialog && fragment.getArguments() != null) {
                return ((SimpleDialog) fragment).geTitle() + ": " + ((SimpleDialog) fragment).geMessage();
            }
        }
        return null;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper (NavApp.poll) until the condition holds; false when the time is up. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        return NavApp.poll(timeoutMillis, condition::getAsBoolean) != null;
    }
}
