package com.prirero.android.lock.event.handler;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;

import com.prirero.android.lock.data.LockCommand;

/**
 * Activity hooks and script requests that drive the event lock.
 */
public interface EventLockCallback {
    void onActivityStopped();

    void onLockCommandRequested(@NonNull LockCommand command, @NonNull FragmentManager fragmentManager);

    void onActivityResult(int requestCode, int resultCode);
}
