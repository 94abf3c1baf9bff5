package com.prirero.android.activation.accountlogin.recoverpassword

import android.os.Bundle
import com.prirero.android.activation.activationpage.ActivationPageContract

/**
 * Contract of the password recovery page: the email address a reset link is sent to.
 */
interface ActivationAccountRecoverPasswordContract {

    interface View : ActivationPageContract.View {
        fun displayEmailInputHint(emailInputHint: String)
        fun getEmailInputValue(): String
        fun setEmailInputValue(email: String)
        fun showRecoverSuccess(recoverSuccessBundle: Bundle)
        fun showErrorOnEmailInputField(errorMessage: String)
    }

    interface Presenter : ActivationPageContract.Presenter {
        fun emailInputValueChanged(email: String)
    }
}

/** The typed email address. */
val ActivationAccountRecoverPasswordContract.View.emailInputValue: String
    get() = getEmailInputValue()
