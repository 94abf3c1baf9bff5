/*
 * Drives the single sign-on page. init resets the policy list and rebuilds it from the requirement
 * list shared on ActivationPagePresenter, which also decides whether the button starts enabled,
 * and then sets the translated texts. Each checkbox tap re-checks the policies and enables or
 * disables the button. A button tap records the login, stores the accepted policy ids and asks the
 * view to open the endpoint.
 */
package com.prirero.android.activation.singlesignon

import androidx.annotation.VisibleForTesting

import com.prirero.android.activation.activationpage.ActivationPagePresenter
import com.prirero.android.helpers.ActivationHelper
import com.prirero.android.models.ActivationInfo
import com.prirero.android.utils.analytics.properties.LoginProperty

class ActivationSsoPresenter(
        override val view: ActivationSsoContract.View
) : ActivationPagePresenter(view), ActivationSsoContract.Presenter {

    /**
     * This is resolved once, when the presenter is built, from the SSO type id, and init and
     * buttonClicked both read it.
     */
    private val activationType = getActivationType(ActivationInfo.Type.Sso.id)

    override fun init() {
        // clears all previous used Prirero Policies
        clearAllPrireRoPolicies()

        addPrireRoPolicies()

        // Each text goes through translateBranding with the value configured on the activation
        // type and a translation key, and the result goes straight to the view.
        ActivationHelper.translateBranding(activationType.title, "activation.sso_login_screen.title").let { view.displayTitleText(it) }
        ActivationHelper.translateBranding(activationType.text, "activation.sso_login_screen.text").let { view.displayDescriptionText(it) }
        ActivationHelper.translateBranding(activationType.activationButtonTitle, "activation.sso_login_screen.activation_button_title").let { view.displayButtonText(it) }
    }

    @VisibleForTesting
    fun addPrireRoPolicies() {
        // legalRequirements lives on the ActivationPagePresenter companion, so it is shared and
        // not owned by this instance. With no requirements the button is enabled at once, and with
        // some it stays disabled until they are accepted.
        if (ActivationPagePresenter.legalRequirements.isNotEmpty()) {
            view.addPrireRoPolicies(ActivationPagePresenter.legalRequirements)
            view.disableButton()
        } else {
            view.enableButton()
        }
    }

    override fun policyCheckBoxClicked() {
        // Any result other than true disables the button.
        when (areAllPrireRoPolicesAccepted()) {
            true -> view.enableButton()
            else -> view.disableButton()
        }
    }

    override fun buttonClicked() {
        // The steps run in order: record the login, store the accepted policies, then open the
        // browser.
        trackAnalyticLoginEvent(ActivationInfo.Type.Sso, LoginProperty.State.Ok)

        storePrireRoPoliciesIdsAccepted()

        view.openActivationUrl(activationType.endpoint)
    }
}
