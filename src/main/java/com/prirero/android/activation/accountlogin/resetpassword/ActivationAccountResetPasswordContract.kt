package com.prirero.android.activation.accountlogin.resetpassword

import com.prirero.android.activation.activationpage.ActivationPageContract

/**
 * Contract of the password reset page (opened from a password-reset link): a new password and its
 * confirmation.
 */
interface ActivationAccountResetPasswordContract {

    interface View : ActivationPageContract.View {
        fun displayPasswordInputHint(passwordInputHint: String)
        fun displayPasswordConfirmationInputHint(passwordConfirmationInputHint: String)
        fun getPasswordInputValue(): String
        fun getPasswordConfirmationInputValue(): String
        fun displayPasswordConfirmMatch(message: String)
        fun displayPasswordConfirmNotMatch(message: String)

        /**
         * colorCode is a colour resource id.
         */
        fun displayPasswordDescription(description: String, colorCode: Int)
        fun showAccountLoginFragment()
        fun showErrorDialog(title: String, message: String, positiveButton: String)
    }

    interface Presenter : ActivationPageContract.Presenter {
        fun passwordChanged(password: String)
        fun passwordConfirmChanged()
    }
}

/** The typed password. */
val ActivationAccountResetPasswordContract.View.passwordInputValue: String
    get() = getPasswordInputValue()

/** The typed confirmation. */
val ActivationAccountResetPasswordContract.View.passwordConfirmationInputValue: String
    get() = getPasswordConfirmationInputValue()
