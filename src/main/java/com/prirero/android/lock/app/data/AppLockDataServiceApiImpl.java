/*
 * Backs the app lock with two stores: lock settings parsed from the bundled app_lock.json asset,
 * and the user's lock data kept as one string in the default SharedPreferences. Settings load
 * asynchronously and report through a callback, while user data is read and written synchronously.
 */
package com.prirero.android.lock.app.data;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.prirero.android.PrireRoApplication;
import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.lock.data.LockData;
import com.prirero.android.lock.data.LockProperties;
import com.prirero.android.utils.ObjectMapperFactory;

import java.io.InputStream;

import timber.log.Timber;

class AppLockDataServiceApiImpl implements AppLockDataServiceApi {

    private static final String APP_LOCK_JSON_FILE = "app_lock.json";
    private static final String APPLOCK_USER_DATA = "appLockUserData";

    @Override
    public void getLockSettingsData(@NonNull final LockDataServiceCallback<LockProperties> callback) {
        // Reading and parsing run in SimpleTask's background step, and on success onLoaded
        // receives the parsed properties. Any failure, such as a missing asset or bad JSON, is
        // only logged, and the callback is not called.
        new SimpleTask() {

            private LockProperties lockProperties;

            @Override
            protected void doInBackground() throws Exception {
                InputStream inputStream = PrireRoApplication.getInstance().getAssets().open(APP_LOCK_JSON_FILE);

                lockProperties = ObjectMapperFactory.getObjectMapper().readValue(inputStream, LockProperties.class);
            }

            @Override
            protected void onSuccess() {
                callback.onLoaded(lockProperties);
            }

            @Override
            protected void onError(Throwable error) {
                Timber.i(error.getMessage());
            }
        }.execute();
    }

    @Nullable
    @Override
    public LockData getLockData() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(PrireRoApplication.getInstance());

        String savedAppLockData = sharedPreferences.getString(APPLOCK_USER_DATA, "");

        // An absent key yields "", which is mapped to null so callers can tell that no lock data
        // has been saved.
        return savedAppLockData.isEmpty() ? null : getLockDataFromStoredString(savedAppLockData);
    }

    @Override
    public void saveLockData(@NonNull LockData lockData,
                             @NonNull LockDataServiceCallback<LockData> saveLockDataCallback) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(PrireRoApplication.getInstance());

        // apply() updates the in-memory preferences at once and writes to disk later. So onSaved
        // fires immediately, and a following getLockData already sees the new value.
        sharedPreferences.edit().putString(APPLOCK_USER_DATA, lockData.getStringRepresentation()).apply();

        saveLockDataCallback.onSaved();
    }

    private LockData getLockDataFromStoredString(String storedData) {
        String[] splitData = storedData.split(";");

        // Example: "abc;true" gives LockData("abc", true). Boolean.valueOf returns true only for
        // "true", ignoring case.
        return new LockData(splitData[0], Boolean.valueOf(splitData[1]));
    }
}
