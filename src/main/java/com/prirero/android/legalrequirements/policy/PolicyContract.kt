package com.prirero.android.legalrequirements.policy

import java.io.File

/**
 * Contract of the policy dialog: a legal document in a web view (its cached copy when offline),
 * PDFs in Custom Tabs, and sharing of the cached PDF.
 */
interface PolicyContract {

    interface PolicyView {
        fun loadUrlInCustomTabs(url: String)
        fun showOfflineAlertDialog(title: String, message: String, i18nKeyOkButton: String)

        /** False when the web view has no page to go back to. */
        fun showPreviousWebPageIfPossible(): Boolean
        fun closeView()
        fun loadUrlWithData(baseUrl: String, data: String)
        fun loadUrl(baseUrl: String)
        fun showToolbarTitle(title: String)
        fun showPdfSharingIcon()
        fun hidePdfSharingIcon()
        fun sharePdfFile(pdfFile: File)
    }

    interface PolicyPresenter {
        fun policyViewCreated()

        /** True when the web view must not load the url itself. */
        fun onOverrideUrlLoading(url: String): Boolean
        fun toolbarNavigationClicked()
        fun backPressed()
        fun shareMenuItemClicked()
    }
}
