/*
 * Drives a legal-policy screen. It reads a title, optional inline HTML text and a base URL from
 * the bundle, then has the view load the URL live, the inline text, or a cached HTML copy picked
 * by device language. policyViewCreated is the entry point: it loads content, sets the toolbar
 * title and fills cachedLegalPdfLink, which shareCachedPdfFile reads later. Link taps pass through
 * onOverrideUrlLoading, which serves cached documents while offline and sends PDF links to custom
 * tabs. Back and toolbar events either step the web view back or close the view.
 */
package com.prirero.android.legalrequirements.policy

import android.os.Bundle

import androidx.annotation.VisibleForTesting

import com.prirero.android.PrireRoApplication
import com.prirero.android.helpers.DeviceHelper
import com.prirero.android.helpers.ExternalStorageHelper
import com.prirero.android.helpers.NetworkHelper
import com.prirero.android.helpers.TrHelper
import com.prirero.android.legalrequirements.CachedLegalDocumentsStoreManager
import com.prirero.android.legalrequirements.LegalRequirementsManagerImpl
import com.prirero.android.legalrequirements.data.CachedLegalDocumentData
import com.prirero.android.legalrequirements.data.CachedLegalPdfLink

import java.io.File
import java.util.Locale

class PolicyPresenterImpl(val view: PolicyContract.PolicyView, bundleArgs: Bundle?) : PolicyContract.PolicyPresenter {

    /**
     * Set only by initCachedLegalPdfEventually. Null means no cached PDF matches the device
     * language, so the share icon stays hidden and sharing does nothing.
     */
    private var cachedLegalPdfLink: CachedLegalPdfLink? = null
    private var title: String = ""
    private var text: String = ""
    private var baseUrl: String = ""

    /**
     * A null bundle or a missing key leaves the matching field as an empty string.
     */
    init {
        bundleArgs?.run {
            title = getString(TITLE_POLICY_ARG, "")
            text = getString(TEXT_POLICY_ARG, "")
            baseUrl = getString(BASE_URL_POLICY_ARG, "")
        }
    }

    private fun isDeviceOffline(): Boolean {
        return !NetworkHelper.isOnline()
    }

    override fun policyViewCreated() {
        loadBaseUrl()
        view.showToolbarTitle(title)
        hideOrShowPdfSharingMenuItem()
    }

    @VisibleForTesting
    fun loadBaseUrl() {
        // When offline, inline text from the bundle takes precedence, and only an empty text falls
        // back to the stored HTML for baseUrl. When online, the URL is always loaded live and text
        // is ignored.
        if (isDeviceOffline()) {
            if (text.isEmpty()) {
                openCachedLegalDocument(baseUrl)
            } else {
                view.loadUrlWithData(baseUrl, text)
            }
        } else view.loadUrl(baseUrl)
    }


    @VisibleForTesting
    fun hideOrShowPdfSharingMenuItem() {
        // Cached PDF links are looked up by the app branding name, and the match found decides
        // whether the share icon shows.
        val cachedLegalPdfArray = CachedLegalDocumentsStoreManager().getPdfLinks(getBrandingName())
        initCachedLegalPdfEventually(cachedLegalPdfArray)

        if (cachedLegalPdfLink != null) {
            view.showPdfSharingIcon()
        } else {
            view.hidePdfSharingIcon()
        }
    }

    @VisibleForTesting
    fun initCachedLegalPdfEventually(cachedLegalPdfArray: Array<CachedLegalPdfLink>) {
        val systemDefaultLanguage = getSystemDefaultLanguage()
        // The first link whose language equals the system language wins. There is no fallback
        // language here, unlike the HTML lookup, so a device in "fr" with only "en" and "de" links
        // gets null.
        val firstOrNull: CachedLegalPdfLink? = cachedLegalPdfArray.firstOrNull { it.language == systemDefaultLanguage }

        cachedLegalPdfLink = firstOrNull
    }

    @VisibleForTesting
    fun getBrandingName() = PrireRoApplication.getInstance().appBranding

    override fun onOverrideUrlLoading(url: String): Boolean {

        // While offline, every navigation is intercepted and answered from the cache, PDF links
        // included.
        if(isDeviceOffline()) {
            openCachedLegalDocument(url)
            return true
        }

        // A PDF link is sent to custom tabs, and returning true stops the WebView from loading it
        // as well.
        if (isPdfLink(url)) {
            view.loadUrlInCustomTabs(url)
            return true
        }
        return false
    }

    @VisibleForTesting
    fun openCachedLegalDocument(baseUrl: String?) {
        // Only the second component, the per-language HTML list, is used here.
        val (_, htmlDocumentData) = CachedLegalDocumentsStoreManager().getHtmlDocument(baseUrl!!)
        // An empty list means nothing was cached for this URL, so the view shows a translated
        // alert instead of content.
        if (htmlDocumentData.isNotEmpty()) {
            val systemDefaultLanguage = getSystemDefaultLanguage()
            getHtmlContentDependingFromDeviceLanguage(systemDefaultLanguage, htmlDocumentData).apply {
                view.loadUrlWithData(baseUrl, this)
            }
        } else {
            view.showOfflineAlertDialog(
                    title = findTranslation(ALERT_DIALOG_TITLE_I18N_KEY),
                    message = findTranslation(ALERT_DIALOG_MESSAGE_I18N_KEY),
                    i18nKeyOkButton = findTranslation(ALERT_DIALOG_OK_I18N_KEY))
        }
    }

    @VisibleForTesting
    fun getHtmlContentDependingFromDeviceLanguage(selectedLanguage: String, cachedLegalDocumentDataList: List<CachedLegalDocumentData>): String {
        // An exact language-code match is tried first. If none matches, the entry for
        // Locale.US.language ("en") is used, so a "fr" device with "en" and "de" copies gets the
        // "en" HTML.
        val htmlDocument = cachedLegalDocumentDataList.filter { it.language == selectedLanguage }
        return if (htmlDocument.isEmpty()) {
            cachedLegalDocumentDataList.filter { it.language == Locale.US.language }.first().htmlContent
        } else htmlDocument.first().htmlContent
    }


    /**
     * This is a plain case-sensitive suffix test: "a.pdf" matches, while "a.PDF" and "a.pdf?x=1"
     * do not.
     */
    @VisibleForTesting
    fun isPdfLink(url: String) = url.endsWith(PDF_FILE_EXT)

    override fun toolbarNavigationClicked() {
        view.closeView()
    }

    override fun backPressed() {
        // The view reports whether it had history to go back to; the screen closes only when it
        // had none.
        val isWebViewGoingBack = view.showPreviousWebPageIfPossible()
        if (!isWebViewGoingBack) view.closeView()
    }

    override fun shareMenuItemClicked() {
        shareCachedPdfFile()
    }

    @VisibleForTesting
    fun shareCachedPdfFile() {
        // Does nothing when no language-matched link was found, or when the PDF file named by
        // generatePdfName is not yet in the cache directory.
        cachedLegalPdfLink?.apply {
            val pdfFileName = LegalRequirementsManagerImpl.generatePdfName(this)
            val file = File(getCacheDir(), pdfFileName)
            if (file.exists()) {
                view.sharePdfFile(file)
            }
        }
    }

    @VisibleForTesting
    fun getCacheDir() = ExternalStorageHelper.getCacheDir(PrireRoApplication.getInstance().applicationContext)

    companion object {
        // These bundle keys are read in init, so callers building the bundle must use these names.
        const val TITLE_POLICY_ARG = "title_policy_arg"
        const val TEXT_POLICY_ARG = "text_policy_arg"
        const val BASE_URL_POLICY_ARG = "url_policy_arg"
        const val PDF_FILE_EXT = ".pdf"
        const val ALERT_DIALOG_TITLE_I18N_KEY = "general.legal_document_load_error.title"
        const val ALERT_DIALOG_MESSAGE_I18N_KEY = "general.legal_document_load_error.body"
        const val ALERT_DIALOG_OK_I18N_KEY = "general.ok"
    }
    @VisibleForTesting
    fun getSystemDefaultLanguage() = DeviceHelper.getSystemDefaultLanguage()
    @VisibleForTesting
    fun findTranslation(i18nKey: String): String {

        return TrHelper.instance.find(i18nKey)
    }
}
