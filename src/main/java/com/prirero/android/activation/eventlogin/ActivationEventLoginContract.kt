/*
 * Declares the view and presenter of the event login page on the shared activation page contract.
 * The view shows hints and policies and returns the typed email and code. It either activates with
 * a code plus its ActivationPlus data or first asks in a reopen dialog, and the presenter hears
 * edits, checkbox clicks and both dialog answers.
 */
package com.prirero.android.activation.eventlogin

import com.prirero.android.activation.activationpage.ActivationPageContract
import com.prirero.android.legalrequirements.data.LegalRequirement
import com.prirero.android.models.ActivationPlus
import java.util.ArrayList

/**
 * Contract of the event login page (standard_plus): an email address and the event's code.
 */
interface ActivationEventLoginContract {

    interface View : ActivationPageContract.View {
        fun displayEmailInputHint(emailInputHint: String)
        fun displayPasswordInputHint(passwordInputHint: String)
        fun addPrireRoPolicies(legalRequirements: ArrayList<LegalRequirement>)
        fun getEmailInputValue(): String
        fun getPasswordInputValue(): String
        fun activateWithActivationPlus(activationCode: String, activationPlus: ActivationPlus)
        fun showReopenEventDialog(activationCode: String, title: String, message: String)
    }

    interface Presenter : ActivationPageContract.Presenter {
        fun policyCheckBoxClicked()
        fun emailInputValueChanged(emailInputValue: String)
        fun passwordInputValueChanged(passwordInputValue: String)
        fun noReopenEventButtonDialogPressed()
        /**
         * The positive answer carries an activation code, as showReopenEventDialog takes one.
         */
        fun yesReopenEventButtonDialogPressed(activationCode: String)
    }
}
