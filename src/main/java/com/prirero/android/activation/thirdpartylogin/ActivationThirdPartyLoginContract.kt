/*
 * Declares the view and presenter of the third-party login page on the shared activation page
 * contract. Its view builds and reads a field form as the public login page does, but ends by
 * installing an event from an activation code or opening an event list for a nullable account. It
 * shows errors with a numeric code.
 */
package com.prirero.android.activation.thirdpartylogin

import com.prirero.android.activation.activationpage.ActivationPageContract
import com.prirero.android.legalrequirements.data.LegalRequirement
import com.prirero.android.models.ActivationInfo
import java.util.ArrayList

/**
 * Contract of the third-party login page: a form built from the page's fields, whose answer holds
 * the account's invitations.
 */
interface ActivationThirdPartyLoginContract {

    interface View : ActivationPageContract.View {
        fun addPrireRoPolicies(legalRequirements: ArrayList<LegalRequirement>)
        fun addTextInputField(fieldType: ActivationInfo.Field.FieldType, id: String, placeholder: String)
        fun addSpinnerInputField(id: String, values: List<ActivationInfo.Value>, label: String)
        fun getValueFromViewWithTag(id: String): String
        fun showErrorOnTextInputFieldWithTag(id: String, errorMessage: String)
        fun clearErrorOnTextInputFieldWithId(id: String)
        /**
         * Takes an error code, unlike the public login page's version.
         */
        fun showActivationError(errorCode: Int)
        fun installEvent(activationCode: String)
        fun openEventList(account: String?)
    }

    interface Presenter : ActivationPageContract.Presenter {
        fun sendForm(endPoint: String?, params: Map<String, String>)
        fun policyCheckBoxClicked()
    }
}
