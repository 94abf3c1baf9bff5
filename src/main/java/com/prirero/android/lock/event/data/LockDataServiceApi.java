package com.prirero.android.lock.event.data;

import androidx.annotation.Nullable;

import com.prirero.android.lock.data.LockData;
import com.prirero.android.lock.data.LockProperties;

/**
 * Storage access behind {@link LockDataRepository}: the event settings document and the "me"
 * document.
 */
public interface LockDataServiceApi {

    interface LockDataServiceCallback<T> {
        void onSaved();
    }

    LockProperties getLockSettingsData();

    @Nullable
    LockData getLockData();

    void saveLockData(LockData lockData, LockDataServiceCallback<LockData> saveLockDataCallback);
}
