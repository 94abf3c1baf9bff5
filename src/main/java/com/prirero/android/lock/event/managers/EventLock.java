package com.prirero.android.lock.event.managers;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;

import com.prirero.android.intents.ResetEventLockIntent;
import com.prirero.android.lock.data.LockCommand;

/**
 * The event lock: shows the event lock screens and answers questions about the lock state.
 */
public interface EventLock {
    void fetchLockCommand(@NonNull LockCommand lockCommand, @NonNull FragmentManager fragmentManager);

    boolean isLockEnabled();

    boolean isLockSet();

    boolean isLockVisible(@NonNull FragmentManager fragmentManager);

    void resetLockCode(@NonNull ResetEventLockIntent resetEventLockIntent, @NonNull FragmentManager fragmentManager);
}
