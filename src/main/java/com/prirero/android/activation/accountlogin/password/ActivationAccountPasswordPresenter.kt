/*
 * Drives the account-login password page for a known email. On init it disables the button, hides
 * the progress bar and fills the hint, button and forgot-password texts. Each text comes from the
 * activation type's label or a fallback translation key. Typing only re-enables the button. A
 * click, when online, swaps the button for the progress bar and starts signIn. signIn posts the
 * credentials in the background and returns the outcome on the UI thread. A rejected or failed
 * request goes to signInFailed, which restores the form. A token goes to signInSuccess, which
 * loads invitations, stores the account and opens the event list. Both outcomes record an
 * analytics login event first.
 */
package com.prirero.android.activation.accountlogin.password

import androidx.annotation.VisibleForTesting

import com.prirero.android.activation.accountlogin.task.LoadAccountInvitationsTask
import com.prirero.android.activation.activationpage.ActivationPagePresenter
import com.prirero.android.activation.data.DsInvitationTokenResponse
import com.prirero.android.api.DirectoryService
import com.prirero.android.api.RemoteUrlLoader
import com.prirero.android.models.ActivationInfo
import com.prirero.android.models.InvitationResponse
import com.prirero.android.models.MeDoc
import com.prirero.android.utils.ObjectMapperFactory
import com.prirero.android.utils.analytics.properties.LoginProperty

import io.reactivex.android.schedulers.AndroidSchedulers
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class ActivationAccountPasswordPresenter(private val appSchemeId: String,
                                         private val email: String,
                                         val view: ActivationAccountPasswordContract.View)
    : ActivationPagePresenter(view), ActivationAccountPasswordContract.Presenter {

    /**
     * Resolved once at construction from the account-login type id. Its optional labels replace
     * the default translation keys used below.
     */
    private val activationType: ActivationInfo.ActivationType = getActivationType(ActivationInfo.Type.AccountLogin.id)

    override fun init() {
        // Starts disabled because the password field starts empty; passwordInputValueChanged is
        // what enables it later.
        view.disableButton()
        view.hideProgressBar()

        view.displayPasswordInputHint(findTranslation(activationType.passwordPlaceholder
                ?: "activation.account_login_screen.password_placeholder"))

        view.displayButtonText(findTranslation(activationType.loginButtonTitle
                ?: "activation.account_login_screen.login_button_title"))

        view.displayForgotPasswordText(findTranslation(activationType.forgottenPasswordLabel
                ?: "activation.account_login_screen.forgotten_password_label"))
    }

    @VisibleForTesting
    fun enableOrDisableButton() {
        // Whitespace-only input counts as empty, so "   " keeps the button disabled.
        if (view.passwordInputValue.isNotBlank()) {
            view.enableButton()
        } else {
            view.disableButton()
        }
    }

    override fun forgotPasswordClicked() {
        view.showRecoverPasswordFragment(email)
    }

    override fun passwordInputValueChanged() {
        enableOrDisableButton()
    }

    override fun buttonClicked() {
        // Offline clicks never reach signIn; the form stays as it is and only a dialog appears.
        if (isDeviceOnline()) {
            // The button and forgot-password link stay hidden for the whole request; only
            // signInFailed shows them again.
            view.hideButton()
            view.hideForgotPasswordText()
            view.showProgressBar()
            signIn()
        } else {
            view.showNoInternetDialog()
        }
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    fun signIn() {
        // doAsync keeps the network call off the main thread, and every view update goes back
        // through uiThread.
        doAsync {
            try {

            val response = RemoteUrlLoader(DirectoryService.getDirectoryServiceUrl() + "/account/signin").post(getQueryParams())

            val dsInvitationTokenResponse = ObjectMapperFactory.getObjectMapper().readValue(response.body()?.bytes(), DsInvitationTokenResponse::class.java)

            // Any non-null error field counts as a failed login, whatever the token holds.
            val isLoginResponseError = dsInvitationTokenResponse.error != null

            uiThread {
                if (isLoginResponseError) {
                    signInFailed()
                } else {
                    signInSuccess(dsInvitationTokenResponse.token)
                }
            }
            } catch (e: Exception) {
                // Any exception, whether from the network call or from parsing, gives the same
                // wrong-password feedback as a rejected login.
                uiThread { signInFailed() }
            }
        }
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    fun getQueryParams(): HashMap<String, String> {
        val postBody = HashMap<String, String>()
        postBody["email"] = email
        postBody["password"] = view.passwordInputValue
        postBody["branding"] = getCurrentBrand()
        postBody["scheme"] = appSchemeId

        return postBody
    }


    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    fun signInFailed() {
        // The Ko event is tracked before the UI is restored.
        trackAnalyticLoginEvent(ActivationInfo.Type.AccountLogin, LoginProperty.State.Ko)

        view.hideProgressBar()
        view.showButton()
        view.showForgotPasswordText()

        view.showErrorOnPasswordInputField(findTranslation(activationType.accountLoginWrongPassword
                ?: "activation.account_login_screen.wrong_password"))
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    fun signInSuccess(successToken: String) {
        trackAnalyticLoginEvent(ActivationInfo.Type.AccountLogin, LoginProperty.State.Ok)

        // The Ok event is recorded before invitations load, so what happens in the task does not
        // change it.
        storeAccountAndShowInvitations(successToken)
    }

    @VisibleForTesting
    fun storeAccountAndShowInvitations(invitationToken: String) {
        // Only onSuccess is overridden here. A null response is skipped, so nothing is stored and
        // no navigation happens.
        object : LoadAccountInvitationsTask(invitationToken) {
            override fun onSuccess(invitationResponse: InvitationResponse?) {
                invitationResponse?.let {
                    val account: String = it.account
                    storeAccountLogin(account, invitationToken)
                }
            }
        }.execute()
    }

    @VisibleForTesting
    fun storeAccountLogin(account: String, invitationToken: String) {
        // The callback is moved to the main thread because it calls into the view.
        MeDoc.get().observeOn(AndroidSchedulers.mainThread()).subscribe { meDoc ->
            meDoc.storeAccountLogin(account, invitationToken).subscribe()
            // The event list lists the stored accounts' invitations, so it opens once the account is in.
            view.showEventListFragment(account)
        }
    }
}
