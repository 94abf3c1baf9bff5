/*
 * Drives the activation landing page. init shows a spinner and starts loading the activation info,
 * the button theme and the scan-icon preference. A successful load fills the texts, the
 * universal-mode image and the footers, then starts the legal-requirements load, whose callbacks
 * end the spinner and show the button, disabled only on failure. A failed activation-info load
 * sets shouldRetryLoadActivationInfo, so the next button click reloads; a successful load clears
 * it. Otherwise a click leads to public-app activation, the page list or the single page's
 * fragment.
 */
package com.prirero.android.activation.landingpage

import android.content.ActivityNotFoundException
import android.preference.PreferenceManager
import androidx.annotation.VisibleForTesting
import com.prirero.android.PrireRoApplication
import com.prirero.android.activation.activationpage.ActivationPagePresenter
import com.prirero.android.attributions.OpenSourceDialog
import com.prirero.android.helpers.ActivationHelper
import com.prirero.android.models.ActivationInfo
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import timber.log.Timber

class LandingPagePresenter(val view: LandingPageContract.View) :
    ActivationPagePresenter(view),
    LandingPageContract.Presenter {

    override fun init() {
        // Hidden until a load-error or legal-requirement callback below shows it again.
        view.hideButton()
        view.showProgressBar()
        loadActivationInfo()
        loadButtonActivationTheme()
        showOrHideScanIcon()
    }

    override fun onActivationInfoLoadSuccess() {
        // Cleared first so the scan-icon check below and later button clicks treat the info as
        // loaded.
        shouldRetryLoadActivationInfo = false

        initUi()
        initUniversalModeEventually()
        placeFooters()
        // Checked again now that no retry is pending: init's check ends before this load does.
        showOrHideScanIcon()

        // The spinner stays up until one of the three legal-requirement callbacks runs.
        loadLegalRequirements()
    }

    @VisibleForTesting
    fun initUi() {
        view.displayTitleText(findTranslation(TITLE_I18N))
        view.displayDescriptionText(findTranslation(DESCRIPTION_I18N))
        view.displayButtonText(findTranslation(BUTTON_TITLE_I18N))
    }

    override fun onActivationInfoLoadError(errorMessage: String?) {
        // With the flag set, the next buttonClicked reloads instead of activating, and the button
        // is enabled so that retry can be reached.
        shouldRetryLoadActivationInfo = true
        view.hideProgressBar()
        view.showButton()
        view.enableButton()
    }

    /*
    Legal Requirements
     */

    override fun onLegalRequirementsDownloaded() {
        view.hideProgressBar()
        view.showButton()
        view.enableButton()
    }

    override fun onLegalRequirementsFailed(errorMessage: String?) {
        view.showToastMessage(errorMessage)
        view.hideProgressBar()
        view.showButton()
        // Unlike the downloaded and missing cases, a failure shows the error as a toast and leaves
        // the button visible but disabled.
        view.disableButton()
    }

    override fun onLegalRequirementsMissing() {
        view.hideProgressBar()
        view.showButton()
        view.enableButton()
    }

    /*
    Footers
     */

    @VisibleForTesting
    fun placeFooters() {
        view.setLeftFooterLabel(findTranslation(activationInfo.leftFooter?.title))
        view.setRightFooterLabel(findTranslation(activationInfo.rightFooter?.title))
        showFossLibraryEventually()
    }

    @VisibleForTesting
    fun showFossLibraryEventually() {
        if (showFossLibrary()) {
            view.showFossLibraryLabel()
            view.setCenterFooterLabel(findTranslation(FOSS_BUTTON_KEY_I18N))
        } else {
            view.hideFossLibraryLabel()
        }
    }

    @VisibleForTesting
    fun initUniversalModeEventually() {
        // Boolean.or evaluates both sides, so isRebrandingActivation runs even when
        // universalAppMode is true; either one selects universal mode, e.g. universalAppMode false
        // with a rebranding activation still gives the universal image and rebrand label.
        if (activationInfo.universalAppMode.or(brandingManager.isRebrandingActivation())) {
            isUniversalMode = true
            view.showUniversalAppImage()
            view.showUniversalAppLabel()
            view.setUniversalAppLabel(findTranslation(REBRAND_BUTTON_KEY_I18N))
        } else {
            isUniversalMode = false
            view.showDefaultAppImage()
            view.hideUniversalAppLabel()
        }
    }

    /*
    Button
     */

    override fun buttonClicked() {
        // Branches are tried in order, so a pending retry beats everything; e.g. with no retry, no
        // public-app activation and three pages the list opens, while with one page its type opens
        // at index 0.
        when {
            shouldRetryLoadActivationInfo -> {
                view.hideButton()
                view.showProgressBar()
                loadActivationInfo()
            }
            canActivateWithPublicApp() -> {
                view.hideButton()
                view.showProgressBar()
                activateWithPublicApp()
            }
            activationInfo.pages.size > 1 -> view.showActivationListPageFragment()
            else -> {
                val type = activationInfo.pages[0].type
                showActivationTypeFragment(type, 0)
            }
        }
    }

    /*
    UniversalAppLabelClicked
     */

    override fun universalAppLabelClicked() {
        view.showActivationUniversalLoginFragment()
    }

    /*
    Right Footer
     */

    override fun rightFooterClicked() {
        executeFooterAction(footer = activationInfo.rightFooter)
    }

    /*
    Center Footer
    */

    override fun centerFooterClicked() {
        OpenSourceDialog().show()
    }

    /*
    Left Footer
    */

    override fun leftFooterClicked() {
        executeFooterAction(footer = activationInfo.leftFooter)
    }

    @VisibleForTesting
    fun executeFooterAction(footer: ActivationInfo.Footer) {
        try {
            when {
                // Footer types other than Email and Url match no branch, so the click does
                // nothing; if no app can handle the intent, the ActivityNotFoundException is only
                // logged.
                footer.getType() == ActivationInfo.Footer.FooterType.Email -> view.createMailIntent(footer)
                footer.getType() == ActivationInfo.Footer.FooterType.Url -> view.createCustomTabsIntent(footer)
            }
        } catch (e: ActivityNotFoundException) {
            showErrorLog(e.message)
        }
    }

    /*
        PrimaryButton
     */

    override fun onButtonActivationThemeLoaded(buttonBackgroundColor: Int, buttonFontColor: Int) {
        super.onButtonActivationThemeLoaded(buttonBackgroundColor, buttonFontColor)
        // Enabled as soon as the theme is applied, independent of the activation-info and
        // legal-requirement callbacks.
        view.enableButton()
        view.themeUniversalAppImageBackgroundColor()
    }

    /*
    Scan Icon
    */

    @VisibleForTesting
    fun showOrHideScanIcon() {
        // The preference is read on a background thread; the retry flag is read later on the UI
        // thread, at the moment the result arrives.
        doAsync {
            val showScanIcon = getShowScanIconPreferences()
            uiThread {
                // This path only ever shows the icon: a false preference or a pending retry leaves
                // it as it was.
                if (showScanIcon && shouldRetryLoadActivationInfo.not()) {
                    view.showScanIcon()
                }
            }
        }
    }

    override fun scanIconClicked() {
        view.showActivationWithScanFragment()
    }

    /*
      Helper methods
     */

    @VisibleForTesting
    fun getShowScanIconPreferences() = PreferenceManager.getDefaultSharedPreferences(PrireRoApplication.getInstance())
        .getBoolean("showScanButton", false)

    @VisibleForTesting
    fun getBundledTranslation(key: String): String = trHelper.findBundled(key)

    /**
     * Lets tests set the retry flag directly, driving buttonClicked and the scan-icon check
     * without a failed load.
     */
    @VisibleForTesting
    fun enableShouldRetryLoadActivationInfo() {
        shouldRetryLoadActivationInfo = true
    }

    @VisibleForTesting
    fun disableShouldRetryLoadActivationInfo() {
        shouldRetryLoadActivationInfo = false
    }

    @VisibleForTesting
    fun showErrorLog(message: String?) {
        Timber.e(message)
    }

    @VisibleForTesting
    fun findBrandingTranslation(key: String, defaultKey: String): String =
        ActivationHelper.translateBranding(key, defaultKey)

    /**
     * Translation keys for the landing texts and the FOSS and rebrand labels.
     */
    companion object {
        const val BUTTON_TITLE_I18N = "activation.welcome_screen.welcome_button_title"
        const val DESCRIPTION_I18N = "activation.welcome_screen.welcome_text"
        const val FOSS_BUTTON_KEY_I18N = "foss.landing_button"
        const val TITLE_I18N = "activation.welcome_screen.welcome_title"
        const val REBRAND_BUTTON_KEY_I18N = "rebranding.rebranding_labels.rebrand_button"
    }
}
