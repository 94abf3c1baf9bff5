/*
 * Declares the contract between an activation page's view and its presenter. The presenter drives
 * the screen through View: dialogs, progress, the main button, texts and the next activation
 * fragment. The view forwards user actions and load results to the Presenter callbacks.
 */
package com.prirero.android.activation.activationpage

import androidx.fragment.app.Fragment
import com.prirero.android.legalrequirements.data.LegalRequirement
import com.prirero.android.models.ActivationInfo
import com.prirero.android.utils.analytics.properties.LoginProperty
import java.util.ArrayList

interface ActivationPageContract {

    interface View {
        /**
         * Both button labels default to empty strings, so callers may pass only a title and a
         * message.
         */
        fun showDialog(title: String, message: String, positiveButtonLabel: String = "", negativeButtonLabel: String = "")
        fun showProgressBar()
        fun hideProgressBar()
        fun showToastMessage(message: String?)

        fun setButtonColor(buttonColor: Int)

        fun setButtonFontColor(buttonFontColor: Int)
        fun disableLockScreenInPortrait()
        fun enableLockScreenInPortrait()
        fun showButton()
        fun enableButton()
        fun disableButton()
        fun hideButton()
        fun displayButtonText(text: String)
        fun displayTitleText(title: String)
        fun displayDescriptionText(description: String)

        fun showFragment(fragment: Fragment, fragmentTag: String, addToBackStack: Boolean)
        fun showActivationUniversalLoginFragment()
        fun showActivationPublicLoginFragment()
        fun showActivationAccountLoginLandingFragment()
        fun showActivationEmailLoginFragment()
        fun showActivationThirdPartyLoginFragment()
        fun showActivationSsoFragment()

        fun showEventListFragment(email: String)
        fun showEventPolicyDialog(activationCode: String, legalRequirements: ArrayList<LegalRequirement>)
        fun showNoInternetDialog()
        fun showActivationListPageFragment()
        fun showActivationWithScanFragment()
        fun showActivationEventLoginFragment()
    }

    /**
     * Each method is either a user action from the view or a result callback. The callbacks
     * include success and failure pairs for activation info, legal requirements and reset-password
     * emails.
     */
    interface Presenter {
        fun init()
        /**
         * This takes no arguments. The list page presenter adds its own buttonClicked that takes a
         * type and a page index.
         */
        fun buttonClicked()
        fun onActivationInfoLoadSuccess()
        fun onActivationInfoLoadError(errorMessage: String?)
        fun onLegalRequirementsDownloaded()
        fun onLegalRequirementsMissing()
        fun onLegalRequirementsFailed(errorMessage: String?)
        fun onDialogPositiveButtonPressed()
        fun onDialogNegativeButtonPressed()
        fun onButtonActivationThemeLoaded(buttonBackgroundColor: Int, buttonFontColor: Int)
        fun onRequestResetPasswordEmailSuccess()
        fun onRequestResetPasswordEmailFailed()
        fun eventPoliciesAccepted(activationCode: String)
        /**
         * errorCode defaults to null, so callers may leave it out when there is no error to
         * report.
         */
        fun trackAnalyticLoginEvent(activationType: ActivationInfo.Type, state: LoginProperty.State, errorCode: Int? = null)
        fun trackAnalyticPinActivationEvent(activationType: ActivationInfo.Type, state: LoginProperty.State, errorCode: Int? = null)
    }
}
