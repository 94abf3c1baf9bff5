/*
 * Presenter that validates a requested lock-code change and saves it. At construction it asks the
 * app lock manager and the repository settings how to set up the view, so the view must accept
 * these calls while it is still being built. savePassword runs every check against the stored code
 * and the typed fields, and shows an error for each one that fails. It saves only when none
 * failed, then hides the view and shows a confirmation once the repository reports the save.
 */
package com.prirero.android.lock.event.edit;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.google.common.base.Preconditions;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.lock.app.managers.AppLockManager;
import com.prirero.android.lock.data.LockData;
import com.prirero.android.lock.data.LockFieldType;
import com.prirero.android.lock.data.LockProperties;
import com.prirero.android.lock.data.LockType;
import com.prirero.android.lock.event.data.LockDataRepository;
import com.prirero.android.lock.event.managers.EventLockManager;

public class EditLockPresenter implements EditLockContract.UserActionListener {


    private static final String PASSWORD_NEW_OLD_SAME_TEXT = "event_lock.error.same_old_password";
    private static final String PASSWORD_EMPTY_TEXT = "event_lock.error.password_empty";
    private static final String PASSWORD_OLD_WRONG_TEXT = "event_lock.error.old_password_wrong";
    private static final String PASSWORD_DIFFERENT_TEXT = "event_lock.error.password_different";
    private static final String PASSWORD_MIN_LENGTH_TEXT = "event_lock.error.password_length";
    private static final String CODE_SAVED_TEXT = "event_lock.message.code_saved";

    private EditLockContract.View editView;
    private LockDataRepository lockDataRepository;
    private AppLockManager appLockManager;
    private TrHelper trHelper;


    public EditLockPresenter(@NonNull LockDataRepository lockDataRepository, @NonNull EditLockContract.View view) {
        this.appLockManager = AppLockManager.getInstance();
        this.trHelper = TrHelper.getInstance();
        this.lockDataRepository = Preconditions.checkNotNull(lockDataRepository, "lockDataRepository is NULL!");
        this.editView = Preconditions.checkNotNull(view, "EditView is NULL!");
        showAppLockAlertEventually();
        setKeyboardType();
    }

    @VisibleForTesting
    public void showAppLockAlertEventually() {
        if (appLockManager.isLockEnabled()) {
            editView.showAppLockAlert();
        }
    }

    @VisibleForTesting
    public void setKeyboardType() {
        // Null settings leave the default text keyboard.
        LockProperties lockProperties = lockDataRepository.getSettings();
        if (lockProperties != null) {
            LockType lockType = LockType.fromString(lockProperties.getLockType());
            // Only a PIN lock type switches the new-code fields to digit entry.
            if (lockType.equals(LockType.PIN)) {
                editView.showDigitKeyboard();
            }
        }
    }

    @VisibleForTesting
    public void setTrHelper(TrHelper TR) {
        this.trHelper = TR;
    }


    @Override
    public void savePassword(String oldPassword, String newPassword, String confirmPassword) {
        // A null result makes checkNotNull throw a NullPointerException with this message, so
        // validation never runs without settings or a stored code.
        LockProperties lockProperties = Preconditions.checkNotNull(lockDataRepository.getSettings(), "LockProperties cannot be NULL!");
        LockData lockData = Preconditions.checkNotNull(lockDataRepository.getUserData(), "LockData cannot be NULL!");
        String currentPass = lockData.getLockPassword();
        int minLength = lockProperties.getMinLength();
        // Also acts as the failure flag: it stays empty only when no check below assigns a
        // message.
        String errorMessage = "";

        // Clears earlier messages first, so only this attempt's failures are shown.
        editView.clearErrors();

        // The checks are independent, not else-if, so all failures are reported. For example, with
        // min length 4, stored "1234", old "1234" and new and confirm both "": the empty-code
        // error is set, then the length check overwrites it on the same field.
        if (!currentPass.equals(oldPassword)) {
            // The message is formatted with the remaining attempt count reported by
            // EventLockManager.
            errorMessage = trHelper.findAndFormat(PASSWORD_OLD_WRONG_TEXT, EventLockManager.getInstance().getNumOfLeftAttempts());
            editView.showError(LockFieldType.OLD_PASSWORD, errorMessage);
        }

        if (newPassword.isEmpty()) {
            errorMessage = trHelper.find(PASSWORD_EMPTY_TEXT);
            editView.showError(LockFieldType.PASSWORD, errorMessage);
        }

        if (!newPassword.equals(confirmPassword)) {
            errorMessage = trHelper.find(PASSWORD_DIFFERENT_TEXT);
            editView.showError(LockFieldType.CONFIRM_PASSWORD, errorMessage);
        }

        if (newPassword.length() < minLength) {
            errorMessage = trHelper.findAndFormat(PASSWORD_MIN_LENGTH_TEXT, minLength);
            editView.showError(LockFieldType.PASSWORD, errorMessage);
        }

        // Compares with the typed old code, not the stored one; the two differ when the first
        // check failed.
        if (newPassword.equals(oldPassword)) {
            errorMessage = trHelper.find(PASSWORD_NEW_OLD_SAME_TEXT);
            editView.showError(LockFieldType.PASSWORD, errorMessage);
        }

        if (errorMessage.isEmpty()) {
            // A fresh LockData holding only the new code replaces the stored one; the save
            // completes asynchronously.
            lockData = new LockData(newPassword);
            lockDataRepository.saveUserData(lockData, new LockDataRepository.SaveLockDataCallback() {
                @Override
                public void onLockDataSaved() {
                    // Runs only after the repository reports the save, never on a failed save.
                    editView.hide();
                    editView.showToastMessage(trHelper.find(CODE_SAVED_TEXT));
                }
            });
        }
    }
}
