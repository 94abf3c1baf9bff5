/*
 * Pairs the app lock screen with its presenter. Through the view, a presenter sets texts, hints
 * and errors, and can turn off fingerprint, recovery or touch input. It can hide the code field,
 * switch the toolbar to reset mode, and dismiss the screen with a callback that receives the
 * activity.
 */
package com.prirero.android.lock.app.show;

import com.prirero.android.PrireRoActivity;

/**
 * Contract between the app lock screen and its presenter.
 */
public interface ShowLockContract {

    interface View {

        interface ViewDismissedCallback {
            void onDismissed(PrireRoActivity prireRoActivity);
        }

        interface AnimationEndedCallback {
            void onAnimationEnd();
        }

        void showError(String error);

        void clearError();

        void showFingerprintDialogOnResume(boolean shouldShow);

        void disableFingerprintAuth();

        void disableRecoverPassword();

        void showToastMessage(String message);

        void showAlertText(String alertText);

        void showForgotPasswordText(String forgotPassword);

        void showFingerprintText(String text);

        void showPasswordHint(String hint);

        void showEditCodeText(String text);

        void hidePasswordField();

        void disableTouchListener();

        void setToolbarMenuResetMode();

        /**
         * The app fingerprint prompt passes a callback here that tells AppLockManager the lock was
         * dismissed.
         */
        void dismiss(ViewDismissedCallback callback);
    }

    interface UserActionListener {
        void loadLockProperties();

        void loadUserDocument();

        void fingerprintAvailable();

        void dialogDismissed();

        void authenticateWithPassword(String password);
    }
}
