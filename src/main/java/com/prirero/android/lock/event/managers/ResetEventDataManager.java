/*
 * Persists event-lock reset state in the app's default SharedPreferences under two keys. One holds
 * the pending reset code, written through ResetCodeInfo.toString and read back through its String
 * constructor, so those two must round-trip. The other holds the number of unlock attempts left,
 * with NO_ATTEMPTS marking that nothing is stored. Writes use apply, so later reads in this
 * process see the new values at once while the disk write happens asynchronously.
 */
package com.prirero.android.lock.event.managers;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.Nullable;

import com.prirero.android.PrireRoApplication;
import com.prirero.android.lock.data.ResetCodeInfo;

public class ResetEventDataManager {

    private ResetEventDataManager() {
    }

    public static ResetEventDataManager getInstance() {
        return ResetEventDataManager.SingletoneHelper.INSTANCE;
    }

    private static final String RESET_EVENT_CODE = "resetEventCode";
    private static final String EVENT_LEFT_ATTEMPTS = "eventLeftAttempts";

    /**
     * Sentinel returned by getNumOfLeftAttempts when no count is stored or after
     * resetLeftAttempts; EventLockManager then falls back to the configured maximum.
     */
    public static final int NO_ATTEMPTS = -1;

    public void save(ResetCodeInfo resetCodeInfo) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(PrireRoApplication.getInstance());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        String resetEventCode = resetCodeInfo.toString();
        editor.putString(RESET_EVENT_CODE, resetEventCode)
            .apply();
    }

    public void clear() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(PrireRoApplication.getInstance());
        // Clearing writes an empty string instead of removing the key; get treats an empty value
        // the same as a missing one.
        sharedPreferences.edit()
            .putString(RESET_EVENT_CODE, "")
            .apply();
    }

    @Nullable
    public ResetCodeInfo get() {
        String code = PreferenceManager.getDefaultSharedPreferences(PrireRoApplication.getInstance()).getString(RESET_EVENT_CODE, "");
        // Missing and cleared codes both read as "", so get returns null and isEmpty returns true
        // in both cases.
        if (!code.isEmpty()) {
            return new ResetCodeInfo(code);
        } else {
            return null;
        }
    }

    public boolean isEmpty() {
        return get() == null;
    }

    public void saveNumOfLeftAttempts(int numOfAttempts) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(PrireRoApplication.getInstance());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(EVENT_LEFT_ATTEMPTS, numOfAttempts)
            .apply();
    }

    public int getNumOfLeftAttempts() {
        // Defaults to NO_ATTEMPTS (-1) when the key has never been written, the same value
        // resetLeftAttempts stores.
        return PreferenceManager.getDefaultSharedPreferences(PrireRoApplication.getInstance()).getInt(EVENT_LEFT_ATTEMPTS, NO_ATTEMPTS);
    }

    public void resetLeftAttempts() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(PrireRoApplication.getInstance());
        sharedPreferences.edit()
            .putInt(EVENT_LEFT_ATTEMPTS, NO_ATTEMPTS)
            .apply();
    }

    private static class SingletoneHelper {
        private static final ResetEventDataManager INSTANCE = new ResetEventDataManager();
    }
}
