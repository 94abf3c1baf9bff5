/*
 * Drives the account sign-up page of the activation flow. It sets the field and button labels,
 * keeps the sign-up button enabled only when the policies are settled and both passwords match,
 * scores the password remotely and posts the sign-up request. init must run first, leaving the
 * button disabled. Input changes and policy clicks re-check the button through
 * enableOrDisableButton. buttonClicked runs signUp on a pool thread, which ends in
 * onActivationSuccess or onActivationError on the main thread.
 */
package com.prirero.android.activation.accountlogin.create

import android.os.Bundle
import androidx.annotation.VisibleForTesting
import com.prirero.android.activation.activationpage.ActivationPagePresenter
import com.prirero.android.helpers.PasswordCheckerHelper.DsAccountLoginPasswordCheckResponse
import com.prirero.android.activation.data.DsAccountLoginSignUpResponse
import com.prirero.android.api.DirectoryService
import com.prirero.android.api.RemoteUrlLoader
import com.prirero.android.helpers.ActivationHelper.translateBranding
import com.prirero.android.models.ActivationInfo.Type
import com.prirero.android.utils.ObjectMapperFactory
import com.prirero.android.utils.analytics.properties.LoginProperty
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.Collections
import java.util.concurrent.TimeUnit
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class ActivationAccountCreatePresenter(@VisibleForTesting
                                       internal val appSchemeId: String,
                                       @VisibleForTesting
                                       internal val email: String,
                                       val view: ActivationAccountCreateContract.View) :
 ActivationPagePresenter(view),
 ActivationAccountCreateContract.Presenter {

  /**
   * Settings for the AccountLogin activation type. They supply the field, button and confirmation
   * labels, and decide whether PrireRo policies are shown and checked.
   */
  private val activationType = getActivationType(Type.AccountLogin.id)
  /**
   * Keyed by the exact password text, so retyping a password that was already scored skips the
   * network call. Synchronized: each check reads and writes it on a pool thread.
   */
  internal val passwordStrengthCache: MutableMap<String, Int> = Collections.synchronizedMap(HashMap())

  override fun init() {
    addPrireRoPoliciesWhenRequired()
    view.displayPasswordInputHint(translateBranding(activationType.passwordLabel, "activation.account_login_screen.password_label"))
    view.displayPasswordConfirmationInputHint(translateBranding(activationType.confirmPasswordLabel, "activation.account_login_screen.confirm_password_label"))
    view.displayPasswordConfirmNotMatch(translateBranding(activationType.hintPasswordKey, "activation.account_login_screen.hint_password_match"))
    view.displayButtonText(translateBranding(activationType.signUpButtonTitle, "activation.account_login_screen.signup_button_title"))
    view.hideProgressBar()
    view.showButton()
    // The first re-check happens on the next input change or policy click.
    view.disableButton() // no validation errors here as default. we know that we need a password anyway
  }

  @VisibleForTesting
  fun addPrireRoPoliciesWhenRequired() {
    // PrireRo policies are shown only when the activation type does not require legal consent. They
    // are cleared first so repeated calls do not add duplicates.
    if (!activationType.requireLegalConsent) {
      clearAllPrireRoPolicies()
      addPrireRoPolicies()
    }
  }

  @VisibleForTesting
  fun addPrireRoPolicies() {
    // An empty requirement list adds nothing to the view.
    if (legalRequirements.isNotEmpty()) {
      view.addPrireRoPolicies(legalRequirements)
    }
  }

  override fun policyCheckBoxClicked() {
    enableOrDisableButton()
  }

  override fun buttonClicked() {
    // The button stays hidden while the request runs; both outcome handlers show it again and hide
    // the progress bar.
    view.hideButton()
    view.showProgressBar()

    signUp()
  }

  override fun passwordChanged(password: String) {
    // Blank text, meaning empty or whitespace only, gets the length hint at once and is never
    // scored.
    if (password.isBlank()) {
      view.displayPasswordDescription("The password must be at least 5 characters long")
      enableOrDisableButton()
    } else {
      // Each non-blank edit starts its own 500 ms timer on the main thread. Timers from earlier
      // edits still fire, and checkPasswordStrength shows a score only if the field still holds
      // the text it scored.
      Observable.timer(500L, TimeUnit.MILLISECONDS)
       .observeOn(AndroidSchedulers.mainThread())
       .map {
         checkPasswordStrength(password)
         enableOrDisableButton()
       }.subscribe()
    }
  }

  override fun passwordConfirmChanged(passwordConfirmed: String) {
    enableOrDisableButton()
  }

  @VisibleForTesting
  fun enableOrDisableButton() {
    // Infix and evaluates both sides, so the match label is refreshed even when the policies are
    // not yet accepted.
    if (areOptionalPoliciesAccepted() and passwordAndConfirmPasswordAreEquals()) view.enableButton()
    else view.disableButton()
  }

  @VisibleForTesting
  fun areOptionalPoliciesAccepted() =
       if (activationType.requireLegalConsent) true else areAllPrireRoPolicesAccepted()

  @VisibleForTesting
  fun passwordAndConfirmPasswordAreEquals(): Boolean {
    val password = view.getPasswordInputValue()
    val passwordConfirmation = view.getPasswordConfirmationInputValue()

    // A blank confirmation never matches, even against a blank password: two empty fields show
    // "Passwords must match" and disable the button.
    if (passwordConfirmation.isNotBlank() && passwordConfirmation.contentEquals(password)) {
      view.displayPasswordConfirmMatch("Match")
      return true
    } else {
      view.displayPasswordConfirmNotMatch("Passwords must match")
      return false
    }
  }

  private fun checkPasswordStrength(password: String) {
    doAsync {
      // A cache hit returns the earlier score without a request.
      val score = if (password in passwordStrengthCache) {
        passwordStrengthCache[password]
      } else {
        val loader = RemoteUrlLoader(DirectoryService.getDirectoryServiceUrl() + "/account/password/check")
        val response = loader.post(hashMapOf("password" to password))
        // The score is the score field of the JSON reply.
        val score = ObjectMapperFactory.getObjectMapper().readValue(response.body()!!.bytes(), DsAccountLoginPasswordCheckResponse::class.java).score

        passwordStrengthCache[password] = score

        score
      }

      uiThread {
        // Drops a late reply for text the user has since changed, so an old score never replaces a
        // newer one.
        if (password == view.getPasswordInputValue()) view.displayPasswordStrength(score)
      }
    }
  }

  @VisibleForTesting
  fun signUp() {
    // The first lambda is the exception handler for any network or parsing failure in the block.
    // It runs off the main thread, so it posts onActivationError to the main thread.
    doAsync({ AndroidSchedulers.mainThread().scheduleDirect { onActivationError() } }) {
      val loader = RemoteUrlLoader(DirectoryService.getDirectoryServiceUrl() + "/account/signup")
      // The password is read from the field when the request is sent, not when the button was
      // clicked.
      val params = hashMapOf(
       "email" to email,
       "password" to view.getPasswordInputValue(),
       "branding" to getCurrentBrand(),
       "scheme" to appSchemeId
      )
      val response = loader.post(params)
      val signUpResponse = ObjectMapperFactory.getObjectMapper().readValue(response.body()!!.bytes(), DsAccountLoginSignUpResponse::class.java)
      val ok = signUpResponse.ok

      uiThread {
        // A reply with ok false shows the same error as a failed request.
        if (ok) onActivationSuccess() else onActivationError()
      }
    }
  }

  internal fun onActivationSuccess() {
    trackAnalyticLoginEvent(Type.AccountLogin, LoginProperty.State.Ok)

    // Confirmation texts and the email for the success screen; the view reads them by these keys.
    val data = Bundle().apply {
      putString("title", translateBranding(activationType.signUpConfirmationTitle, "activation.account_login_screen.sign_up_confirmation_title"))
      putString("message", translateBranding(activationType.signUpConfirmationText, "activation.account_login_screen.sign_up_confirmation_text"))
      putString("button_text", translateBranding(activationType.signUpConfirmationOpenEmailButton, "activation.account_login_screen.sign_up_confirmation_open_email_button"))
      putString("question_text", translateBranding(activationType.signUpConfirmationSecondaryText, "activation.account_login_screen.sign_up_confirmation_secondary_text"))
      putString("resend_text", translateBranding(activationType.signUpConfirmationSecondaryButtonTitle, "activation.account_login_screen.sign_up_confirmation_secondary_button_title"))
      putString("user_email", email)
      putBoolean("is_account_activation", true)
    }

    view.showButton()
    view.hideProgressBar()
    view.showActivationSuccess(data)
  }

  internal fun onActivationError() {
    trackAnalyticLoginEvent(Type.AccountLogin, LoginProperty.State.Ko)

    // Error texts come from bundled translations rather than from the activation type.
    val title = trHelper.findBundled("account.auth_failed.title")
    val message = trHelper.findBundled("account.auth_failed.text")
    val buttonText = trHelper.findBundled("account.auth_failed.button")

    view.showErrorDialog(title, message, buttonText)
    // The button returns so the user can retry.
    view.showButton()
    view.hideProgressBar()
  }
}
