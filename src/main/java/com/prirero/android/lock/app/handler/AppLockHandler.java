/*
 * Decides, on activity lifecycle events, whether the app lock screen must be shown. Stopping an
 * activity saves a time label and clears the activity-result flag. Starting an activity runs the
 * lock check unless an activity result arrived in between. A multi-window change always runs the
 * check. The check loads the lock properties and asks AppLockManager for SHOW_LOCK when the lock
 * is enabled and set and the saved label is missing or exceeds the configured expiration in
 * milliseconds.
 */
package com.prirero.android.lock.app.handler;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;

import com.google.common.base.Preconditions;
import com.prirero.android.helpers.TimeHelper;
import com.prirero.android.lock.app.data.AppLockDataRepository;
import com.prirero.android.lock.app.managers.AppLockManager;
import com.prirero.android.lock.data.LockCommand;
import com.prirero.android.lock.data.LockProperties;

public class AppLockHandler implements AppLockCallback {

	private static final String TIME_HELPER_LABEL = "appLockTime";
	/**
	 * Value that the result of removeTimeLabel is compared against to mean no label was saved.
	 */
	private static final int TIME_HELPER_LABEL_NOT_FOUND = -1;
	private static final int MILLIS_PER_MINUTE = 60000;
	/**
	 * Set by onActivityResult and cleared by onActivityStopped. While true, onActivityStarted
	 * skips the check, so coming back from an activity started for a result does not bring up the
	 * lock.
	 */
	private boolean isOnActivityResult;

	private AppLockHandler() {
	}

	/**
	 * Holder class: the JVM creates INSTANCE on the first getInstance call, and class
	 * initialization makes that creation happen once.
	 */
	private static class SingletoneHelper {
		private static final AppLockHandler INSTANCE = new AppLockHandler();
	}

	public static AppLockHandler getInstance() {
		return SingletoneHelper.INSTANCE;
	}

	@Override
	public void onActivityStarted(@NonNull FragmentManager fragmentManager) {
		Preconditions.checkNotNull(fragmentManager, "FragmentManager cannot be NULL!");

		if (!isOnActivityResult) {
			fetchShowLockCommand(fragmentManager);
		}
	}

	@Override
	public void onActivityStopped() {
		// Gives the next onActivityStarted a saved label to compare with the expiration time.
		TimeHelper.saveTimeLabel(TIME_HELPER_LABEL);
		isOnActivityResult = false;
	}

	@Override
	public void onMultiWindowModeChanged(@NonNull FragmentManager fragmentManager) {
		Preconditions.checkNotNull(fragmentManager, "FragmentManager cannot be NULL!");

		fetchShowLockCommand(fragmentManager);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode) {
		// Any other result code leaves the flag unchanged, so the next start still runs the lock
		// check.
		if (resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_CANCELED) {
			isOnActivityResult = true;
		}
	}

	private void fetchShowLockCommand(FragmentManager fragmentManager) {
		AppLockManager appLockManager = AppLockManager.getInstance();

		appLockManager.loadLockProperties(new AppLockDataRepository.LoadLockPropertiesCallback() {
			@Override
			public void onPropertiesLoaded(LockProperties properties) {
				if (properties.isLockEnabled() && appLockManager.isLockSet()) {

					long expirationTime = TimeHelper.removeTimeLabel(TIME_HELPER_LABEL);

					// The expiration setting is multiplied by 60000 to get milliseconds. With 5
					// the limit is 300000: a value of 300001 shows the lock and 300000 does not. A
					// missing label (-1) always shows it.
					if (expirationTime == TIME_HELPER_LABEL_NOT_FOUND
							|| expirationTime > (properties.getExpirationTime()) * MILLIS_PER_MINUTE) {
						appLockManager.fetchLockCommand(LockCommand.SHOW_LOCK, fragmentManager);
					}
				}
			}
		});
	}
}
