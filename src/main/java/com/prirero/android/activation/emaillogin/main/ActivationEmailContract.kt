/*
 * Declares the view and presenter of the email login page on the shared activation page contract:
 * the presenter hears email edits and policy checkbox clicks, and the view shows policies, hint,
 * description and errors, returns the typed value and opens the success page with a Bundle.
 */
package com.prirero.android.activation.emaillogin.main

import android.os.Bundle
import com.prirero.android.activation.activationpage.ActivationPageContract
import com.prirero.android.legalrequirements.data.LegalRequirement
import java.util.ArrayList

/**
 * Contract of the email login page: an email address (or an activation code) and the policy
 * checkboxes.
 */
interface ActivationEmailContract {

    interface View : ActivationPageContract.View {
        fun addPrireRoPolicies(legalRequirements: ArrayList<LegalRequirement>)
        fun getEmailInputValue(): String
        fun showErrorOnTextInputField(errorMessage: String)
        fun showActivationSuccess(bundle: Bundle)
        /**
         * Hint and description accept null.
         */
        fun displayEmailInputHint(emailInputHint: String?)
        fun displayEmailInputDescription(emailInputDescription: String?)
    }

    interface Presenter : ActivationPageContract.Presenter {
        fun emailInputValueChanged(emailInputValue: String)
        fun policyCheckBoxClicked()
    }
}
