/*
 * Pairs the event lock change-code preference with its presenter, which receives all three
 * entries. Its view can show field errors, a toast, the digit keyboard or an app lock alert, or
 * hide.
 */
package com.prirero.android.lock.event.edit;

import com.prirero.android.lock.data.LockFieldType;

/**
 * Contract between the event lock "change code" preference and its presenter.
 */
public interface EditLockContract {

    interface View {
        void hide();

        void showDigitKeyboard();

        void showAppLockAlert();

        void showError(LockFieldType lockFieldType, String errorMessage);

        void clearErrors();

        void showToastMessage(String message);
    }

    interface UserActionListener {
        void savePassword(String oldPassword, String newPassword, String confirmPassword);
    }
}
