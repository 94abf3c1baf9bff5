package com.prirero.android.lock.app.handler;

import androidx.fragment.app.FragmentManager;

/**
 * Activity lifecycle hooks that decide when the app lock is shown.
 */
public interface AppLockCallback {
    void onActivityStarted(FragmentManager fragmentManager);

    void onActivityStopped();

    void onMultiWindowModeChanged(FragmentManager fragmentManager);

    void onActivityResult(int requestCode, int resultCode);
}
