/*
 * Keeps lock settings cached in memory on top of an AppLockDataServiceApi and passes user lock
 * data straight through to it. The first getSettings call loads the settings from the service and
 * keeps the result. Later calls answer from the cache until refreshData clears it.
 */
package com.prirero.android.lock.app.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.common.base.Preconditions;
import com.prirero.android.lock.data.LockData;
import com.prirero.android.lock.data.LockProperties;

public class InAssetsLockRepository implements AppLockDataRepository {

    private final AppLockDataServiceApi lockDataServiceApi;
    private LockProperties cachedLockProperties;

    public InAssetsLockRepository(@NonNull AppLockDataServiceApi lockDataServiceApi) {
        this.lockDataServiceApi = Preconditions.checkNotNull(lockDataServiceApi);
    }

    @Nullable
    @Override
    public void getSettings(final LoadLockPropertiesCallback loadLockPropertiesCallback) {
        // The cache is set only in onLoaded, so each call made before the first load completes
        // starts its own load.
        if (cachedLockProperties == null) {
            lockDataServiceApi.getLockSettingsData(new AppLockDataServiceApi.LockDataServiceCallback<LockProperties>() {
                @Override
                public void onLoaded(LockProperties lockProperties) {
                    cachedLockProperties = lockProperties;
                    loadLockPropertiesCallback.onPropertiesLoaded(lockProperties);
                }

                // The settings request only reports loads, so the save callback does nothing.
                @Override
                public void onSaved() {

                }
            });
        } else {
            loadLockPropertiesCallback.onPropertiesLoaded(cachedLockProperties);
        }
    }

    @Nullable
    @Override
    public LockData getUserData() {
        return lockDataServiceApi.getLockData();
    }

    @Override
    public void saveUserData(@NonNull LockData lockData, @NonNull final SaveLockDataCallback saveLockDataCallback) {
        lockDataServiceApi.saveLockData(lockData, new AppLockDataServiceApi.LockDataServiceCallback<LockData>() {
            @Override
            public void onLoaded(LockData lockProperties) {

            }

            @Override
            public void onSaved() {
                saveLockDataCallback.onLockDataSaved();
            }
        });
    }

    @Override
    public void refreshData() {
        // The next getSettings call then loads again from the service.
        cachedLockProperties = null;
    }
}
