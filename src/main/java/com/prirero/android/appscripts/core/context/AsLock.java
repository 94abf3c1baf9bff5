package com.prirero.android.appscripts.core.context;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.prirero.android.PrireRoApplication;
import com.prirero.android.appscripts.core.jscallback.AsFunction;
import com.prirero.android.appscripts.core.jscallback.pending.AsPendingFunction;
import com.prirero.android.helpers.AppHelper;
import com.prirero.android.lock.data.LockCommand;
import com.prirero.android.lock.event.handler.EventLockHandler;
import com.prirero.android.lock.event.managers.EventLockManager;

/**
 * AppScript wrapper for event lock.
 */

public class AsLock extends JsAwareObject {

    private static final long serialVersionUID = -5104417877883751605L;
    /**
     * Only ever assigned null here, so the callbacks below receive a null error.
     */
    private Object error = null;

    /**
     * Static, so all AsLock instances share it. Each lock() call replaces the function stored by
     * the previous call.
     */
    private static AsPendingFunction wrongPasswordPendingFunction;

    /**
     * Shows the set lock screen once the app is visible.
     *
     * @param callback function called when the request has been dispatched
     */
    public void setNewLock(AsFunction callback) {
        // The callback fires once the request is queued, not when the screen appears. showNewLock
        // only registers a visibility callback.
        executeAppScriptsWorkers(() -> {
            showNewLock();
            return toArray(error);
        }, callback);
    }

    private void showNewLock() {
        AppHelper appHelper = AppHelper.INSTANCE;
        appHelper.onActivityVisible(new AppHelper.OnAppVisibleCallBack() {
            @Override
            public void onAppVisible(FragmentManager fragmentManager) {

                EventLockHandler.getInstance().onLockCommandRequested(LockCommand.SHOW_SET_LOCK, fragmentManager);
            }
        });
    }

    /**
     * Shows the lock screen once the app is visible.
     *
     * @param callback function kept as the pending function for wrong password attempts.
     */
    public void lock(AsFunction callback) {
        // Made here, on the script's event loop: worker threads have none to bind it to.
        AsPendingFunction pendingCallback = toPendingFunction(callback);
        executeAppScriptsWorkers(() -> {
            // Stored before the lock screen is requested, so it is available to
            // getWrongPasswordPendingFunction by the time a password can be entered.
            wrongPasswordPendingFunction = pendingCallback;

            showLock();
            return toArray(error);
        }, callback);
    }

    private void showLock() {
        AppHelper appHelper = AppHelper.INSTANCE;
        appHelper.onActivityVisible(new AppHelper.OnAppVisibleCallBack() {
            @Override
            public void onAppVisible(FragmentManager fragmentManager) {

                // Runs only when the app becomes visible; until then no lock screen is shown.
                EventLockHandler.getInstance().onLockCommandRequested(LockCommand.SHOW_LOCK, fragmentManager);
            }
        });
    }

    /**
     * Checks for event password lock is enable or not.
     *
     * @return <code>true</code> if lock enabled, otherwise <code>false</code>.
     */
    public boolean isLockEnabled() {
        return EventLockManager.getInstance().isLockEnabled();
    }

    /**
     * Checks event password lock is set or not.
     *
     * @return <code>true</code> if lock set, otherwise <code>false</code>.
     */
    public boolean isLockSet() {
        return EventLockManager.getInstance().isLockSet();
    }

    /**
     * Checks if lock screen is visible or not.
     *
     * @return <code>true</code> if lock screen is visible, otherwise <code>false</code>.
     */
    public boolean isLockScreenShown() {
        PrireRoApplication application = PrireRoApplication.getInstance();
        FragmentManager fragmentManager = application.getJsFragmentManager();
        // Without a JS fragment manager, the lock screen is reported as not shown.
        if (fragmentManager != null) {
            return EventLockManager.getInstance().isLockVisible(fragmentManager);
        }
        return false;
    }

    /**
     * Returns the number of remaining attempts for user to enter correct password/pin lock.
     *
     * @return number of remaining attempts to enter correct password/pin
     */

    @SuppressWarnings("unused") //used in rhino context
    public int remainingAttempts() {
        return EventLockManager.getInstance().getNumOfLeftAttempts();
    }

    /**
     * Null until lock() has run at least once.
     */
    @Nullable
    public static AsPendingFunction getWrongPasswordPendingFunction() {
        return wrongPasswordPendingFunction;
    }

}
