/*
 * Keeps one shared flag that decides whether lock commands reach EventLockManager. An OK or
 * cancelled activity result sets the flag, and from then on requests are dropped until
 * onActivityStopped clears it.
 */
package com.prirero.android.lock.event.handler;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;

import com.prirero.android.lock.data.LockCommand;
import com.prirero.android.lock.event.managers.EventLockManager;

public class EventLockHandler implements EventLockCallback {

    /**
     * Shared by every caller through the singleton and starts false, so requests pass through
     * until the first accepted activity result.
     */
    private boolean isOnActivityResult;

    private EventLockHandler() {
    }

    public static EventLockHandler getInstance() {
        return SingletoneHelper.INSTANCE;
    }

    @Override
    public void onActivityStopped() {
        isOnActivityResult = false;
    }

    //lock requests are ignored after an activity result until the activity is stopped
    @Override
    public void onLockCommandRequested(@NonNull LockCommand command, @NonNull FragmentManager fragmentManager) {
        if (!isOnActivityResult) {
            EventLockManager.getInstance().fetchLockCommand(command, fragmentManager);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode) {
        // Only RESULT_OK (-1) and RESULT_CANCELED (0) set the flag; any other result code, such as
        // RESULT_FIRST_USER, leaves it unchanged.
        if (resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_CANCELED) {
            isOnActivityResult = true;
        }
    }

    /**
     * Holder class: the instance is created when getInstance first touches it, and class
     * initialization makes that creation happen once.
     */
    private static class SingletoneHelper {
        private static final EventLockHandler INSTANCE = new EventLockHandler();
    }
}
