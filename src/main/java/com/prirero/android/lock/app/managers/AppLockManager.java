/*
 * Singleton that turns lock commands into lock screens. fetchLockCommand shows the set-lock or
 * show-lock dialog. It skips this when the "disableAppLock" default preference is true or a
 * fragment tagged "app_lock_fragment" is already visible. A dialog is shown only once AppHelper
 * reports the activity visible, and screenshots are disabled first. init caches the properties
 * that getProperties and isLockEnabled read. resetLockCode checks a stored reset record against
 * the intent's token and the app branding, then shows the set-lock screen on a match or an expiry
 * toast otherwise.
 */
package com.prirero.android.lock.app.managers;

import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.google.common.base.Preconditions;
import com.prirero.android.R;
import com.prirero.android.PrireRoActivity;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.helpers.AppHelper;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.intents.ResetAppLockIntent;
import com.prirero.android.lock.app.data.AppLockDataRepository;
import com.prirero.android.lock.app.data.Injection;
import com.prirero.android.lock.app.data.ResetAppCodeInfo;
import com.prirero.android.lock.app.set.SetLockFragment;
import com.prirero.android.lock.app.show.ShowLockFragment;
import com.prirero.android.lock.data.LockCommand;
import com.prirero.android.lock.data.LockProperties;

public class AppLockManager implements AppLock, AppLock.LockListener {

	/**
	 * Translation key looked up through TrHelper for the toast shown when no reset record exists
	 * or it does not match.
	 */
	private static final String CODE_EXPIRED_TEXT = "app_lock.forgot_password.code_expired";
	/**
	 * Null until the callback from init runs; before that, getProperties throws and isLockEnabled
	 * returns false.
	 */
	private LockProperties appLockProp;
	private PrireRoApplication prireRoApplication;
	/**
	 * One-shot listener: callSetLockDismissedListener nulls it after calling it.
	 */
	private SetLockDismissedListener setLockDismissedListener;

	private AppLockManager() {
		prireRoApplication = PrireRoApplication.getInstance();
	}

	private static class SingletonHelper {
		private static final AppLockManager INSTANCE = new AppLockManager();
	}

	public static AppLockManager getInstance() {
		return SingletonHelper.INSTANCE;
	}

	@Override
	public void fetchLockCommand(@NonNull LockCommand lockCommand, @NonNull FragmentManager fragmentManager) {
		Preconditions.checkNotNull(lockCommand, "LockCommand is NULL!");
		Preconditions.checkNotNull(fragmentManager, "FragmentManager is NULL!");

		// Checked before the switch, so while the preference is on, every command is ignored.
		if (isDisabledInDiagnostic()) return;

		switch (lockCommand) {
			case SHOW_SET_LOCK:
				showLockDialogIfNotVisible(fragmentManager, SetLockFragment.newInstance());
				break;
			case SHOW_LOCK:
				showLockDialogIfNotVisible(fragmentManager, ShowLockFragment.newInstance());
				break;
			// Any other LockCommand value does nothing.
			default:
				break;
		}
	}

	private boolean isDisabledInDiagnostic() {
		// Defaults to false, so the lock stays active unless the preference is explicitly set to
		// true.
		return PreferenceManager.getDefaultSharedPreferences(prireRoApplication).getBoolean("disableAppLock",
																						   false);
	}

	@Override
	public void init() {
		// Only loads while nothing is cached. appLockProp stays null until the callback runs, and
		// a second call made before that starts another load.
		if (appLockProp == null) {
			loadLockProperties(new AppLockDataRepository.LoadLockPropertiesCallback() {
				@Override
				public void onPropertiesLoaded(LockProperties properties) {
					appLockProp = properties;
				}
			});
		}
	}

	@NonNull
	@Override
	public LockProperties getProperties() {
		// checkNotNull throws NullPointerException with this message when init's callback has not
		// yet stored the properties.
		Preconditions.checkNotNull(appLockProp, "AppLock properties are NULL, dit you init AppLockManager ?");
		return appLockProp;
	}

	@Override
	public void loadLockProperties(AppLockDataRepository.LoadLockPropertiesCallback callback) {
		Preconditions.checkNotNull(callback, "LoadLockPropertiesCallback callback is NULL");
		// Unlike init, nothing is cached here; the caller gets the properties only through its
		// callback.
		Injection.provideLockDataRepository().getSettings(callback);
	}

	private void showLockDialogIfNotVisible(FragmentManager fragmentManager, DialogFragment dialog) {
		// The visibility test runs when the request is made, not when the visible-activity
		// callback later shows the dialog.
		if (!isLockVisible(fragmentManager)) {
			AppHelper.INSTANCE.onActivityVisible(fm -> {
				DeviceHelper.disableScreenshot(prireRoApplication.getCurrentActivity());
				// Both dialogs use this tag, which isLockVisible and
				// replaceWithSetLockWhenActivityIsVisible look up.
				dialog.show(fragmentManager, "app_lock_fragment");
			});
		}
	}

	@Override
	public boolean isLockEnabled() {
		return appLockProp != null && !isDisabledInDiagnostic() && appLockProp.isLockEnabled();
	}

	@Override
	public boolean isLockSet() {
		// The lock counts as set whenever the repository returns any user data.
		return Injection.provideLockDataRepository().getUserData() != null;
	}

	@Override
	public boolean isLockVisible(FragmentManager fragmentManager) {
		Fragment fragment = fragmentManager.findFragmentByTag("app_lock_fragment");
		// A fragment that exists but is not visible counts as no lock shown, so a new dialog may
		// be added.
		return fragment != null && fragment.isVisible();
	}

	@Override
	public void resetLockCode(@NonNull ResetAppLockIntent resetAppLockIntent, @NonNull FragmentManager fragmentManager) {
		Preconditions.checkNotNull(resetAppLockIntent, "ResetAppLockIntent is NULL!");
		Preconditions.checkNotNull(fragmentManager, "FragmentManager is NULL!");

		// With no stored record, the request is treated as expired.
		if (!ResetAppDataManager.getInstance().isEmpty()) {
			ResetAppCodeInfo resetAppCodeInfo = ResetAppDataManager.getInstance().getResetAppCodeInfo();

			// Both the brand stored with the record and the reset token must match this app's
			// branding and the intent's token.
			if (resetAppCodeInfo.getBrandId().equals(prireRoApplication.getAppBranding()) &&
					resetAppLockIntent.getToken().equals(resetAppCodeInfo.getResetToken())) {
				// The record is cleared before the set-lock screen appears, so the same token
				// finds an empty record the next time and only gets the expiry toast.
				ResetAppDataManager.getInstance().clear();
				replaceWithSetLockWhenActivityIsVisible();
			} else {
				Toast.makeText(prireRoApplication, TrHelper.getInstance().findBundled(CODE_EXPIRED_TEXT), Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(prireRoApplication, TrHelper.getInstance().findBundled(CODE_EXPIRED_TEXT), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void registerSetLockDismissedListener(@NonNull SetLockDismissedListener setLockDismissedListener) {
		Preconditions.checkNotNull(setLockDismissedListener, "SetLockDismissedListener is NULL!");
		this.setLockDismissedListener = setLockDismissedListener;
	}

	private void replaceWithSetLockWhenActivityIsVisible() {
		AppHelper.INSTANCE.onActivityVisible(new AppHelper.OnAppVisibleCallBack() {
			@Override
			public void onAppVisible(FragmentManager fm) {
				// The lock shown as a dialog (in recovery mode, without its code field) is in no
				// container: it gives way to the set-lock screen here.
				Fragment shownLock = fm.findFragmentByTag("app_lock_fragment");
				// commitNow applies the removal at once, before the replace below adds a new
				// fragment with the same tag.
				if (shownLock != null) fm.beginTransaction().remove(shownLock).commitNow();
				// replace removes whatever fragments sit in activity_container and adds the
				// set-lock screen there, with fade animations.
				fm.beginTransaction()
						.setCustomAnimations(R.anim.fade_in, R.anim.freeze, R.anim.freeze, R.anim.fade_out)
						.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
						.replace(R.id.activity_container, SetLockFragment.newInstance(), "app_lock_fragment")
						.commitNow();
			}
		});
	}

	@Override
	public void onSetLockDismissed(@NonNull PrireRoActivity prireRoActivity) {
		Preconditions.checkNotNull(prireRoActivity, "PrireRoActivity is NULL");
		// Only set-lock dismissal notifies the registered listener; onLockDismissed does nothing
		// beyond its null check.
		callSetLockDismissedListener();
	}

	@Override
	public void onLockDismissed(@NonNull PrireRoActivity prireRoActivity) {
		Preconditions.checkNotNull(prireRoActivity, "PrireRoActivity is NULL");
	}

	private void callSetLockDismissedListener() {
		if (setLockDismissedListener != null) {
			setLockDismissedListener.onSetLockDismissed();
			// Cleared after the call, so each registration fires at most once.
			setLockDismissedListener = null;
		}
	}
}
