/*
 * Repository that hands lock settings, the user's code and saves to a LockDataServiceApi. It
 * adapts the service's save callback to the repository's own callback type.
 */
package com.prirero.android.lock.event.data;

import androidx.annotation.NonNull;

import com.google.common.base.Preconditions;
import com.prirero.android.lock.data.LockData;
import com.prirero.android.lock.data.LockProperties;

public class InDbLockRepository implements LockDataRepository {

    private final LockDataServiceApi lockDataServiceApi;

    private LockProperties cachedLockProperties;

    public InDbLockRepository(@NonNull LockDataServiceApi lockDataServiceApi) {
        // Rejects a null service at construction instead of at the first call.
        this.lockDataServiceApi = Preconditions.checkNotNull(lockDataServiceApi);
    }

    @Override
    public LockProperties getSettings() {
        // With no cached value, each call goes to the service; the result is not stored here.
        if (cachedLockProperties == null) {
            return lockDataServiceApi.getLockSettingsData();
        } else {
            return cachedLockProperties;
        }
    }

    @Override
    public LockData getUserData() {
        return lockDataServiceApi.getLockData();
    }

    @Override
    public void saveUserData(@NonNull LockData lockData, @NonNull final LockDataRepository.SaveLockDataCallback saveLockDataCallback) {
        // Fails fast on a null code before the service is touched.
        Preconditions.checkNotNull(lockData);
        // Adapter: the repository callback fires only when the service reports the save as done.
        lockDataServiceApi.saveLockData(lockData, new LockDataServiceApi.LockDataServiceCallback<LockData>() {
            @Override
            public void onSaved() {
                saveLockDataCallback.onLockDataSaved();
            }
        });
    }

    @Override
    public void refreshData() {
        // Drops any cached settings so the next getSettings reads from the service.
        cachedLockProperties = null;
    }
}
