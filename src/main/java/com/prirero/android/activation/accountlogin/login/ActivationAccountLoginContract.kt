/*
 * Declares the view and presenter halves of the manual account login page on top of the shared
 * activation page contract. The presenter hears email edits, dialog clicks and checkbox clicks.
 * The view shows hints, errors, account states, the reopen dialog and the policies, and returns
 * the typed email that the emailInputValue extension wraps.
 */
package com.prirero.android.activation.accountlogin.login

import com.prirero.android.activation.activationpage.ActivationPageContract
import com.prirero.android.legalrequirements.data.LegalRequirement
import java.util.ArrayList

/**
 * Contract of the manual account login page: the email address, then the existing or new account.
 */
interface ActivationAccountLoginContract {

    interface View : ActivationPageContract.View {
        fun getEmailInputValue(): String
        fun displayEmailInputHint(emailInputHint: String)
        fun showErrorOnEmailInputField(errorMessage: String)
        fun showExistingAccount(email: String)
        fun showNewAccount(email: String)
        fun showReopenEventDialog(activationCode: String, title: String, message: String)
        fun activateWithActivationCode(activationCode: String)
        fun addPrireRoPolicies(legalRequirements: ArrayList<LegalRequirement>)
    }

    interface Presenter : ActivationPageContract.Presenter {
        fun emailInputValueChanged(emailInputValue: String)
        /**
         * Only the negative dialog answer reaches the presenter here.
         */
        fun noButtonDialogClicked()
        fun policyCheckBoxClicked()
    }
}

/** The typed email address. */
val ActivationAccountLoginContract.View.emailInputValue: String
    get() = getEmailInputValue()
