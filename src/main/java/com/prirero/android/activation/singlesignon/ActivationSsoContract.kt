package com.prirero.android.activation.singlesignon

import com.prirero.android.activation.activationpage.ActivationPageContract
import com.prirero.android.legalrequirements.data.LegalRequirement
import java.util.ArrayList

/**
 * Contract of the single sign-on page: the policy checkboxes, then the sign-on page in Custom Tabs.
 */
interface ActivationSsoContract {

    interface View : ActivationPageContract.View {
        fun addPrireRoPolicies(legalRequirements: ArrayList<LegalRequirement>)
        fun openActivationUrl(endPoint: String?)
    }

    interface Presenter : ActivationPageContract.Presenter {
        val view: View
        fun policyCheckBoxClicked()
    }
}
