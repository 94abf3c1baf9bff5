/*
 * Declares the view and presenter of the public login page on the shared activation page contract.
 * The view adds text and spinner fields, reads their values, sets or clears their errors, and
 * shows the error or the success page. The presenter hears edits and checkbox clicks and posts a
 * parameter map to an endpoint that may be null.
 */
package com.prirero.android.activation.publiclogin

import android.os.Bundle
import com.prirero.android.activation.activationpage.ActivationPageContract
import com.prirero.android.legalrequirements.data.LegalRequirement
import com.prirero.android.models.ActivationInfo
import java.util.ArrayList

/**
 * Contract of the public login page: a form built from the page's fields, posted to its endpoint.
 */
interface ActivationPublicLoginContract {

    interface View : ActivationPageContract.View {
        fun addPrireRoPolicies(legalRequirements: ArrayList<LegalRequirement>)
        fun addTextInputField(fieldType: ActivationInfo.Field.FieldType, id: String, placeholder: String)
        fun addSpinnerInputField(id: String, values: List<ActivationInfo.Value>, label: String)
        /**
         * Each field is addressed by the id string it was added with.
         */
        fun getValueFromViewWithTag(id: String): String
        fun showErrorOnTextInputFieldWithTag(id: String, errorMessage: String)
        fun clearErrorOnTextInputFieldWithId(id: String)
        fun showActivationError()
        fun showActivationSuccess(bundle: Bundle)
    }

    interface Presenter : ActivationPageContract.Presenter {
        fun textInputValueChanged()
        fun sendForm(endPoint: String?, params: Map<String, String>)
        fun policyCheckBoxClicked()
    }
}
