/*
 * Loads licence data from the bundled licenses.json asset and drives an OpenSourceView between a
 * list screen and a detail screen. Construction starts an RxJava chain that opens and parses the
 * asset on the io scheduler. On the main thread it then stores the result and passes the component
 * licences to view.initAdapter. showingDetails is the only navigation state: fossItemClicked sets
 * it and swaps the list for a component's licence HTML, and backButtonClicked either restores the
 * list or dismisses. The title comes from ActivationHelper.translateBranding, with "foss.title" as
 * both the key and the default key.
 */
package com.prirero.android.attributions

import android.content.Context
import android.content.res.Resources

import androidx.annotation.VisibleForTesting
import androidx.annotation.WorkerThread

import com.prirero.android.attributions.OpenSourceContract.OpenSourcePresenter
import com.prirero.android.attributions.OpenSourceContract.OpenSourceView
import com.prirero.android.attributions.data.BlackDuckLicenses
import com.prirero.android.attributions.data.Component
import com.prirero.android.helpers.ActivationHelper
import com.prirero.android.helpers.TrHelper
import com.prirero.android.utils.ObjectMapperFactory

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.InputStream

import timber.log.Timber

class OpenSourcePresenterImpl(val context: Context, val view: OpenSourceView) : OpenSourcePresenter {
    /**
     * Set only in populateAdapter. Calling getLicenseText before the load completes throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var blackDuckLicenses: BlackDuckLicenses
    /**
     * True while a licence detail is shown. backButtonClicked reads it to choose between going
     * back to the list and dismissing.
     */
    private var showingDetails = false

    companion object {
        const val TITLE_KEY_I18N = "foss.title"
        const val ASSETS_LICENSE_JSON = "licenses.json"
    }

    init {
        loadFossLicenses(context)
    }

    @VisibleForTesting
    fun loadFossLicenses(context: Context) {
        // Single.just captures the resources at call time. subscribeOn moves both map steps onto
        // the io scheduler, and observeOn returns delivery to the main thread.
        val resourcesObservable = Single.just(context.resources)

        resourcesObservable
                .subscribeOn(Schedulers.io())
                .map { resources: Resources -> getFossLibsLicensesInputStream(resources) }
                .map { inputStream: InputStream -> parseResourceInputStreamToBlackDuckLicenses(inputStream) }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { blackDuckLicenses: BlackDuckLicenses -> populateAdapter(blackDuckLicenses) }
    }

    @VisibleForTesting
    fun populateAdapter(blackDuckLicenses: BlackDuckLicenses) {
        this.blackDuckLicenses = blackDuckLicenses

        view.initAdapter(blackDuckLicenses.componentLicenses)
    }

    @VisibleForTesting
    @WorkerThread
    fun getFossLibsLicensesInputStream(resources: Resources): InputStream {
        return resources.assets.open(ASSETS_LICENSE_JSON)
    }

    @VisibleForTesting
    @WorkerThread
    fun parseResourceInputStreamToBlackDuckLicenses(resourceInputStream: InputStream): BlackDuckLicenses {
        return try {
            // Any parsing exception is logged and replaced by a default-constructed
            // BlackDuckLicenses, so the chain still reaches populateAdapter.
            ObjectMapperFactory.getObjectMapper().readValue(resourceInputStream, BlackDuckLicenses::class.java)
        } catch (e: Exception) {
            logError(e)

            BlackDuckLicenses()
        }
    }

    override fun viewReady() {
        view.displayToolbarTitle(findBrandingTranslation(TITLE_KEY_I18N, TITLE_KEY_I18N))

        view.displayFossList()
    }

    override fun fossItemClicked(component: Component) {
        // The flag is set first, so a back press after this point returns to the list instead of
        // dismissing.
        showingDetails = true

        view.hideFossList()

        // Get the licence text for given component
        val licenseText = getLicenseText(component)

        view.displayFossDetail(licenseText)
        view.displayToolbarTitle(component.projectName)
    }

    @VisibleForTesting
    fun getLicenseText(component: Component): String {
        // Uses the first licence text whose components list contains the component, compared by
        // equals. If two texts list it, the earlier one wins. If none list it, first() throws
        // NoSuchElementException.
        return blackDuckLicenses.licenseTexts.filter { licenseText -> licenseText.components.contains(component) }.first().text
    }

    override fun closeButtonClicked() {
        // Dismisses whatever is showing and leaves showingDetails as it was.
        view.dismissView()
    }

    override fun backButtonClicked() {
        // Example: on the detail screen, the first back press hides the WebView, shows the list,
        // restores the title and clears the flag. A second back press then dismisses.
        if (showingDetails) {
            view.hideFossDetail()
            view.displayFossList()
            view.displayToolbarTitle(findBrandingTranslation(TITLE_KEY_I18N, TITLE_KEY_I18N))
            showingDetails = false
        }
        else {
            view.dismissView()
        }
    }

    @VisibleForTesting
    fun getTrHelper(): TrHelper {
        return TrHelper.getInstance()
    }

    @VisibleForTesting
    fun findBrandingTranslation(key: String, defaultKey: String): String {
        return ActivationHelper.translateBranding(key, defaultKey)
    }

    @VisibleForTesting
    fun logError(e: Exception) {
        Timber.e(e)
    }

    @VisibleForTesting
    fun setShowingDetails(showing: Boolean) {
        showingDetails = showing
    }
}
