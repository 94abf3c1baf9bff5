/*
 * Declares the storage calls the app lock repository delegates to. Settings loads and code saves
 * answer through one generic callback that has both a loaded and a saved hook, so each caller
 * implements both. The stored code is read directly.
 */
package com.prirero.android.lock.app.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.prirero.android.lock.data.LockData;
import com.prirero.android.lock.data.LockProperties;

/**
 * Storage access behind {@link AppLockDataRepository}.
 */
public interface AppLockDataServiceApi {

    interface LockDataServiceCallback<T> {
        void onLoaded(T data);

        void onSaved();
    }

    void getLockSettingsData(@NonNull LockDataServiceCallback<LockProperties> callback);

    @Nullable
    LockData getLockData();

    void saveLockData(@NonNull LockData lockData, @NonNull LockDataServiceCallback<LockData> saveLockDataCallback);
}
