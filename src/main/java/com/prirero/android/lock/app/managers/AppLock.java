/*
 * Declares what the rest of the app uses from the app lock. Screens are shown in a caller's
 * fragment manager, and settings can be read directly or loaded through a callback. Two listener
 * types report when the lock screen or the set-lock screen closes.
 */
package com.prirero.android.lock.app.managers;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;

import com.prirero.android.PrireRoActivity;
import com.prirero.android.intents.ResetAppLockIntent;
import com.prirero.android.lock.app.data.AppLockDataRepository;
import com.prirero.android.lock.data.LockCommand;
import com.prirero.android.lock.data.LockProperties;

/**
 * The app lock: shows the lock screens and answers questions about the lock state.
 */
public interface AppLock {

    interface LockListener {
        /**
         * Both methods receive the activity the closed screen belonged to.
         */
        void onSetLockDismissed(@NonNull PrireRoActivity prireRoActivity);

        void onLockDismissed(@NonNull PrireRoActivity prireRoActivity);
    }

    interface SetLockDismissedListener {
        void onSetLockDismissed();
    }

    /**
     * The command chooses between the set-code screen and the lock screen, shown in the given
     * fragment manager.
     */
    void fetchLockCommand(@NonNull LockCommand lockCommand, @NonNull FragmentManager fragmentManager);

    void init();

    @NonNull
    LockProperties getProperties();

    void loadLockProperties(AppLockDataRepository.LoadLockPropertiesCallback callback);

    boolean isLockEnabled();

    boolean isLockSet();

    boolean isLockVisible(FragmentManager fragmentManager);

    void resetLockCode(@NonNull ResetAppLockIntent resetAppLockIntent, @NonNull FragmentManager fragmentManager);

    void registerSetLockDismissedListener(@NonNull SetLockDismissedListener setLockDismissedListener);
}
