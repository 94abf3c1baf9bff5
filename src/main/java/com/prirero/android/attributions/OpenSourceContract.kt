/*
 * Splits the licences dialog into a view that only shows or hides its title, list and detail, and
 * a presenter that reacts to readiness, item clicks, close and back.
 */
package com.prirero.android.attributions

import com.prirero.android.attributions.data.Component
import com.prirero.android.attributions.data.ComponentLicense

/**
 * Contract of the open-source licences dialog: the list of components, and one licence text.
 */
interface OpenSourceContract {

    interface OpenSourceView {
        fun show()
        fun dismissView()
        fun initAdapter(componentLicenses: List<ComponentLicense>)
        fun displayToolbarTitle(title: String)
        fun displayFossList()
        fun hideFossList()
        /**
         * The licence text is passed as HTML.
         */
        fun displayFossDetail(htmlContent: String)
        fun hideFossDetail()
    }

    interface OpenSourcePresenter {
        /**
         * The view calls this once it can display, and only then does the presenter fill it.
         */
        fun viewReady()
        fun fossItemClicked(component: Component)
        fun closeButtonClicked()
        fun backButtonClicked()
    }
}
