/*
 * Drives the email step of account-login activation by gating a continue button, validating the
 * address and asking the directory service whether an account already exists for it. The button is
 * enabled only for a non-blank email and, when the activation type requires legal consent, only
 * once all policies are accepted. A click checks connectivity and email format, swaps the button
 * for a progress bar and sends the query on a background thread. Back on the UI thread, the JSON
 * reply picks the existing-account or new-account path, and any failure simply restores the
 * button.
 */
package com.prirero.android.activation.accountlogin.login

import android.util.Patterns
import androidx.annotation.VisibleForTesting
import com.prirero.android.activation.activationpage.ActivationPagePresenter
import com.prirero.android.activation.data.DsPrireRoAccountExistsResponse
import com.prirero.android.api.DirectoryService
import com.prirero.android.api.RemoteUrlLoader
import com.prirero.android.models.ActivationInfo
import com.prirero.android.utils.ObjectMapperFactory
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class ActivationAccountLoginPresenter(
        private val appSchemeId: String,
        val view: ActivationAccountLoginContract.View
) : ActivationPagePresenter(view), ActivationAccountLoginContract.Presenter {

    /**
     * Resolved once at construction; its emailPlaceholder and requireLegalConsent settings drive
     * init and every later button check.
     */
    private val activationType = getActivationType(ActivationInfo.Type.AccountLogin.id)

    override fun init() {
        addPrireRoPoliciesWhenRequired()
        view.hideProgressBar()
        view.showButton()
        view.disableButton()
        view.displayEmailInputHint(findTranslation(activationType.emailPlaceholder
                ?: "activation.account_login_screen.email_placeholder"))
        view.displayButtonText(findTranslation("general.continue"))
    }

    @VisibleForTesting
    fun addPrireRoPoliciesWhenRequired() {
        // requireLegalConsent is nullable, so only an explicit true adds policies; null or false
        // leaves the page without them.
        if (activationType.requireLegalConsent == true) {
            clearAllPrireRoPolicies()
            addPrireRoPolicies()
        }
    }

    @VisibleForTesting
    fun addPrireRoPolicies() {
        if (legalRequirements.isNotEmpty()) {
            view.addPrireRoPolicies(legalRequirements)
        }
    }

    override fun policyCheckBoxClicked() {
        enableOrDisableButton()
    }

    override fun buttonClicked() {
        val emailInputValue = view.emailInputValue
        // Offline clicks only open a dialog, and the button stays visible so the user can retry.
        if (isDeviceOnline()) {
            // An invalid address shows an inline error and sends nothing; the button stays in
            // place.
            if (validateEmailField(emailInputValue)) {
                view.hideButton()
                view.showProgressBar()
                checkAccountExists(emailInputValue)
            }
        } else {
            view.showNoInternetDialog()
        }
    }

    override fun noButtonDialogClicked() {
        view.hideProgressBar()
        view.showButton()
    }

    override fun emailInputValueChanged(emailInputValue: String) {
        enableOrDisableButton()
    }

    @VisibleForTesting
    fun enableOrDisableButton() {
        // Reads the current text from the view, so typing and policy clicks share one check;
        // whitespace-only input keeps the button disabled.
        if (view.emailInputValue.isNotBlank() && areOptionalPoliciesAccepted()) {
            view.enableButton()
        } else {
            view.disableButton()
        }
    }

    @VisibleForTesting
    fun areOptionalPoliciesAccepted(): Boolean {
        return if (activationType.requireLegalConsent == true) {
            areAllPrireRoPolicesAccepted()
        } else {
            true
        }
    }

    @VisibleForTesting
    fun validateEmailField(email: String): Boolean {
        if (!isEmailValid(email)) {
            view.showErrorOnEmailInputField(findBundledTranslation("account.email.invalid"))
            return false
        }
        return true
    }

    private fun checkAccountExists(email: String) {
        doAsync {
            try {
                // Runs inside doAsync, off the UI thread; the query carries the email, branding
                // and scheme values built by getQueryParams.
                val response = RemoteUrlLoader("${DirectoryService.getDirectoryServiceUrl()}/account/exists").get(getQueryParams(email))
                // A null body throws here and ends in the catch below, the same as network or
                // parsing errors.
                val dsPrireRoAccountExistsResponse = ObjectMapperFactory.getObjectMapper().readValue(response.body()!!.bytes(), DsPrireRoAccountExistsResponse::class.java)
                val accountExists = dsPrireRoAccountExistsResponse.exists
                uiThread { showNewOrExistingAccount(accountExists, email) }
            } catch (e: Exception) {
                // Failures show no message; the user only gets the button back to try again.
                uiThread {
                    view.hideProgressBar()
                    view.showButton()
                }
            }
        }
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    fun showNewOrExistingAccount(accountExists: Boolean, email: String) {
        // The button is restored before routing on either the existing-account or the new-account
        // path.
        view.hideProgressBar()
        view.showButton()
        if (accountExists) {
            view.showExistingAccount(email)
        } else {
            view.showNewAccount(email)
        }
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    fun getQueryParams(email: String): HashMap<String, String> {
        val queryParams = HashMap<String, String>()
        queryParams["email"] = email
        queryParams["branding"] = getCurrentBrand()
        queryParams["scheme"] = appSchemeId
        return queryParams
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    fun isEmailValid(email: CharSequence): Boolean {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }
}
