/*
 * Stores app-lock reset state in the default SharedPreferences: a reset record under
 * "resetAppCode" and a count of attempts left under "appLeftAttempts". The record is the string
 * form of ResetAppCodeInfo, read back through its string constructor. An empty string means no
 * record: clear writes "" instead of removing the key, and the getters treat "" and a missing key
 * alike. Writes use apply, so the in-memory preferences change at once and disk persistence
 * happens later.
 */
package com.prirero.android.lock.app.managers;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.Nullable;

import com.prirero.android.PrireRoApplication;
import com.prirero.android.lock.app.data.ResetAppCodeInfo;

public class ResetAppDataManager {

	/**
	 * Returned by getNumOfLeftAttempts when no count is stored, and written by resetLeftAttempts.
	 */
	public static final int NO_ATTEMPTS = -1;
	private static final String RESET_APP_CODE = "resetAppCode";
	private static final String APP_LEFT_ATTEMPTS = "appLeftAttempts";

	private ResetAppDataManager() {
	}

	private static class SingletoneHelper {
		private static final ResetAppDataManager INSTANCE = new ResetAppDataManager();
	}

	public static ResetAppDataManager getInstance() {
		return ResetAppDataManager.SingletoneHelper.INSTANCE;
	}

	/**
	 * Overwrites any earlier record. The stored string must be readable by the ResetAppCodeInfo
	 * string constructor used in getResetAppCodeInfo.
	 */
	public ResetAppCodeInfo generateAndSaveToken() {
		final ResetAppCodeInfo resetAppCodeInfo = new ResetAppCodeInfo();
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(PrireRoApplication.getInstance());
		sharedPreferences.edit().putString(RESET_APP_CODE, resetAppCodeInfo.toString()).apply();

		return resetAppCodeInfo;
	}

	public void clear() {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(PrireRoApplication.getInstance());
		// Writes an empty string instead of removing the key; the empty value is what isEmpty
		// detects.
		sharedPreferences.edit().putString(RESET_APP_CODE, "").apply();
	}

	public void resetLeftAttempts() {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(PrireRoApplication.getInstance());
		sharedPreferences.edit().putInt(APP_LEFT_ATTEMPTS, NO_ATTEMPTS).apply();
	}

	@Nullable
	public ResetAppCodeInfo getResetAppCodeInfo() {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(PrireRoApplication.getInstance());
		String stringEmailCode = sharedPreferences.getString(RESET_APP_CODE, "");

		if (!stringEmailCode.isEmpty()) {
			// Both a missing key and an empty string return null below.
			return new ResetAppCodeInfo(stringEmailCode);
		}

		return null;
	}

	public void saveNumOfLeftAttempts(int leftAttempts) {
		PreferenceManager.getDefaultSharedPreferences(PrireRoApplication.getInstance()).edit().putInt(APP_LEFT_ATTEMPTS,
																									 leftAttempts).apply();
	}

	public int getNumOfLeftAttempts() {
		return PreferenceManager.getDefaultSharedPreferences(PrireRoApplication.getInstance()).getInt(APP_LEFT_ATTEMPTS,
																									 NO_ATTEMPTS);
	}

	public boolean isEmpty() {
		// True when the key is missing or holds an empty string, as after clear.
		return getResetAppCodeInfo() == null;
	}


}
