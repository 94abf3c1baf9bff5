package com.prirero.android.activation.universallogin

import com.prirero.android.activation.activationpage.ActivationPageContract

/**
 * Contract of the universal login page: the branding to switch the app to.
 */
interface ActivationUniversalLoginContract {

    interface View : ActivationPageContract.View {
        fun displayImage()
        fun displayBrandingInputHint(brandingHint: String)
        fun displayBrandingDescription(description: String)
        fun getBrandingInputValue(): String
        fun reloadLandingFragment()
    }

    interface Presenter : ActivationPageContract.Presenter {
        fun brandingValueChanged(branding: String)
        fun backPressed()
    }
}
