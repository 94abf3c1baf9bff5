/*
 * Supplies the text and navigation for the account-login landing page. The AccountLogin activation
 * type is read once when the presenter is built. Each configured text key on it is used if set,
 * otherwise a fixed fallback key, and the chosen key goes through findTranslation before reaching
 * the view. The main button sends a bundle to the email page, while the manual-login link simply
 * asks the view to open the manual page.
 */
package com.prirero.android.activation.accountlogin.landing

import android.os.Bundle
import androidx.annotation.VisibleForTesting
import com.prirero.android.activation.activationpage.ActivationPagePresenter
import com.prirero.android.models.ActivationInfo

class ActivationAccountLoginLandingPresenter(
		val view: ActivationAccountLoginLandingContract.View):
		ActivationPagePresenter(view), ActivationAccountLoginLandingContract.Presenter {

	/**
	 * Resolved at construction, which happens in the fragment's onCreate, so init and every click
	 * read this same instance.
	 */
	private val activationType = getActivationType(ActivationInfo.Type.AccountLogin.id)

	override fun init() {
		// Example: if title is null, the key "activation.account_login_screen.title" is translated
		// and shown instead.
		val title = activationType.title ?: "activation.account_login_screen.title"
		view.displayTitleText(findTranslation(title))
		val description = activationType.emailDescription ?: "activation.account_login_screen.email_description"
		view.displayDescriptionText(findTranslation(description))
		val buttonText = activationType.magicLinkTitle ?: "activation.account_login_screen.magic_link_title"
		view.displayButtonText(findTranslation(buttonText))
		val loginManuallyText = activationType.manualLogin ?: "activation.account_login_screen.manual_login"
		view.displayLoginManuallyText(findTranslation(loginManuallyText))
		view.enableButton()
	}

	override fun buttonClicked() {
		val activationEmailFragmentBundle = getActivationEmailBundle()

		view.showActivationEmailFragment(activationEmailFragmentBundle)
	}

	@VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
	fun getActivationEmailBundle(): Bundle {
		val bundle = bundleFactory()

		// Tells the email page it was opened from account activation rather than another route.
		bundle.putBoolean("is_account_activation", true)

		val emailInputHint = activationType.emailPlaceholder ?: "activation.account_login_screen.email_placeholder"
		bundle.putString("email_hint", findTranslation(emailInputHint))

		// This reads the same emailDescription as init but has a different fallback, so when it is
		// null the landing page shows the email_description text while the email page gets the
		// magic_link_hint text.
		val description = activationType.emailDescription ?: "activation.account_login_screen.magic_link_hint"
		bundle.putString("email_description", findTranslation(description))
		return bundle
	}

	override fun loginManuallyClicked() {
		view.showActivationAccountLoginFragment()
	}

	/**
	 * getActivationEmailBundle calls this on every click, so each navigation gets a fresh Bundle.
	 */
	@VisibleForTesting
	fun bundleFactory() = Bundle()

}
