/*
 * Pairs a View interface, whose methods dismiss the screen, show errors and toasts and switch
 * fingerprint prompting, with a UserActionListener interface that receives password,
 * forgot-password, remaining-attempt and fingerprint requests.
 */
package com.prirero.android.lock.event.show;

import com.prirero.android.PrireRoActivity;

/**
 * Contract between the event lock screen and its presenter.
 */
public interface ShowLockContract {

    interface View {

        /**
         * dismiss takes this callback, which is handed a PrireRoActivity.
         */
        interface ViewDismissedCallback {
            void onDismissed(PrireRoActivity activity);
        }

        void dismiss(ViewDismissedCallback callback);

        void showError(String error);

        void showFingerprintDialogOnResume(boolean show);

        void disableFingerprintAuth();

        void showToastMessage(String message);
    }

    interface UserActionListener {
        void fingerprintAvailable();

        void loadLockProperties();

        void authenticateWithPassword(String password);

        void forgotPassword();

        void leftAttempts();
    }
}
