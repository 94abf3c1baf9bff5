/*
 * Gives the shared fingerprint dialog base the event-lock specifics. It overrides translate so
 * texts are read with TrHelper.find under the "event_lock" section. On success it flags
 * fingerprint use on the stored event code and resets the event failed-attempt count. It then
 * hides itself and has the parent event lock screen dismiss, after which EventLockManager is told.
 */
package com.prirero.android.lock.event.fingerprint;

import androidx.fragment.app.Fragment;

import com.prirero.android.helpers.TrHelper;
import com.prirero.android.lock.data.LockData;
import com.prirero.android.lock.event.data.Injection;
import com.prirero.android.lock.event.data.LockDataRepository;
import com.prirero.android.lock.event.managers.EventLockManager;
import com.prirero.android.lock.event.managers.ResetEventDataManager;
import com.prirero.android.lock.event.show.ShowLockContract;
import com.prirero.android.lock.utils.BaseFingerprintDialog;

/**
 * Fingerprint prompt over the event lock. A recognised finger unlocks like the right code does,
 * and makes the prompt come up by itself the next time the lock shows.
 */
public class FingerprintDialog extends BaseFingerprintDialog implements FingerprintContract.View {

    public static FingerprintDialog newInstance() {
        return new FingerprintDialog();
    }

    @Override
    protected String getTranslationSection() {
        return "event_lock";
    }

    @Override
    protected String translate(String key) {
        // The lookup key is the section, a dot and the key, so "cancel" becomes
        // "event_lock.cancel".
        return TrHelper.getInstance().find(getTranslationSection() + "." + key);
    }

    @Override
    protected void onFingerprintAuthenticated() {
        LockDataRepository repository = Injection.provideLockDataRepository();
        LockData lockData = repository.getUserData();
        if (lockData != null) {
            lockData.setUseFingerprint(true);
            repository.saveUserData(lockData, () -> {
            });
        }
        ResetEventDataManager.getInstance().resetLeftAttempts();

        Fragment lockFragment = getParentFragment();
        hide();
        // Under any other parent the prompt only closes and the event lock stays up.
        if (lockFragment instanceof ShowLockContract.View) {
            ((ShowLockContract.View) lockFragment)
                    .dismiss(activity -> EventLockManager.getInstance().lockDismissed(activity));
        }
    }
}
