/*
 * Validates a change of the lock code and stores the new one, driving the dialog through
 * EditLockContract.View. loadProperties fetches the lock settings into lockProp and pushes
 * localized title, subtitle and hints to the view. savePassword reads the stored code, checks the
 * old code, emptiness, confirmation match, minimum length and difference from the old code, and
 * saves only when no check produced a message. A wrong old code consumes one attempt persisted
 * through ResetAppDataManager. lockProp must be set, by the load callback or setLockProp, before
 * savePassword runs.
 */
package com.prirero.android.lock.app.edit;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.google.common.base.Preconditions;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.lock.app.data.AppLockDataRepository;
import com.prirero.android.lock.app.managers.ResetAppDataManager;
import com.prirero.android.lock.data.LockData;
import com.prirero.android.lock.data.LockFieldType;
import com.prirero.android.lock.data.LockProperties;
import com.prirero.android.lock.data.LockType;

/**
 * Implements editing logic.
 */
public class EditLockPresenter implements EditLockContract.UserActionListener {

    /**
     * Translation keys resolved through trHelper; the error keys are public while the label keys
     * stay private.
     */
    private static final String PASSWORD_NEW_HINT_TEXT = "app_lock.label.new_password";
    private static final String PASSWORD_CONFIRM_HINT_TEXT = "app_lock.label.confirm_new_password";
    private static final String PASSWORD_OLD_HINT_TEXT = "app_lock.label.old_password";
    private static final String CODE_SAVED_TEXT = "app_lock.message.code_saved";
    public static final String PASSWORD_EMPTY_TEXT = "app_lock.error.password_empty";
    public static final String PASSWORD_DIFFERENT_TEXT = "app_lock.error.password_different";
    public static final String PASSWORD_OLD_WRONG_TEXT = "app_lock.error.old_password_wrong";
    public static final String PASSWORD_NEW_OLD_SAME_TEXT = "app_lock.error.same_old_password";
    public static final String PASSWORD_MIN_LENGTH_TEXT = "app_lock.error.password_length";
    private static final String TITLE_TEXT = "app_lock.label.change_password";
    private static final String SUBTITLE_TEXT = "app_lock.label.subtitle";

    @NonNull
    private AppLockDataRepository lockDataRepository;

    @NonNull
    private EditLockContract.View editView;

    /**
     * Null until the getSettings callback or setLockProp assigns it; savePassword and
     * setKeyboardType dereference it.
     */
    private LockProperties lockProp;

    private TrHelper trHelper = TrHelper.getInstance();

    private ResetAppDataManager resetAppDataManager = ResetAppDataManager.getInstance();

    /**
     * Remaining failed attempts, reloaded by leftAttempts on every savePassword call before it is
     * decremented.
     */
    private int leftNumOfAttempts;

    public EditLockPresenter(@NonNull AppLockDataRepository repository, @NonNull EditLockContract.View view) {
        lockDataRepository = Preconditions.checkNotNull(repository, "LockDataRepository is NULL!");
        editView = Preconditions.checkNotNull(view, "EditView is NULL!");
    }

    @Override
    public void loadProperties() {
        // The keyboard type is applied from inside the callback, because only there is lockProp
        // known to be set.
        lockDataRepository.getSettings(new AppLockDataRepository.LoadLockPropertiesCallback() {
            @Override
            public void onPropertiesLoaded(LockProperties lockProperties) {
                lockProp = lockProperties;
                setKeyboardType();
            }
        });

        editView.showTitle(trHelper.findBundled(TITLE_TEXT));
        editView.showSubtitle(trHelper.findBundled(SUBTITLE_TEXT));
        editView.showOldPasswordHint(trHelper.findBundled(PASSWORD_OLD_HINT_TEXT));
        editView.showNewPasswordHint(trHelper.findBundled(PASSWORD_NEW_HINT_TEXT));
        editView.showConfirmNewPasswordHint(trHelper.findBundled(PASSWORD_CONFIRM_HINT_TEXT));

    }

    private void setKeyboardType() {
        // Fails fast with a message if the callback delivered null properties.
        Preconditions.checkNotNull(lockProp, "AppLockProperties is NULL!");
        editView.showKeyboard(LockType.fromString(lockProp.getLockType()));
    }

    @Override
    public void savePassword(String oldLockPassword, String newLockPassword, String confirmNewLockPassword) {
        LockData lockData = Preconditions.checkNotNull(this.lockDataRepository.getUserData(), "LockData cannot be NULL!");
        String password = lockData.getLockPassword();
        String errorMsg = "";
        // Throws NullPointerException if lockProp has not yet been set.
        int minLength = lockProp.getMinLength();

        // Clearing first means each submission shows only the errors from this attempt.
        editView.clearErrors();
        leftAttempts();

        if (!password.equals(oldLockPassword)) {
            decreaseLeftAttempts();
            hideDialogIfNoAttemptsLeft();
            errorMsg = trHelper.findBundledAndFormat(PASSWORD_OLD_WRONG_TEXT, leftNumOfAttempts);
            editView.showError(LockFieldType.OLD_PASSWORD, errorMsg);
        }
        // Every check runs, and later ones overwrite earlier ones on the same field: with an empty
        // new code and minLength 4, the empty message is replaced on PASSWORD by the length
        // message.
        if (newLockPassword.isEmpty()) {
            errorMsg = trHelper.findBundled(PASSWORD_EMPTY_TEXT);
            editView.showError(LockFieldType.PASSWORD, errorMsg);
        }
        if (!newLockPassword.equals(confirmNewLockPassword)) {
            errorMsg = trHelper.findBundled(PASSWORD_DIFFERENT_TEXT);
            editView.showError(LockFieldType.CONFIRM_PASSWORD, errorMsg);
        }
        if (newLockPassword.length() < minLength) {
            errorMsg = trHelper.findBundledAndFormat(PASSWORD_MIN_LENGTH_TEXT, minLength);
            editView.showError(LockFieldType.PASSWORD, errorMsg);
        }
        if (newLockPassword.equals(password)) {
            errorMsg = trHelper.findBundled(PASSWORD_NEW_OLD_SAME_TEXT);
            editView.showError(LockFieldType.PASSWORD, errorMsg);
        }
        // errorMsg is assigned only when a check fails, so reaching this branch without an
        // assignment means all checks passed.
        if (errorMsg.isEmpty()) {
            // The attempt counter is reset before the save is requested, not inside the save
            // callback.
            resetAppDataManager.resetLeftAttempts();
            final LockData updatedLockData = new LockData(newLockPassword);
            lockDataRepository.saveUserData(updatedLockData, new AppLockDataRepository.SaveLockDataCallback() {
                @Override
                public void onLockDataSaved() {
                    // The dialog is hidden and the toast shown only after the repository reports
                    // the save.
                    editView.hide();
                    editView.showToastMessage(trHelper.findBundled(CODE_SAVED_TEXT));
                }
            });

        }
    }

    private void hideDialogIfNoAttemptsLeft() {
        if (leftNumOfAttempts == 0) {
            editView.hide();
        }
    }

    private void decreaseLeftAttempts() {
        // Clamped at zero: a stored count of 1 becomes 0 and is persisted, and a count of 0 stays
        // 0.
        leftNumOfAttempts = Math.max(0, leftNumOfAttempts - 1);
        resetAppDataManager.saveNumOfLeftAttempts(leftNumOfAttempts);
    }

    private void leftAttempts() {
        // NO_ATTEMPTS from the manager means no count is stored, so counting starts at the
        // configured maximum.
        if (resetAppDataManager.getNumOfLeftAttempts() == ResetAppDataManager.NO_ATTEMPTS) {
            leftNumOfAttempts = lockProp.getMaxFailedAttempts();
        } else {
            leftNumOfAttempts = resetAppDataManager.getNumOfLeftAttempts();
        }
    }


    @VisibleForTesting
    public void setLockProp(LockProperties lockProp) {
        this.lockProp = lockProp;
    }

    @VisibleForTesting
    public void setResetAppDataManager(ResetAppDataManager resetAppDataManager) {
        this.resetAppDataManager = resetAppDataManager;
    }

}
