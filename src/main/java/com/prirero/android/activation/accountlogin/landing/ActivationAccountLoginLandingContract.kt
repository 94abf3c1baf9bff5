package com.prirero.android.activation.accountlogin.landing

import android.os.Bundle
import com.prirero.android.activation.activationpage.ActivationPageContract

/**
 * Contract of the account login landing page: log in by magic link (email) or manually.
 */
interface ActivationAccountLoginLandingContract {

    interface View : ActivationPageContract.View {
        fun displayLoginManuallyText(text: String)
        fun showActivationEmailFragment(bundle: Bundle)
        fun showActivationAccountLoginFragment()
    }

    interface Presenter : ActivationPageContract.Presenter {
        fun loginManuallyClicked()
    }
}
