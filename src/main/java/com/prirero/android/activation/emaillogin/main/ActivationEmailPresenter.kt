/*
 * Runs the email activation screen: it chooses between a standard email login and an account login
 * from the bundle, validates what the user typed and starts an ActivateByEmailTask. Input without
 * an "@" goes to the inherited code flow instead. init must run first because it sets
 * activationType, which the click and success paths read. Task callbacks either build a success
 * bundle and ask the view to navigate, or record a failure; both paths track an analytics login
 * event and put the continue button back in place of the progress bar.
 */
package com.prirero.android.activation.emaillogin.main

import android.os.Bundle
import android.util.Patterns

import androidx.annotation.VisibleForTesting

import com.prirero.android.activation.activationpage.ActivationPagePresenter
import com.prirero.android.models.ActivationInfo
import com.prirero.android.tasks.ActivateByEmailTask
import com.prirero.android.tasks.BackEndTask
import com.prirero.android.utils.analytics.properties.LoginProperty

class ActivationEmailPresenter(
    val bundle: Bundle?,
    val view: ActivationEmailContract.View
) : ActivationPagePresenter(view), ActivationEmailContract.Presenter {

    /**
     * Set by init or by setActivationType; reading it before then throws, so buttonClicked and the
     * success bundles depend on init having run.
     */
    private lateinit var activationType: ActivationInfo.ActivationType
    /**
     * Read from the bundle in init, and from then on it chooses the text keys, the analytics type
     * and the success bundle for the whole flow.
     */
    private var isAccountActivation = false

    companion object {
        const val EMAIL_HINT_ARG = "email_hint"
        const val EMAIL_DESCRIPTION_ARG = "email_description"
        const val AT_SYMBOL = "@"
    }

    /*
    Initialise email activation fragment or account login activation fragment based on the activation type extracted from bundle.
     */
    override fun init() {
        clearAllPrireRoPolicies()
        addPrireRoPolicies()

        // A missing bundle or a missing key leaves the presenter in the standard email flow.
        isAccountActivation = bundle?.getBoolean("is_account_activation") ?: false

        // In account login mode the hint and description are used as given in the bundle and may
        // be null; otherwise translation keys come from the activation type, with fixed keys used
        // when the type has none.
        if (isAccountActivation) {
            activationType = getActivationType(ActivationInfo.Type.AccountLogin.id)
            view.displayEmailInputHint(bundle?.getString(EMAIL_HINT_ARG))
            view.displayEmailInputDescription(bundle?.getString(EMAIL_DESCRIPTION_ARG))
        } else {
            activationType = getActivationType(ActivationInfo.Type.Standard.id)
            view.displayEmailInputHint(
                findTranslation(activationType.placeholder ?: "activation.email_login_screen.placeholder")
            )
            view.displayEmailInputDescription(
                findTranslation(activationType.hint ?: "activation.email_login_screen.hint")
            )
        }

        view.displayButtonText(findTranslation(activationType.continueLabel ?: "instantiation.continue_button_title"))
        view.hideProgressBar()
        view.showButton()
        // The button starts disabled and stays that way until enableOrDisableButton sees non-blank
        // input with all policies accepted.
        view.disableButton()
    }

    /*
    Ask view to add PrireRo policies to screen if we have policies to show.
     */
    @VisibleForTesting
    fun addPrireRoPolicies() {
        // With no legal requirements the view is not asked to add anything.
        if (legalRequirements.isNotEmpty()) {
            view.addPrireRoPolicies(legalRequirements)
        }
    }

    override fun policyCheckBoxClicked() {
        enableOrDisableButton()
    }

    override fun buttonClicked() {
        val emailInputValue = view.getEmailInputValue()

        // Accepted policy ids are stored before the input is inspected, for both the email path
        // and the code path.
        storePrireRoPoliciesIdsAccepted()

        if (
            emailInputValue.contains(AT_SYMBOL)
        ) {
            if (validateEmailField()) {
                // The button is swapped for the progress bar only when a request is actually sent;
                // the task callbacks swap them back.
                view.hideButton()
                view.showProgressBar()
                activateByEmail(emailInputValue, activationType.legacyMode)
            }
        } else {
            activateByCodeOrShowEventPolicies(emailInputValue)
        }
    }

    @VisibleForTesting
    fun validateEmailField(): Boolean {
        val emailInputValue = view.getEmailInputValue()
        // The blank check runs before the pattern check so that an empty field gets its own
        // message.
        if (emailInputValue.isBlank()) {
            view.showErrorOnTextInputField("This field cannot be empty")
            return false
        }
        if (!isEmailValid(emailInputValue)) {
            view.showErrorOnTextInputField(findBundledTranslation("account.email.invalid"))
            return false
        }
        return true
    }

    @VisibleForTesting
    fun isEmailValid(email: CharSequence): Boolean {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }

    @VisibleForTesting
    fun activateByEmail(
        emailInputValue: String,
        isLegacyMode: Boolean
    ) {
        // Both failure callbacks run the task's own handling first. Only onServiceError passes its
        // exception on, so generic errors are tracked without a UI error code.
        object : ActivateByEmailTask() {
            override fun onSuccess(temporaryToken: String) {
                onActivationSuccess(temporaryToken)
            }
            override fun onError(throwable: Throwable) {
                super.onError(throwable)
                onActivationError()
            }
            override fun onServiceError(exception: BackEndTask.BackEndException?) {
                super.onServiceError(exception)
                onActivationError(exception)
            }
        }.execute(
            emailInputValue,
            isLegacyMode,
            selectedActivationPageIndex
        )
    }

    @VisibleForTesting
    fun onActivationSuccess(temporaryToken: String) {
        if (isAccountActivation) {
            accountLoginActivationSuccess(temporaryToken)
        } else {
            emailLoginActivationSuccess(temporaryToken)
        }
    }

    @VisibleForTesting
    fun emailLoginActivationSuccess(temporaryToken: String) {
        trackAnalyticLoginEvent(ActivationInfo.Type.Standard, LoginProperty.State.Ok)

        val bundle = getEmailLoginActivationSuccessBundle(temporaryToken)
        view.showButton()
        view.hideProgressBar()
        view.showActivationSuccess(bundle)
    }

    @VisibleForTesting
    fun getEmailLoginActivationSuccessBundle(temporaryToken: String): Bundle {
        // Both success bundles hold the same keys and differ only in their fallback translation
        // keys and the is_account_activation flag; user_email is read from the input again at this
        // point.
        val bundle = bundleFactory()
        bundle.putString("title", findTranslation(activationType.confirmationTitle ?: "activation.email_login_screen.confirmation_title"))
        bundle.putString("message", findTranslation(activationType.confirmationText ?: "activation.email_login_screen.confirmation_text"))
        bundle.putString("user_email", view.getEmailInputValue())
        bundle.putString("button_text", findTranslation(activationType.confirmationOpenEmailButton ?: "activation.email_login_screen.confirmation_open_email_button"))
        bundle.putString("question_text", findTranslation(activationType.confirmationSecondaryText ?: "activation.email_login_screen.confirmation_secondary_text"))
        bundle.putString("resend_text", findTranslation(activationType.confirmationSecondaryButtonTitle ?: "activation.email_login_screen.confirmation_secondary_button_title"))
        bundle.putBoolean("is_account_activation", false)
        bundle.putString("temporary_pin_token", temporaryToken)
        return bundle
    }

    @VisibleForTesting
    fun bundleFactory() = Bundle()

    @VisibleForTesting
    fun accountLoginActivationSuccess(temporaryToken: String) {
        trackAnalyticLoginEvent(ActivationInfo.Type.AccountLogin, LoginProperty.State.Ok)

        val bundle = getAccountLoginActivationSuccessBundle(temporaryToken)
        view.showButton()
        view.hideProgressBar()
        view.showActivationSuccess(bundle)
    }

    @VisibleForTesting
    fun getAccountLoginActivationSuccessBundle(temporaryToken: String): Bundle {
        val bundle = bundleFactory()
        bundle.putString("title", findTranslation(activationType.confirmationTitle ?: "activation.account_login_screen.confirmation_title"))
        bundle.putString("message", findTranslation(activationType.confirmationText ?: "activation.account_login_screen.confirmation_text"))
        bundle.putString("user_email", view.getEmailInputValue())
        bundle.putString("button_text", findTranslation(activationType.confirmationOpenEmailButton ?: "activation.account_login_screen.confirmation_open_email_button"))
        bundle.putString("question_text", findTranslation(activationType.confirmationSecondaryText ?: "activation.account_login_screen.confirmation_secondary_text"))
        bundle.putString("resend_text", findTranslation(activationType.confirmationSecondaryButtonTitle ?: "activation.account_login_screen.confirmation_secondary_button_title"))
        bundle.putBoolean("is_account_activation", true)
        bundle.putString("temporary_pin_token", temporaryToken)
        return bundle
    }

    @VisibleForTesting
    fun onActivationError(backEndException: BackEndTask.BackEndException? = null) {
        if (isAccountActivation) {
            trackAnalyticLoginEvent(ActivationInfo.Type.AccountLogin, LoginProperty.State.Ko, backEndException?.uiErrorCode)
        } else {
            trackAnalyticLoginEvent(ActivationInfo.Type.Standard, LoginProperty.State.Ko, backEndException?.uiErrorCode)
        }

        // Restoring the button lets the user try again after a failure.
        view.showButton()
        view.hideProgressBar()
    }

    override fun emailInputValueChanged(emailInputValue: String) {
        // The value passed in is ignored, because enableOrDisableButton reads the input from the
        // view again.
        enableOrDisableButton()
    }

    @VisibleForTesting
    fun enableOrDisableButton() {
        // Any non-blank text counts here, so "a" with all policies accepted enables the button;
        // the email format is checked only on click.
        if (view.getEmailInputValue().isNotBlank() && areAllPrireRoPolicesAccepted()) {
            view.enableButton()
        } else {
            view.disableButton()
        }
    }

    /**
     * Test hooks that set the state init would otherwise take from the bundle.
     */
    @VisibleForTesting
    fun setActivationType(activationType: ActivationInfo.ActivationType) {
        this.activationType = activationType
    }

    @VisibleForTesting
    fun setIsAccountActivation(isAccountActivation: Boolean) {
        this.isAccountActivation = isAccountActivation
    }
}
