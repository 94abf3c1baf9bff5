/*
 * Pairs the app lock change-code dialog with its presenter. Through the view, a presenter sets the
 * title, subtitle and three field hints, shows the keyboard for a lock type, marks errors on a
 * field named by LockFieldType, shows a toast or hides the dialog.
 */
package com.prirero.android.lock.app.edit;

import android.content.DialogInterface;

import com.prirero.android.lock.data.LockFieldType;
import com.prirero.android.lock.data.LockType;

/**
 * Contract between the app lock "change code" dialog and its presenter.
 */
public interface EditLockContract {

    interface View {
        void showKeyboard(LockType lockType);

        void hide();

        void showError(LockFieldType fieldType, String errorString);

        void clearErrors();

        void showToastMessage(String messageString);

        void showTitle(String titleString);

        void showSubtitle(String subtitleString);

        void showOldPasswordHint(String hintString);

        void showNewPasswordHint(String hintString);

        void showConfirmNewPasswordHint(String hintString);

        void setOnDismissListener(DialogInterface.OnDismissListener listener);
    }

    interface UserActionListener {
        void loadProperties();

        /**
         * Takes the raw text of all three fields; every check on them is left to the implementer.
         */
        void savePassword(String oldLockPassword, String newLockPassword, String confirmNewLockPassword);
    }
}
