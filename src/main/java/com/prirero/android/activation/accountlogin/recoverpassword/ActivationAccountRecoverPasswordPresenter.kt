/*
 * Runs the logic of the password-recovery screen. init shows an enabled button, prefills the email
 * and sets translated texts. Edits only toggle the button on blank versus non-blank input. A click
 * needs connectivity and a matching email pattern. It then records the address in requestedEmail,
 * shows the progress bar and calls requestResetPasswordEmail. The success and failure callbacks
 * each restore the button. Success also builds a bundle of texts plus requestedEmail and passes it
 * to the success screen.
 */
package com.prirero.android.activation.accountlogin.recoverpassword

import android.os.Bundle
import android.util.Patterns

import androidx.annotation.VisibleForTesting

import com.prirero.android.activation.activationpage.ActivationPagePresenter
import com.prirero.android.models.ActivationInfo

class ActivationAccountRecoverPasswordPresenter(private val email: String,
                                                private val appSchemeId: String,
                                                val view: ActivationAccountRecoverPasswordContract.View)
    : ActivationPagePresenter(view), ActivationAccountRecoverPasswordContract.Presenter {

    /**
     * Uses the same account-login activation type as the password page, so both screens share its
     * optional labels.
     */
    private val activationType: ActivationInfo.ActivationType = getActivationType(ActivationInfo.Type.AccountLogin.id)

    private var requestedEmail: String = email


    override fun init() {
        view.hideProgressBar()
        view.showButton()
        // Enabled from the start even when the prefilled email is empty; only later edits change
        // it.
        view.enableButton()

        view.setEmailInputValue(email)

        view.displayTitleText(findTranslation("account.account_reset_password.title"))
        view.displayDescriptionText(findTranslation("account.account_reset_password.subtitle"))
        view.displayEmailInputHint(findTranslation("activation.account_login_screen.email_placeholder"))

        view.displayButtonText(findTranslation(activationType.continueLabel
                ?: "instantiation.continue_button_title"))
    }

    override fun emailInputValueChanged(email: String) {
        // Only blankness is checked while typing; the address format is checked on click.
        if (email.isNotBlank()) {
            view.enableButton()
        } else {
            view.disableButton()
        }
    }

    override fun buttonClicked() {
        if (isDeviceOnline()) {
            // An invalid address shows a field error and returns early, leaving the button visible
            // so the user can retry.
            if (validateEmailField(view.emailInputValue)) {
                view.hideButton()
                view.showProgressBar()
                requestedEmail = view.emailInputValue
                requestResetPasswordEmail(requestedEmail, appSchemeId)
            }
        } else {
            view.showNoInternetDialog()
        }
    }

    @VisibleForTesting
    fun validateEmailField(email: String): Boolean {
        if (!isEmailValid(email)) {
            view.showErrorOnEmailInputField(findTranslation("account.email.invalid"))
            return false
        }

        return true
    }

    @VisibleForTesting
    fun isEmailValid(email: CharSequence): Boolean {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }

    override fun onRequestResetPasswordEmailSuccess() {
        view.hideProgressBar()
        view.showButton()

        val resetPasswordSuccessBundle = getResetPasswordSuccessBundle()

        view.showRecoverSuccess(resetPasswordSuccessBundle)
    }

    @VisibleForTesting
    fun getResetPasswordSuccessBundle(): Bundle {
        val recoverPasswordSuccessFragmentBundle = bundleFactory()

        // Each text uses the activation type's label when it is set and otherwise the fallback
        // key, then goes through translation.
        recoverPasswordSuccessFragmentBundle.putString("title", findTranslation(activationType.passwordResetConfirmationTitle
                ?: "activation.account_login_screen.password_reset.confirmation_title"))
        recoverPasswordSuccessFragmentBundle.putString("message", findTranslation(activationType.passwordResetConfirmationText
                ?: "activation.account_login_screen.password_reset.confirmation_text"))
        // This is the email the reset request was sent to.
        recoverPasswordSuccessFragmentBundle.putString("user_email", requestedEmail)
        recoverPasswordSuccessFragmentBundle.putString("button_text", findTranslation(activationType.passwordResetConfirmationOpenEmailButton
                ?: "activation.account_login_screen.password_reset.confirmation_open_email_button"))
        recoverPasswordSuccessFragmentBundle.putString("question_text", findTranslation(activationType.passwordResetConfirmationSecondaryText
                ?: "activation.account_login_screen.password_reset.confirmation_secondary_text"))
        recoverPasswordSuccessFragmentBundle.putString("resend_text", findTranslation(activationType.passwordResetConfirmationSecondaryButtonTitle
                ?: "activation.account_login_screen.password_reset.confirmation_secondary_button_title"))

        recoverPasswordSuccessFragmentBundle.putBoolean("is_recover_password", true)

        return recoverPasswordSuccessFragmentBundle
    }

    @VisibleForTesting
    fun bundleFactory() =
            Bundle()


    override fun onRequestResetPasswordEmailFailed() {
        view.hideProgressBar()
        view.showButton()

        // The failure text is a literal, not a translation; the button was already restored above,
        // so the user can resubmit.
        view.showToastMessage("Error, check your email and try again :(")
    }
}
