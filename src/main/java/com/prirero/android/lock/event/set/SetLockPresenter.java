/*
 * Validates a new lock code typed twice and, if it passes, stores it through the lock data
 * repository. savePassword clears the view's errors and then checks for an empty code, a mismatch
 * and the minimum length from the repository's settings, showing each failure on its field. The
 * attempts are reset and the code saved only when no check has set a message. The save callback
 * posts a toast and the dismissal to the main thread.
 */
package com.prirero.android.lock.event.set;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.google.common.base.Preconditions;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.lock.data.LockData;
import com.prirero.android.lock.data.LockFieldType;
import com.prirero.android.lock.data.LockProperties;
import com.prirero.android.lock.event.data.LockDataRepository;
import com.prirero.android.lock.event.managers.EventLockManager;
import com.prirero.android.lock.event.managers.ResetEventDataManager;

public class SetLockPresenter implements SetLockContract.UserActionListener {

    private static final String PASSWORD_MIN_LENGTH_TEXT = "event_lock.error.password_length";
    private static final String PASSWORD_EMPTY_TEXT = "event_lock.error.password_empty";
    private static final String PASSWORD_DIFFERENT_TEXT = "event_lock.error.password_different";
    private static final String CODE_SAVED_TEXT = "event_lock.message.code_saved";

    /**
     * Package-visible so tests can replace it, also through the setters below.
     */
    TrHelper trHelper = TrHelper.getInstance();
    EventLockManager eventLockManager = EventLockManager.getInstance();
    SetLockContract.View newLockView;

    private LockDataRepository lockDataRepository;

    public SetLockPresenter(@NonNull LockDataRepository lockDataRepository, @NonNull SetLockContract.View newLockView) {
        this.lockDataRepository = Preconditions.checkNotNull(lockDataRepository, "lockDataRepository cannot be NULL!");
        this.newLockView = Preconditions.checkNotNull(newLockView, "newLockView cannot be NULL!");
    }

    @Override
    public void savePassword(String password, String confirmPassword) {
        // The settings are read again on every save rather than cached, so the current minimum
        // length applies.
        LockProperties properties = Preconditions.checkNotNull(lockDataRepository.getSettings(), "LockProperties cannot be NULL!");
        // Starts empty and is overwritten by each failed check, so an empty value after all three
        // checks means the code passed.
        String errorMessage = "";
        final int minLength = properties.getMinLength();

        newLockView.clearErrors();

        // The checks are independent, and several can fail together. Example: with a minimum
        // length of 4, "12" against "13" shows the mismatch on the confirm field and the length
        // error on the password field. An empty code shows the empty message and then the length
        // message on the same field, and the later one replaces the earlier.
        if (password.isEmpty()) {
            errorMessage = trHelper.find(PASSWORD_EMPTY_TEXT);
            newLockView.showError(LockFieldType.PASSWORD, errorMessage);
        }
        if (!password.equals(confirmPassword)) {
            errorMessage = trHelper.find(PASSWORD_DIFFERENT_TEXT);
            newLockView.showError(LockFieldType.CONFIRM_PASSWORD, errorMessage);
        }
        if (password.length() < minLength) {
            errorMessage = trHelper.findAndFormat(PASSWORD_MIN_LENGTH_TEXT, minLength);
            newLockView.showError(LockFieldType.PASSWORD, errorMessage);
        }

        if (errorMessage.isEmpty()) {
            // A new code starts with all its attempts, whatever the old one had left.
            ResetEventDataManager.getInstance().resetLeftAttempts();
            LockData lockData = new LockData(password);
            // The code is wrapped in LockData and saved; the view is only updated when the
            // repository reports success.
            lockDataRepository.saveUserData(lockData, new LockDataRepository.SaveLockDataCallback() {
                @Override
                public void onLockDataSaved() {
                    // Posting to the main looper makes the toast and the dismissal run on the UI
                    // thread, whatever thread the repository uses for its callback.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        newLockView.showToastMessage(trHelper.find(CODE_SAVED_TEXT));
                        // The dismissal callback is empty, so nothing runs after the fragment is
                        // removed.
                        newLockView.dismiss((activity) -> {
                        });
                    });
                }
            });
        }
    }

    @VisibleForTesting
    public void setTrHelper(TrHelper trHelper) {
        this.trHelper = trHelper;
    }

    @VisibleForTesting
    public void setEventLockManager(EventLockManager eventLockManager) {
        this.eventLockManager = eventLockManager;
    }

}
