package com.prirero.android.activation.publiclogin

import androidx.fragment.app.FragmentManager
import com.prirero.android.helpers.AppHelper
import com.prirero.android.helpers.ErrorUiNotifier

/**
 * Tells the user, once the app is visible, that the public login form could not be sent or was
 * refused (error 1703, as for the third-party login form).
 */
class ShowActivationErrorCallBack : AppHelper.OnAppVisibleCallBack {
    override fun onAppVisible(currentFragmentManager: FragmentManager?) {
        ErrorUiNotifier.showDialogBundled(ACTIVATION_ERROR_CODE, "general.operation_failed")
    }

    companion object {
        const val ACTIVATION_ERROR_CODE = 1703
    }
}
