/*
 * Drives an activation screen: it loads the activation configuration, theme colours and legal
 * requirements, then starts activation from a code typed in, a public app or a chosen login page.
 * Network and parsing work runs on background threads or Rx streams, and results come back to the
 * main thread. There they reach callback methods that are empty here and meant to be overridden.
 * The companion object holds activation info, the selected page index and the legal requirement
 * list, and every presenter instance shares them. loadActivationInfo must succeed before any
 * method that reads activationInfo is called.
 */
package com.prirero.android.activation.activationpage

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.graphics.Color

import androidx.annotation.VisibleForTesting

import com.prirero.android.PrireRoApplication
import com.prirero.android.activation.data.DsAccountLoginPasswordRecoveryResponse
import com.prirero.android.api.DirectoryService
import com.prirero.android.api.RemoteUrlLoader
import com.prirero.android.branding.manager.BrandingManagerImpl
import com.prirero.android.dialogs.YesNoDialog
import com.prirero.android.fragments.sync.SyncFragment
import com.prirero.android.fragments.sync.data.SyncParams
import com.prirero.android.helpers.ActivationHelper
import com.prirero.android.helpers.ErrorUiNotifier
import com.prirero.android.helpers.NetworkHelper
import com.prirero.android.helpers.ThemeHelper
import com.prirero.android.helpers.TrHelper
import com.prirero.android.legalrequirements.LegalRequirementsManager
import com.prirero.android.legalrequirements.LegalRequirementsManagerImpl
import com.prirero.android.legalrequirements.data.LegalRequirement
import com.prirero.android.models.ActivationInfo
import com.prirero.android.models.EventTheme
import com.prirero.android.models.MeDoc
import com.prirero.android.publicapp.PublicAppManager
import com.prirero.android.publicapp.PublicAppManagerImpl
import com.prirero.android.utils.ObjectMapperFactory
import com.prirero.android.utils.analytics.AnalyticManager
import com.prirero.android.utils.analytics.events.LoginEvent
import com.prirero.android.utils.analytics.events.PinActivationEvent
import com.prirero.android.utils.analytics.properties.LoginProperty

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer

import java.util.Locale

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import timber.log.Timber

/**
 * Most contract callbacks are empty so that subclasses react to each step; the base class only
 * holds the shared loading and activation logic.
 */
open class ActivationPagePresenter(private val baseView: ActivationPageContract.View) : ActivationPageContract.Presenter {
    val trHelper: TrHelper = TrHelper.instance
    protected val themeHelper: ThemeHelper = ThemeHelper.getInstance()
    protected val brandingManager: BrandingManagerImpl = BrandingManagerImpl.getInstance()
    /**
     * Starts true and is only read through isShouldRetryLoadActivationInfo here; subclasses can
     * change it because it is protected.
     */
    protected var shouldRetryLoadActivationInfo = true

    @VisibleForTesting
    fun getSelectedActivationPageIndex(): Int {
        return selectedActivationPageIndex
    }

    override fun init() {}

    override fun onActivationInfoLoadError(errorMessage: String?) {}

    override fun onActivationInfoLoadSuccess() {}

    override fun buttonClicked() {}

    override fun onLegalRequirementsDownloaded() {}

    override fun onLegalRequirementsFailed(errorMessage: String?) {}

    override fun onLegalRequirementsMissing() {}

    override fun onDialogPositiveButtonPressed() {}

    override fun onDialogNegativeButtonPressed() {}

    override fun onRequestResetPasswordEmailSuccess() {}

    override fun onRequestResetPasswordEmailFailed() {}

    /**
     * Gets already parsed colour ints from either theme branch and passes both to the view in one
     * call.
     */
    override fun onButtonActivationThemeLoaded(buttonBackgroundColor: Int, buttonFontColor: Int) {
        baseView.setButtonColor(buttonBackgroundColor)
        baseView.setButtonFontColor(buttonFontColor)
    }

    /**
     * Reached after the user accepts the event policy dialog opened by
     * activateByCodeOrShowEventPolicies, so activation goes on with the same code.
     */
    override fun eventPoliciesAccepted(activationCode: String) {
        activateByCode(activationCode)
    }

    override fun trackAnalyticLoginEvent(activationType: ActivationInfo.Type, state: LoginProperty.State, errorCode: Int?) {
        AnalyticManager.getInstance().add(LoginEvent(
                activationType,
                getCurrentBrand(),
                state,
                errorCode))
    }

    override fun trackAnalyticPinActivationEvent(activationType: ActivationInfo.Type, state: LoginProperty.State, errorCode: Int?) {
        AnalyticManager.getInstance().add(PinActivationEvent(
                activationType,
                getCurrentBrand(),
                state,
                errorCode))
    }

    /**
     * Resets the acceptance flag on every item of the shared list, so areAllPrireRoPolicesAccepted
     * is false afterwards unless the list is empty.
     */
    @VisibleForTesting
    fun clearAllPrireRoPolicies() {
        for (requirement in legalRequirements) {
            requirement.isAccepted = false
        }
    }

    @VisibleForTesting
    fun loadActivationInfo() {
        // The load runs off the main thread; any exception thrown while fetching replaces the
        // success path with the error callback carrying code 1721.
        doAsync(exceptionHandler = { _ ->
            onActivationInfoLoadError("Unable to load login config fallback [1721]")
        }) {
            // Offline devices read the local fallback configuration instead of the remote one;
            // both variants use cached translations.
            activationInfo = if (hasDeviceInternetConnection()) {
                ActivationHelper.loadActivationInfoWithCachedi18n()
            } else {
                ActivationHelper.getLoginConfigurationFallbackWithCachedi18n()
            }

            // The success callback only runs after activationInfo has been assigned, so overrides
            // can read it safely.
            uiThread {
                onActivationInfoLoadSuccess()
            }
        }
    }

    @VisibleForTesting
    fun hasDeviceInternetConnection(): Boolean = NetworkHelper.isOnline()

    @VisibleForTesting
    fun displayNoInternetConnectionUi() {
        baseView.hideProgressBar()
        baseView.showButton()
        baseView.enableButton()

        // The texts come from activationInfo translations, so this needs activationInfo to be
        // loaded already, which the offline fallback in loadActivationInfo provides.
        baseView.displayTitleText(findTranslation("activation.welcome_screen.welcome_fail_title"))
        baseView.displayDescriptionText(findTranslation("activation.welcome_screen.welcome_fail_text"))
        baseView.displayButtonText(findTranslation("activation.welcome_screen.welcome_fail_button"))
    }

    @VisibleForTesting
    fun canActivateWithPublicApp() = when {
        activationInfo.universalAppMode -> false
        activationInfo.publicApp -> activationInfo.publicAppUrl != null
        else -> false
    }

    @VisibleForTesting
    fun getCurrentBrand(): String = if (brandingManager.isRebrandingActivation()) brandingManager.getRebranding() else PrireRoApplication.getInstance().getAppBranding()

    @VisibleForTesting
    fun isShouldRetryLoadActivationInfo() = shouldRetryLoadActivationInfo

    @SuppressLint("CheckResult")
    @VisibleForTesting
    fun activateWithPublicApp() {
        // Requests a public activation code only when the stored document has no public app code
        // yet; a present, non-empty code makes the filter drop the document, so nothing further
        // happens.
        MeDoc
                .get()
                .observeOn(AndroidSchedulers.mainThread())
                .filter { doc ->
                    val actCode = doc.publicAppCode
                    actCode == null || actCode.isEmpty()
                }
                .subscribe(Consumer { doc ->
                    PublicAppManagerImpl.getInstance().getPublicActivationCode(activationInfo.publicAppUrl, object : PublicAppManager.PublicAppCallback {
                        override fun onActCodeSuccess(publicActivationCode: String) {
                            trackAnalyticLoginEvent(ActivationInfo.Type.PublicApp, LoginProperty.State.Ok)
                            activateByCode(publicActivationCode)
                        }

                        // On failure the progress bar is hidden and the button is shown again so
                        // the user can retry by hand.
                        override fun onActCodeFailed(error: Throwable) {
                            Timber.w(error)
                            trackAnalyticLoginEvent(ActivationInfo.Type.PublicApp, LoginProperty.State.Ko)
                            baseView.hideProgressBar()
                            baseView.showButton()
                        }
                    })
                })
    }

    @SuppressLint("CheckResult")
    @VisibleForTesting
    fun loadButtonActivationTheme() {
        // Picks the button colours from the dedicated activation screen node when the theme has
        // one, otherwise from the events list navigation bar.
        themeHelper
                .containerTheme
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { theme ->
                    if (theme.activationScreens == null) {
                        loadDefaultButtonActivationTheme(theme)
                    } else {
                        loadButtonActivationTheme(theme)
                    }
                })
    }

    private fun loadButtonActivationTheme(eventTheme: EventTheme) {
        val btnActivationNode = eventTheme.activationScreens
        // A missing path gives an empty text, which parseColor turns into the given fallback
        // colour.
        val backgroundColor = btnActivationNode
                .path("button")
                .path("background_color")
                .asText()
        val parsedButtonBackgroundColor = themeHelper.parseColor(backgroundColor, Color.parseColor("#FFFB4F15"))

        val buttonTextColor = btnActivationNode
                .path("button")
                .path("title")
                .path("font_color")
                .asText()
        val parsedButtonTextColor = themeHelper.parseColor(buttonTextColor, Color.parseColor("#FFFFFF"))
        onButtonActivationThemeLoaded(parsedButtonBackgroundColor, parsedButtonTextColor)
    }

    private fun loadDefaultButtonActivationTheme(eventTheme: EventTheme) {
        // Mirrors the branch above but reads navigation_bar colours from the events list nav, so
        // both branches use the same fallback colours.
        val navigationButtonNode = eventTheme.getNav("eventslist_nav")
        val backgroundColor = navigationButtonNode
                .path("navigation_bar")
                .path("background_color")
                .asText()
        val parsedButtonBackgroundColor = themeHelper.parseColor(backgroundColor, Color.parseColor("#FFFB4F15"))

        val buttonTextColor = navigationButtonNode
                .path("navigation_bar")
                .path("title")
                .path("font_color")
                .asText()
        val parsedButtonTextColor = themeHelper.parseColor(buttonTextColor, Color.parseColor("#FFFFFF"))
        onButtonActivationThemeLoaded(parsedButtonBackgroundColor, parsedButtonTextColor)
    }

    @VisibleForTesting
    fun loadLegalRequirements() {
        // Success replaces the shared list for all presenters; failure leaves the previous list
        // unchanged and only reports the message.
        LegalRequirementsManagerImpl.getLegalRequirementsForBrand(getCurrentBrand(), object : LegalRequirementsManager.LoadLegalRequirementsCallback {
            override fun onDownloadSuccess(requirements: ArrayList<LegalRequirement>) {
                ActivationPagePresenter.legalRequirements = requirements
                onLegalRequirementsDownloaded()
            }

            override fun onDownloadFailed(error: Throwable) {
                onLegalRequirementsFailed(error.message)
            }

            override fun onDownloadMissing() {
                // When no requirements exist the list is reset to empty, so
                // areAllPrireRoPolicesAccepted then returns true.
                ActivationPagePresenter.legalRequirements = ArrayList<LegalRequirement>()
                onLegalRequirementsMissing()
            }
        }, "ActivationPagePresenter")
    }

    @VisibleForTesting
    fun showActivationTypeFragment(activationType: String, activationPageIndex: Int) {
        // The index is stored before the fragment is chosen so that getActivationType later reads
        // this page; an unknown type still updates the index but shows nothing.
        selectedActivationPageIndex = activationPageIndex
        when {
            activationType == ActivationInfo.Type.AccountLogin.id -> baseView.showActivationAccountLoginLandingFragment()
            activationType == ActivationInfo.Type.PublicLogin.id -> baseView.showActivationPublicLoginFragment()
            activationType == ActivationInfo.Type.Standard.id -> baseView.showActivationEmailLoginFragment()
            activationType == ActivationInfo.Type.ThirdPartyLogin.id -> baseView.showActivationThirdPartyLoginFragment()
            activationType == ActivationInfo.Type.Sso.id -> baseView.showActivationSsoFragment()
            activationType == ActivationInfo.Type.StandardPlus.id -> baseView.showActivationEventLoginFragment()
        }
    }

    @VisibleForTesting
    fun activateByCodeOrShowEventPolicies(activationCode: String) {
        // Policies are looked up per event by the code's short prefix: found policies go to a
        // dialog, none go straight to activation, and an error shows a generic failure dialog.
        LegalRequirementsManagerImpl.getLegalRequirementsForBrandAndShortCode(
                getCurrentBrand(),
                getShortCode(activationCode),
                object : LegalRequirementsManager.LoadLegalRequirementsCallback {
                    override fun onDownloadSuccess(legalRequirements: ArrayList<LegalRequirement>) {
                        baseView.showEventPolicyDialog(activationCode, legalRequirements)
                    }

                    override fun onDownloadFailed(error: Throwable) {
                        Timber.e(error.toString())
                        ErrorUiNotifier.showDialogBundled(1721, "general.operation_failed")
                    }

                    override fun onDownloadMissing() {
                        activateByCode(activationCode)
                    }
                },
                "ActivationPagePresenter")
    }

    private fun getShortCode(activationCode: String): String {
        // Takes the first three characters, e.g. "ABC12345" gives "ABC"; a code shorter than three
        // characters throws here.
        return activationCode.substring(0, 3)
    }

    @SuppressLint("CheckResult")
    fun activateByCode(activationCode: String) {
        // The uppercased code is used only for the comparison with stored events; sync still
        // starts with the code as typed, and English rules keep the case mapping the same on every
        // device locale.
        hasEvent(activationCode.uppercase(Locale.ENGLISH))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<Boolean> { hasEvent ->
                    val sync = SyncParams.openedFromEventList(false).isAnInvitation(false)
                    // A new code starts sync at once; a known one asks first, and only Yes starts
                    // the sync again.
                    if (!hasEvent) {
                        SyncFragment.startSyncFragmentWithActCode(activationCode, sync)
                    } else {
                        val title = trHelper.findBundled("instantiation.already_activated")
                        val msg = trHelper.findBundled("instantiation.reopen_activated_event")
                        val onYesListener = DialogInterface.OnClickListener { _, _ ->
                            SyncFragment.startSyncFragmentWithActCode(activationCode, sync)
                        }
                        YesNoDialog().showSelf(title, msg, onYesListener)
                    }
                })
    }

    /**
     * Emits true as soon as any stored event has the same activation code, and false when there
     * are no events or no match.
     */
    private fun hasEvent(activationCode: String): Single<Boolean> {
        return MeDoc.get()
                .flatMapObservable { Observable.fromIterable(it.events.values) }
                .map { it.actcode }
                .any { activationCode == it }
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    fun getActivationType(activationTypeString: String): ActivationInfo.ActivationType {
        // Returns the selected page only when the index is in range and its type matches, e.g.
        // with two pages and index 2 an empty default ActivationType is returned.
        return if (activationInfo.pages.size > getSelectedActivationPageIndex() && activationInfo.pages.get(getSelectedActivationPageIndex()).type == activationTypeString)
            activationInfo.pages.get(getSelectedActivationPageIndex())
        else ActivationInfo.ActivationType()
    }

    @VisibleForTesting
    fun showFossLibrary(): Boolean = activationInfo.showFoss

    @VisibleForTesting
    fun areAllPrireRoPolicesAccepted(): Boolean {
        var result = true
        for (requirement in legalRequirements) {
            result = result && requirement.isAccepted
        }
        return result
    }

    fun storePrireRoPoliciesIdsAccepted(): Set<String> {
        // Only accepted items are stored; duplicate ids collapse in the set, and the same set is
        // returned to the caller.
        val acceptedIds = legalRequirements.filter { it.isAccepted }.map { it.id }.toSet()
        storeLegalRequirementsIdsAccepted(PrireRoApplication.getInstance(), acceptedIds)
        return acceptedIds
    }

    fun isDeviceOnline(): Boolean {
        return NetworkHelper.isOnline()
    }

    @VisibleForTesting
    fun storeLegalRequirementsIdsAccepted(applicationContext: PrireRoApplication, acceptedIds: Set<String>) {
        LegalRequirementsManagerImpl.storeAppLegalRequirementsAcceptedIds(applicationContext, acceptedIds)
    }

    @VisibleForTesting
    fun requestResetPasswordEmail(email: String, appSchemeId: String) {
        // Any exception, including network errors or a failed parse, is logged and the failure
        // callback is posted to the main thread.
        doAsync(exceptionHandler = { e ->
            Timber.w(e)
            AndroidSchedulers.mainThread().scheduleDirect { onRequestResetPasswordEmailFailed() }
        }) {
            val directoryServiceEndpoint = DirectoryService.getDirectoryServiceUrl() + "/account/password/reset"

            val remoteUrlLoader = RemoteUrlLoader(directoryServiceEndpoint)

            // The request sends the email, the current branding and the app scheme id as its
            // parameters.
            val params = hashMapOf(
                    "email" to email,
                    "branding" to getCurrentBrand(),
                    "scheme" to appSchemeId
            )

            val response = remoteUrlLoader.post(params)

            // A null body throws here, before the UI block. In that case the failure callback runs
            // from the exception handler.
            val activationResponse = ObjectMapperFactory.getObjectMapper().readValue(response.body()!!.bytes(), DsAccountLoginPasswordRecoveryResponse::class.java)

            uiThread {
                // The service's ok flag, not the HTTP exchange itself, decides which callback
                // runs.
                if (activationResponse.ok) {
                    onRequestResetPasswordEmailSuccess()
                } else {
                    onRequestResetPasswordEmailFailed()
                }
            }
        }
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    fun translateBranding(key: String?, defaultKey: String): String {
        return ActivationHelper.translateBranding(key, defaultKey)
    }

    // Looks up the key in the activation info translations
    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    fun findTranslation(key: String?): String {
        // A null key skips the activation info translations and goes to the plain lookup, so it
        // does not read activationInfo.
        return if (key != null) trHelper.findWithDefaultLanguageOrUseTheEnglishFallback(key, activationInfo.i18n) else trHelper.find(key)
    }

    // Looks up the key in the bundled translations
    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    fun findBundledTranslation(key: String?): String {
        return if (key != null) trHelper.findWithDefaultLanguageOrUseTheEnglishFallback(key) else trHelper.findBundled(key)
    }

    /**
     * Shared by every presenter instance, so a value set by one screen is seen by all others;
     * reading activationInfo before it is assigned throws.
     */
    companion object {
        lateinit var activationInfo: ActivationInfo
        var selectedActivationPageIndex: Int = 0
        var legalRequirements = ArrayList<LegalRequirement>()
        var isUniversalMode: Boolean = false
    }
}
