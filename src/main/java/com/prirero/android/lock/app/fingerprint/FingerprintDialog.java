/*
 * Gives the shared fingerprint dialog base the app-lock specifics: the "app_lock" translation
 * section and the success step. On success it flags fingerprint use on the saved code in the
 * shared repository and resets the failed-attempt count. It then hides itself and asks the parent
 * lock screen to dismiss, and AppLockManager is told once that has happened.
 */
package com.prirero.android.lock.app.fingerprint;

import androidx.fragment.app.Fragment;

import com.prirero.android.lock.app.data.AppLockDataRepository;
import com.prirero.android.lock.app.data.Injection;
import com.prirero.android.lock.app.managers.AppLockManager;
import com.prirero.android.lock.app.managers.ResetAppDataManager;
import com.prirero.android.lock.app.show.ShowLockContract;
import com.prirero.android.lock.data.LockData;
import com.prirero.android.lock.utils.BaseFingerprintDialog;

/**
 * Fingerprint prompt over the app lock. A recognised finger unlocks like the right code does,
 * and makes the prompt come up by itself the next time the lock shows.
 */
public class FingerprintDialog extends BaseFingerprintDialog implements FingerprintContract.View {

    public static FingerprintDialog newInstance() {
        return new FingerprintDialog();
    }

    @Override
    protected String getTranslationSection() {
        return "app_lock";
    }

    @Override
    protected void onFingerprintAuthenticated() {
        AppLockDataRepository repository = Injection.provideLockDataRepository();
        LockData lockData = repository.getUserData();
        // With no saved code there is nothing to flag, but the unlock below still goes ahead.
        if (lockData != null) {
            lockData.setUseFingerprint(true);
            repository.saveUserData(lockData, () -> {
            });
        }
        ResetAppDataManager.getInstance().resetLeftAttempts();

        Fragment lockFragment = getParentFragment();
        hide();
        // Only a parent implementing the lock screen contract is dismissed; under any other parent
        // the prompt just closes.
        if (lockFragment instanceof ShowLockContract.View) {
            ((ShowLockContract.View) lockFragment)
                    .dismiss(activity -> AppLockManager.getInstance().onLockDismissed(activity));
        }
    }
}
