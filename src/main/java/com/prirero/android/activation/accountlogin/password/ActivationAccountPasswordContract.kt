/*
 * Declares the view and presenter of the account password page on the shared activation page
 * contract: the presenter hears password edits and forgot-password clicks, and the view shows
 * hints and errors, toggles the forgot-password text and opens recovery for a given email.
 */
package com.prirero.android.activation.accountlogin.password

import com.prirero.android.activation.activationpage.ActivationPageContract

/**
 * Contract of the account password page: sign in, or go to password recovery.
 */
interface ActivationAccountPasswordContract {

    interface View : ActivationPageContract.View {
        fun getPasswordInputValue(): String
        fun displayPasswordInputHint(passwordInputHint: String)
        fun displayForgotPasswordText(forgotPasswordText: String)
        fun showErrorOnPasswordInputField(errorMessage: String)
        fun hideForgotPasswordText()
        fun showForgotPasswordText()
        fun showRecoverPasswordFragment(email: String)
    }

    interface Presenter : ActivationPageContract.Presenter {
        /**
         * Gets no value, unlike the email pages; the view's getPasswordInputValue supplies it.
         */
        fun passwordInputValueChanged()
        fun forgotPasswordClicked()
    }
}

/** The typed password. */
val ActivationAccountPasswordContract.View.passwordInputValue: String
    get() = getPasswordInputValue()
