/*
 * Pairs the event set-code screen with its presenter, which receives both entries. The view can
 * mark a field error, clear errors, show a toast, or dismiss itself and then hand the activity to
 * a callback.
 */
package com.prirero.android.lock.event.set;

import com.prirero.android.PrireRoActivity;
import com.prirero.android.lock.data.LockFieldType;

/**
 * Contract between the event "set lock code" screen and its presenter.
 */
public interface SetLockContract {

    interface View {

        interface ViewDismissedCallback {
            void onDismissed(PrireRoActivity activity);
        }

        void dismiss(ViewDismissedCallback callback);

        void showError(LockFieldType lockFieldType, String message);

        void clearErrors();

        void showToastMessage(String message);
    }

    interface UserActionListener {
        void savePassword(String password, String confirmPassword);
    }
}
