package com.prirero.android.activation.activationlistpage

import com.prirero.android.activation.activationpage.ActivationPageContract

/**
 * Contract of the activation list page: one button per activation page.
 */
interface ActivationListPageContract {

    interface View : ActivationPageContract.View {
        fun addButton(label: String?, activationType: String, activationPageIndex: Int)
    }

    interface Presenter : ActivationPageContract.Presenter {
        fun buttonClicked(activationType: String, activationPageIndex: Int)
    }
}
