/*
 * Declares the view and presenter of the landing page on the shared activation page contract. The
 * view sets the three footer labels or centers the footer, shows or hides the universal label,
 * library label and scan icon, swaps the app image, and opens a footer by mail or Custom Tabs. The
 * presenter hears clicks on each footer, the universal label and the scan icon.
 */
package com.prirero.android.activation.landingpage

import com.prirero.android.activation.activationpage.ActivationPageContract
import com.prirero.android.models.ActivationInfo

/**
 * Contract of the landing page: the welcome texts, the activation button, the footers, the
 * universal (rebranding) label and the scan icon.
 */
interface LandingPageContract {

    interface View : ActivationPageContract.View {
        fun reload()
        fun setLeftFooterLabel(text: String?)
        fun setCenterFooterLabel(text: String?)
        fun setRightFooterLabel(text: String?)
        fun placeFooterInCenter()
        fun showUniversalAppLabel()
        fun hideUniversalAppLabel()
        fun showFossLibraryLabel()
        fun hideFossLibraryLabel()
        fun setUniversalAppLabel(label: String)
        /**
         * Both footer actions take the whole Footer.
         */
        fun createMailIntent(footer: ActivationInfo.Footer)
        fun createCustomTabsIntent(footer: ActivationInfo.Footer)
        fun showUniversalAppImage()
        fun themeUniversalAppImageBackgroundColor()
        fun showDefaultAppImage()
        fun showScanIcon()
        fun hideScanIcon()
    }

    interface Presenter : ActivationPageContract.Presenter {
        fun leftFooterClicked()
        fun centerFooterClicked()
        fun rightFooterClicked()
        fun universalAppLabelClicked()
        fun scanIconClicked()
    }
}
