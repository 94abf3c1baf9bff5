/*
 * Declares how the app lock reaches its settings and the user's saved code. Settings loads and
 * saves answer through one-method callbacks, while the saved code is read directly and may be
 * null, which callers such as the fingerprint prompt check before updating it.
 */
package com.prirero.android.lock.app.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.prirero.android.lock.data.LockData;
import com.prirero.android.lock.data.LockProperties;

/**
 * Source of the app lock settings (bundled asset) and of the user's lock code.
 */
public interface AppLockDataRepository {

    interface LoadLockPropertiesCallback {
        void onPropertiesLoaded(LockProperties lockProperties);
    }

    interface SaveLockDataCallback {
        void onLockDataSaved();
    }

    void getSettings(LoadLockPropertiesCallback loadLockPropertiesCallback);

    @Nullable
    LockData getUserData();

    void saveUserData(@NonNull LockData lockData, @NonNull SaveLockDataCallback saveLockDataCallback);

    void refreshData();
}
