/*
 * Drives the screen shown after an activation email is sent: it reads texts and flags from a
 * Bundle, picks an activation type, and lets the user either resend the email or type a PIN. init
 * has to run before viewReady and the resend and PIN paths, because it fills the lateinit
 * activationType and userEmail from the Bundle. A resend branches on the flags to a reset-password
 * request, a public-login form task or ActivateByEmailTask, and every outcome hides the progress
 * bar and shows the resend text again. A typed PIN is posted with temporaryPinToken on a
 * background thread. A failed response is mapped on the UI thread to a server error code or an
 * HTTP status, while a successful one yields a token that is stored in MeDoc before the event list
 * opens.
 */
package com.prirero.android.activation.emaillogin.success

import android.os.Bundle

import androidx.annotation.UiThread
import androidx.annotation.VisibleForTesting
import androidx.annotation.WorkerThread

import com.prirero.android.activation.activationpage.ActivationPagePresenter
import com.prirero.android.activation.data.DsInvitationTokenResponse
import com.prirero.android.api.DirectoryService
import com.prirero.android.api.RemoteUrlLoader
import com.prirero.android.dto.ServiceErrorInfo
import com.prirero.android.helpers.AppHelper
import com.prirero.android.models.ActivationInfo
import com.prirero.android.models.MeDoc
import com.prirero.android.tasks.ActivateByEmailTask
import com.prirero.android.tasks.ActivationFormTask
import com.prirero.android.utils.ObjectMapperFactory
import com.prirero.android.utils.analytics.properties.LoginProperty

import io.reactivex.android.schedulers.AndroidSchedulers

import java.io.IOException

import okhttp3.Response

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import timber.log.Timber

/**
 * bundle carries every screen text and flag; init and several helpers dereference it with !!, so a
 * null bundle is tolerated only by viewReady and the two null-safe resend-text reads.
 */
class ActivationEmailSuccessPresenter(val appSchemeId: String,
                                      val bundle: Bundle?,
                                      val view: ActivationEmailSuccessContract.View) :
        ActivationPagePresenter(view),
        ActivationEmailSuccessContract.Presenter {

    /**
     * Set once in init; its legacyMode, endpoint and dialog keys steer the resend paths and the
     * success dialog.
     */
    private lateinit var activationType: ActivationInfo.ActivationType
    private lateinit var userEmail: String
    private var isRecoverPassword = false
    /**
     * Empty means no PIN flow yet; a non-empty value is sent as "token" alongside the typed digits
     * and is replaced after each email resend.
     */
    private var temporaryPinToken: String = ""
    private var isAccountActivation = false
    private var isPublicActivation = false

    override fun init() {
        // Throws NullPointerException when there is no Bundle, and smart-casts the val bundle to
        // non-null for the rest of init.
        bundle!!

        isRecoverPassword = bundle.getBoolean(IS_RECOVER_PASSWORD, false)
        isAccountActivation = bundle.getBoolean(IS_ACCOUNT_ACTIVATION_ARG)
        isPublicActivation = bundle.getBoolean(IS_PUBLIC_LOGIN_ACTIVATION_ARG)
        // Branch order matters: a Bundle flagging both account and public activation resolves to
        // AccountLogin, and recover-password also maps to AccountLogin.
        activationType = when {
            isAccountActivation or isRecoverPassword -> getActivationType(ActivationInfo.Type.AccountLogin.id)
            isPublicActivation -> getActivationType(ActivationInfo.Type.PublicLogin.id)
            else -> getActivationType(ActivationInfo.Type.Standard.id)
        }
        // Missing keys fall back to empty strings, so neither userEmail nor the token is null
        // after init.
        userEmail = bundle.getString(USER_EMAIL_ARG, "")
        temporaryPinToken = bundle.getString(TEMPORARY_PIN_TOKEN_ARG, "")
        if (temporaryPinToken.isNotEmpty()) {
            view.showPinLayout()
        }
    }

    override fun viewReady() {
        // Without a Bundle the view keeps whatever state it had and the button is never enabled.
        if (bundle == null) return
        with(view) {
            displayTitleText(bundle.getString(TITLE_ARG, ""))
            displayDescriptionText(placeUserEmailInDescription())
            showQuestionTextEventually(bundle)
            hideProgressBar()
            displayButtonText(bundle.getString(BUTTON_TEXT_ARG, ""))
            displayResendText(bundle.getString(RESEND_TEXT_ARG, ""))
            enableButton()
        }
    }

    @VisibleForTesting
    fun showQuestionTextEventually(bundle: Bundle) {
        // The question text appears only while no PIN token is held, so it is hidden whenever the
        // PIN layout is in use.
        if (temporaryPinToken.isBlank()) {
            view.displayQuestionText(bundle.getString(QUESTION_TEXT_ARG, ""))
        }
    }

    @VisibleForTesting
    fun placeUserEmailInDescription(): String {
        return bundle!!.getString(DESCRIPTION_ARG)!!
                .replace(EMAIL_PLACEHOLDER, "\n\n$userEmail")
    }

    override fun resendClicked() {
        // When offline, only the dialog is shown; no request starts and the resend text stays
        // visible.
        if (isDeviceOnline()) {
            view.hideResendText()
            view.showProgressBar()
            resendActionDependingFromActivationType()
        } else {
            view.showNoInternetDialog()
        }
    }

    @VisibleForTesting
    fun resendActionDependingFromActivationType() = when {
        isRecoverPassword -> requestResetPasswordEmail(userEmail, appSchemeId)
        isPublicActivation -> resendPublicActivationForm()
        else -> activateByEmail(activationType.legacyMode)
    }

    override fun buttonClicked() {
        view.openEmailApp()
    }

    @VisibleForTesting
    fun activateByEmail(isLegacyMode: Boolean) {
        // selectedActivationPageIndex comes from ActivationPagePresenter and is passed to the task
        // with the email and mode.
        object : ActivateByEmailTask() {
            override fun onSuccess(temporaryToken: String) {
                onActivationEmailSuccess(temporaryToken)
            }

            override fun onError(t: Throwable) {
                onActivationEmailError(t.message)
            }
        }.execute(userEmail, isLegacyMode, selectedActivationPageIndex)
    }

    @VisibleForTesting
    fun onActivationEmailSuccess(temporaryToken: String) {
        updateTemporaryToken(temporaryToken)
        view.hideProgressBar()
        view.showResendText()
        showResendSuccessDialog()
        if (temporaryToken.isNotEmpty()) view.startResendCountDown(bundle?.getString(RESEND_TEXT_ARG, ""), RESEND_COUNTDOWN_SECONDS)
    }

    @VisibleForTesting
    fun updateTemporaryToken(temporaryToken: String) {
        temporaryPinToken = temporaryToken
    }

    @VisibleForTesting
    fun onActivationEmailError(error: String?) {
        view.hideProgressBar()
        view.showResendText()
        logWarning(error)
    }

    @VisibleForTesting
    fun logWarning(error: String?) = Timber.w(error)

    override fun onRequestResetPasswordEmailSuccess() {
        view.hideProgressBar()
        view.showResendText()
        showResendSuccessDialog()
    }

    override fun onRequestResetPasswordEmailFailed() {
        view.hideProgressBar()
        view.showResendText()
        // Unlike the other failure paths, this message is a fixed string rather than a
        // translation.
        view.showToastMessage("Error, check your email and try again :(")
    }

    @VisibleForTesting
    fun resendPublicActivationForm() {
        // Public resend needs the type's endpoint plus the form parameters stored in the Bundle as
        // a serializable map.
        val endPoint = activationType.endpoint
        if (endPoint != null) {
            val publicLoginParams = bundle!!.getSerializable(PUBLIC_LOGIN_PARAMS_ARG) as HashMap<String, String>
            activationPublicLoginTask(endPoint, publicLoginParams).execute()
        }
    }

    @VisibleForTesting
    fun activationPublicLoginTask(endpoint: String, params: Map<String, String>): ActivationFormTask {
        return object : ActivationFormTask(endpoint, params) {
            override fun onError(t: Throwable) {
                // Both callbacks are deferred through AppHelper.onActivityVisible before touching
                // the view.
                AppHelper.onActivityVisible { onActivationPublicLoginError(t) }
            }

            override fun onSuccess(response: Response) {
                AppHelper.onActivityVisible { onActivationPublicLoginSuccess() }
            }
        }
    }

    @VisibleForTesting
    fun onActivationPublicLoginSuccess() {
        view.hideProgressBar()
        view.showResendText()
        showResendSuccessDialog()
    }

    @VisibleForTesting
    fun onActivationPublicLoginError(t: Throwable) {
        view.hideProgressBar()
        view.showResendText()
        view.showToastMessage(t.message)
    }

    override fun validateDigits(digits: CharSequence) {
        requestInvitationToken(digits.toString(), temporaryPinToken)
    }

    @VisibleForTesting
    fun requestInvitationToken(digits: String, temporaryPinToken: String) {
        // doAsync's first lambda handles any exception thrown by the block on the background
        // thread, so the toast is posted to the main thread with scheduleDirect.
        doAsync({ t ->
            logWarning(t.message)
            AndroidSchedulers.mainThread().scheduleDirect { view.showToastMessage(t.message) }
        }) {
            with(RemoteUrlLoader("${DirectoryService.getDirectoryServiceUrl()}/tokens/invitations/validate")) {
                val response = post(getQueryParams(digits, temporaryPinToken))

                // A false result means the error was already handed to the UI thread; only a
                // successful response is parsed and signed in.
                if (manageErrorIfResponseIsNotValid(this@with, response, this@doAsync)) {
                    val invitationTokenResponse = parseInvitationTokenResponse(response)
                    uiThread {
                        signInSuccess(invitationTokenResponse.token)
                    }
                }
            }
        }
    }

    @WorkerThread
    @VisibleForTesting
    @Throws(IOException::class)
    fun parseInvitationTokenResponse(response: Response): DsInvitationTokenResponse {
        // Reads the whole body as bytes and maps it to DsInvitationTokenResponse; a malformed body
        // throws and reaches the doAsync error handler.
        return ObjectMapperFactory.getObjectMapper().readValue(response.body()?.bytes(), DsInvitationTokenResponse::class.java)
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun getQueryParams(digits: String, temporaryPinToken: String): HashMap<String, String> {
        val queryParams = HashMap<String, String>()
        queryParams["code"] = digits
        queryParams["token"] = temporaryPinToken
        return queryParams
    }

    @VisibleForTesting
    fun signInSuccess(successToken: String) {
        // The success event is tracked before the account is stored, so it is recorded even if
        // storing fails.
        trackAnalyticPinActivationEvent(activationType.getType(), LoginProperty.State.Ok)
        storeEmailAccountAndShowInvitations(
                email = userEmail,
                token = successToken
        )
    }

    @VisibleForTesting
    fun storeEmailAccountAndShowInvitations(email: String, token: String) {
        // Fetches MeDoc, stores the email account with the new token, and observes the result on
        // the main thread, so both callbacks may touch the view.
        MeDoc.get()
                .flatMapCompletable { meDoc -> meDoc.storeEmailAccount(email, token) }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    view.showEventListFragment(email)
                }, { t ->
                    logWarning(t.message)
                    view.showToastMessage(t.message)
                })
    }

    @VisibleForTesting
    fun showUserErrorMessage(error: Int) {
        // Server error codes returned when the PIN validation fails
        when (error) {
            1161 -> showInvalidPinCodeText()
            1159 -> showPinCodeExpiredText()
            1162 -> showPinRequestLimitReachedText()
            1163 -> showInvalidPinCodeLimitReachedText()
        }
    }

    @VisibleForTesting
    fun showInvalidPinCodeText() {
        view.displayInvalidCodeText(findTranslation("activation.email_login_screen.invalid_pin_code"))
    }

    @VisibleForTesting
    fun showPinCodeExpiredText() {
        view.displayInvalidCodeText(findTranslation("activation.email_login_screen.expired_pin_code"))
    }

    @VisibleForTesting
    fun showPinRequestLimitReachedText() {
        view.displayInvalidCodeText(findTranslation("activation.email_login_screen.reached_limit_pin_code"))
    }

    @VisibleForTesting
    fun showInvalidPinCodeLimitReachedText() {
        view.displayInvalidCodeText(findTranslation("activation.email_login_screen.invalid_pin_code_limit"))
    }

    @WorkerThread
    @VisibleForTesting
    @Throws(IOException::class)
    fun manageErrorIfResponseIsNotValid(remoteUrlLoader: RemoteUrlLoader,
                                        response: Response,
                                        asyncContext: AnkoAsyncContext<ActivationEmailSuccessPresenter>): Boolean {
        // OkHttp treats only 2xx status codes as successful.
        val hasErrors = !response.isSuccessful
        if (hasErrors) {
            val statusCode = response.code()
            // The body is read on the worker thread before switching threads; a body without an
            // errorCode falls back to the HTTP status path.
            val errorResponseBodyString = response.body()?.string()
            val serviceErrorInfo = ServiceErrorInfo.fromErrorResponse(errorResponseBodyString)
            val errorCode = serviceErrorInfo.errorCode
            asyncContext.uiThread {
                when (errorCode) {
                    null -> manageHttpBackEndException(remoteUrlLoader, statusCode)
                    else -> signInFailed(errorCode)
                }
            }
        }
        return !hasErrors
    }

    @UiThread
    @VisibleForTesting
    fun signInFailed(error: Int) {
        // The failure is tracked with the server code, then the layout and message are shown, and
        // the PIN fields are cleared after CLEAR_PIN_DELAY_MILLIS.
        trackAnalyticPinActivationEvent(activationType.getType(), LoginProperty.State.Ko, error)
        view.showInvalidCodeLayout()
        showUserErrorMessage(error)
        view.clearPinFields(CLEAR_PIN_DELAY_MILLIS)
    }

    @UiThread
    @VisibleForTesting
    fun manageHttpBackEndException(remoteUrlLoader: RemoteUrlLoader, errorCode: Int) {
        trackAnalyticPinActivationEvent(activationType.getType(), LoginProperty.State.Ko, errorCode)
        // The HTTP status, not a server error code, is tracked and passed to the loader's error
        // dialog.
        remoteUrlLoader.showBackEndErrorDialog(errorCode)
    }

    override fun resendCountDownComplete() {
        // Restores the original resend label once the countdown started after a resend ends.
        view.displayResendText(bundle?.getString(RESEND_TEXT_ARG, ""))
    }

    @VisibleForTesting
    fun showResendSuccessDialog() {
        // Each activation type may supply its own translation keys; when it has none, the generic
        // email-login keys are used.
        view.showDialog(
                title = findTranslation(activationType.emailResendDialogTitle ?: "activation.email_login_screen.dialog_title"),
                message = findTranslation(activationType.emailResendDialogMessage ?: "activation.email_login_screen.dialog_message"),
                positiveButtonLabel = findTranslation("general.ok")
        )
    }

    /**
     * These setters let tests fill state that init would otherwise read from the Bundle.
     */
    @VisibleForTesting
    fun setUserEmail(userEmail: String) {
        this.userEmail = userEmail
    }

    @VisibleForTesting
    fun setIsRecoverPassword(isRecoverPassword: Boolean) {
        this.isRecoverPassword = isRecoverPassword
    }

    @VisibleForTesting
    fun setIsPublicActivation(isPublicActivation: Boolean) {
        this.isPublicActivation = isPublicActivation
    }

    @VisibleForTesting
    fun setActivationType(activationType: ActivationInfo.ActivationType) {
        this.activationType = activationType
    }

    companion object {
        const val TITLE_ARG = "title"
        const val DESCRIPTION_ARG = "message"
        const val QUESTION_TEXT_ARG = "question_text"
        const val BUTTON_TEXT_ARG = "button_text"
        const val RESEND_TEXT_ARG = "resend_text"
        const val IS_PUBLIC_LOGIN_ACTIVATION_ARG = "is_public_activation"
        const val IS_ACCOUNT_ACTIVATION_ARG = "is_account_activation"
        const val PUBLIC_LOGIN_PARAMS_ARG = "public_login_params"
        const val USER_EMAIL_ARG = "user_email"
        const val TEMPORARY_PIN_TOKEN_ARG = "temporary_pin_token"
        const val IS_RECOVER_PASSWORD = "is_recover_password"

        @VisibleForTesting
        const val EMAIL_PLACEHOLDER = "{0}"

        @VisibleForTesting
        const val RESEND_COUNTDOWN_SECONDS = 120

        @VisibleForTesting
        const val CLEAR_PIN_DELAY_MILLIS = 2000L
    }
}
