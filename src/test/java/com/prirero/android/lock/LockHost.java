package com.prirero.android.lock;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;
import com.prirero.android.PrireRoActivity;
import com.prirero.android.R;
import com.prirero.android.concurrent.ThreadManager;
import com.prirero.android.device.DiagnosticsJobsTest;
import com.prirero.android.lock.app.managers.AppLockManager;
import com.prirero.android.lock.app.set.SetLockFragment;
import com.prirero.android.lock.data.LockCommand;
import com.prirero.android.lock.event.managers.EventLockManager;
import com.prirero.android.navigation.NavApp;
import com.prirero.android.sync.SyncHost;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/** The host's part for the lock tests: the started app with its activity controller (to leave and come back). */
final class LockHost {
    static final long TIMEOUT = 30000;

    final ActivityController<PrireRoActivity> controller;
    final PrireRoActivity activity;
    /** The lock screens' tag: the app lock's, or the event lock's (eventEntered). */
    private String lockTag = "app_lock_fragment";

    private LockHost(ActivityController<PrireRoActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    /** Starts the app from its launcher (as SyncHost.startApp) and keeps the controller. */
    static LockHost start() {
        LockHost host = new LockHost(SyncHost.launch());
        // The lock's settings load from the assets in the background (at the application's start
        // and at the activity's): let both loads end, as they do long before a user sets a code.
        try {
            if (!waitFor(() -> AppLockManager.getInstance().isLockEnabled())) {
                throw new AssertionError("app lock settings not loaded");
            }
            // Both are tasks of the app's pool: wait (a bounded while) for it to run dry.
            ThreadPoolExecutor pool = (ThreadPoolExecutor) ThreadManager.getParallelExecutor();
            NavApp.poll(5000, () -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return host;
    }

    /**
     * Starts the app with the sample event installed and its home shown (NavApp), then the user sets
     * the app lock's code on the lock's own screen, which the app shows as SyncFragment does after
     * the first sync (the sync path itself: sync/SyncHost).
     */
    static LockHost withAppCode() throws Exception {
        LockHost host = askedForAppCode();
        SyncHost.setAppLockCodeIfAsked(host.activity);
        if (!waitFor(() -> host.lock() == null && AppLockManager.getInstance().isLockSet())) {
            throw new AssertionError("app code not set");
        }
        return host;
    }

    /** The app (sample event installed, home shown) asks for the app code, as after the first sync. */
    static LockHost askedForAppCode() throws Exception {
        LockHost host = start();
        NavApp.activateSampleEvent();
        NavApp.showHome(host.activity, "nav_home");
        AppLockManager.getInstance().fetchLockCommand(LockCommand.SHOW_SET_LOCK, host.activity.getSupportFragmentManager());
        if (!waitFor(() -> host.lockShown(SetLockFragment.class))) {
            throw new AssertionError("set-lock screen not shown");
        }
        return host;
    }

    /**
     * Starts the app, turns the app lock off with the diagnostics screen's switch (the screen opened
     * by its gesture and password), then activates the sample event (sync/SyncHost): its script
     * asks for the event lock's code as the event loads.
     */
    static LockHost eventEntered() throws Exception {
        LockHost host = start();
        View diagnostics = DiagnosticsJobsTest.openDiagnostics(host.activity);
        diagnostics.findViewById(R.id.app_lock_switch).performClick();
        host.activity.getSupportFragmentManager().popBackStackImmediate();
        idle();
        host.lockTag = "event_lock_fragment";
        if (AppLockManager.getInstance().isLockEnabled() || !SyncHost.activate(host.activity, SyncHost.CODE)) {
            throw new AssertionError("app lock on or the event's home not reached");
        }
        return host;
    }

    /** The event entered, the user sets the event lock's code on the screen its script shows. */
    static LockHost withEventCode(String code) throws Exception {
        LockHost host = eventEntered();
        if (!waitFor(() -> host.lockShown(com.prirero.android.lock.event.set.SetLockFragment.class))) {
            throw new AssertionError("event set-lock screen not shown");
        }
        host.setNewCode(code);
        if (!waitFor(() -> host.lock() == null && EventLockManager.getInstance().isLockSet())) {
            throw new AssertionError("event code not set");
        }
        return host;
    }

    /** The user closes the app and opens it again: it opens the installed event, whose script asks for the code as the event loads. */
    LockHost reopened() {
        controller.pause().stop().destroy();
        idle();
        LockHost host = new LockHost(SyncHost.launch());
        host.lockTag = lockTag;
        return host;
    }

    /** The user leaves the app and comes back after the given time on the device's clock. */
    void leaveAndComeBackAfter(Duration away) {
        controller.pause().stop();
        idle();
        ShadowSystemClock.advanceBy(away);
        // restart() runs onRestart and onStart, as the system does.
        controller.restart().resume();
        idle();
    }

    Fragment lock() {
        return activity.getSupportFragmentManager().findFragmentByTag(lockTag);
    }

    boolean lockShown(Class<? extends Fragment> type) {
        Fragment lock = lock();
        return type.isInstance(lock) && lock.isVisible() && lock.getView() != null;
    }

    /** Types a code into the lock screen and taps the dial (the event lock's: its button), as the user does. */
    void enterCode(String code) {
        View view = lock().getView();
        ((EditText) view.findViewById(R.id.password)).setText(code);
        View dial = view.findViewById(R.id.dialBackground);
        (dial != null ? dial : view.findViewById(R.id.ok_button)).performClick();
        // The screen's animations (the red blink of a wrong code) run their course.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Sets a code on the set-lock screen shown under the lock's tag. */
    void setNewCode(String code) {
        View view = lock().getView();
        ((EditText) view.findViewById(R.id.password)).setText(code);
        ((EditText) view.findViewById(R.id.password_confirm)).setText(code);
        view.findViewById(R.id.ok_button).performClick();
        idle();
    }

    /** Taps an item of the lock screen's toolbar menu (change code, fingerprint, forgot code). */
    void tapLockMenu(int itemId) {
        Toolbar toolbar = lock().getView().findViewById(R.id.header_layout);
        toolbar.getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    /** The user opens a link (a tapped mail link brings the running activity to the front). */
    void openLink(String link) {
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        idle();
    }

    /** The child dialog of the lock screen with that tag, shown. */
    Fragment lockChild(String tag) {
        Fragment child = lock().getChildFragmentManager().findFragmentByTag(tag);
        return child != null && child.isAdded() ? child : null;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, letting the device's clock run on (the lock's animations), until the condition holds. */
    static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        return NavApp.poll(TIMEOUT, condition::getAsBoolean) != null;
    }

    /** The text of a view of the lock screen. */
    String lockText(int id) {
        return ((android.widget.TextView) lock().getView().findViewById(id)).getText().toString();
    }

    /** The error the lock screen shows under its code field. */
    String lockError() {
        CharSequence error = ((TextInputLayout) lock().getView().findViewById(R.id.passwordTextInputLayout)).getError();
        return error == null ? "" : error.toString();
    }
}
