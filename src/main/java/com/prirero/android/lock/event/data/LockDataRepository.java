package com.prirero.android.lock.event.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.prirero.android.lock.data.LockData;
import com.prirero.android.lock.data.LockProperties;

/**
 * Source of the active event's lock settings and of the user's event lock code.
 */
public interface LockDataRepository {

    interface SaveLockDataCallback {
        void onLockDataSaved();
    }

    @Nullable
    LockProperties getSettings();

    @Nullable
    LockData getUserData();

    void saveUserData(@NonNull LockData lockData, @NonNull SaveLockDataCallback saveLockDataCallback);

    void refreshData();
}
