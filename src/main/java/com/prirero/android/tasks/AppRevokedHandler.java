package com.prirero.android.tasks;

import com.prirero.android.helpers.ErrorUiNotifier;

/**
 * Runs when the directory service reports that this app's access to the event was revoked: the
 * event is removed from the device, the screen goes back to the event list (or login), and the
 * user is told why.
 */
public class AppRevokedHandler extends RemoveEventTask.RemoveEventAndResetUiTask {

    private static final int APP_REVOKED_ERROR_CODE = 1153;

    @Override
    protected void onSuccess(Boolean deletingCurrentEvent) {
        super.onSuccess(deletingCurrentEvent);
        ErrorUiNotifier.showDialogBundled(APP_REVOKED_ERROR_CODE, "instantiation.app_access_revoked");
    }
}
