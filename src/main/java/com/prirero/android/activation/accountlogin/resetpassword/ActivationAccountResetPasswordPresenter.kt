/*
 * Runs a password-reset screen: it sets up the texts, rates the new password through a server
 * check, allows saving only when the confirmation matches, and posts the reset token with the new
 * password. Network calls run on background threads through Anko doAsync, and their results reach
 * the view inside uiThread. Strength scores are kept in a synchronized cache because checks may
 * run at the same time. A click hides the button and shows progress, and either reply restores
 * both before it routes to login or to an error dialog.
 */
package com.prirero.android.activation.accountlogin.resetpassword

import androidx.annotation.VisibleForTesting
import com.fasterxml.jackson.annotation.JsonProperty
import com.prirero.android.R
import com.prirero.android.activation.activationpage.ActivationPagePresenter
import com.prirero.android.api.DirectoryService
import com.prirero.android.api.RemoteUrlLoader
import com.prirero.android.utils.ObjectMapperFactory
import io.reactivex.Observable
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import java.util.Collections
import java.util.concurrent.TimeUnit

/**
 * The token is sent unchanged as the "token" field of the change request.
 */
class ActivationAccountResetPasswordPresenter(
        private val token: String,
        val view: ActivationAccountResetPasswordContract.View) :
        ActivationPagePresenter(view), ActivationAccountResetPasswordContract.Presenter {

    // Scores already fetched from the server, keyed by password; synchronized, as the checks run on pool threads
    @VisibleForTesting
    val passwordStrengthCache: MutableMap<String, Int?> = Collections.synchronizedMap(HashMap())

    /**
     * Starting state: no spinner, and a disabled button until the two inputs match.
     */
    override fun init() {
        view.apply {
            hideProgressBar()
            disableButton()
            displayTitleText(findBundledTranslation("account.account_reset_password.title"))
            displayDescriptionText(findBundledTranslation("account.account_reset_password.subtitle"))
            displayPasswordInputHint(findBundledTranslation("account.account_reset_password.password"))
            displayPasswordConfirmationInputHint(findBundledTranslation("account.account_reset_password.confirm_password"))
            displayPasswordConfirmNotMatch(findBundledTranslation("account.account_reset_password.confirm_password_match"))
            displayButtonText(findBundledTranslation("account.account_reset_password.save_password"))
        }
    }

    override fun passwordChanged(password: String) {
        // Each edit starts its own 500 ms timer on RxJava's computation scheduler, so earlier
        // timers still fire. The button state is updated at once, without the delay.
        Observable.timer(500L, TimeUnit.MILLISECONDS)
                .map { checkPasswordStrength(password) }.subscribe()
        enableOrDisableButton()
    }

    @VisibleForTesting
    fun checkPasswordStrength(password: String) {
        doAsync {
            val result: Int? = calculatePasswordStrength(password)
            uiThread {
                // Stale results are dropped. If a slow reply for "abc" arrives after the user
                // typed "abcd", it is ignored because the input no longer equals the checked text.
                if (password == view.passwordInputValue) {
                    updatePasswordDescription(result)
                }
            }
        }
    }

    @VisibleForTesting
    fun updatePasswordDescription(score: Int?) = when (score) {
        0 -> view.displayPasswordDescription(findBundledTranslation("general.password_check.low"), R.color.password_strength_1)
        1 -> view.displayPasswordDescription(findBundledTranslation("general.password_check.medium"), R.color.password_strength_2)
        2 -> view.displayPasswordDescription(findBundledTranslation("general.password_check.strong"), R.color.password_strength_3)
        else -> view.displayPasswordDescription(findBundledTranslation("general.password_check.very_strong"), R.color.password_strength_4)
    }

    @VisibleForTesting
    fun calculatePasswordStrength(password: String): Int? {
        val result: Int?
        if (passwordStrengthCache.containsKey(password)) {
            result = passwordStrengthCache[password]
        } else {
            result = getPasswordStrengthResponseScore(
                    remoteUrlLoader = getPasswordStrengthRemoteUrlLoader(),
                    params = getPasswordStrengthParams(password))
            passwordStrengthCache[password] = result
        }
        return result
    }


    @VisibleForTesting
    fun getPasswordStrengthRemoteUrlLoader(): RemoteUrlLoader {
        return RemoteUrlLoader(DirectoryService.getDirectoryServiceUrl() + "/account/password/check")
    }

    @VisibleForTesting
    fun getPasswordStrengthParams(password: String): HashMap<String, String> {
        val params = HashMap<String, String>()
        params.put("password", password)
        return params
    }

    @VisibleForTesting
    fun getPasswordStrengthResponseScore(remoteUrlLoader: RemoteUrlLoader, params: HashMap<String, String>): Int {
        // The password goes out as POST params, and Jackson maps the JSON body onto the score
        // holder. If the reply has no "score" field, the default of 0 (low) applies.
        val response = remoteUrlLoader.post(params)
        val objectMapper = ObjectMapperFactory.getObjectMapper()
        return objectMapper.readValue(response.body()!!.bytes(), DsAccountLoginPasswordCheckResponse::class.java).score
    }

    override fun passwordConfirmChanged() {
        enableOrDisableButton()
    }

    @VisibleForTesting
    fun enableOrDisableButton() {
        if (checkPasswordsAreTheSame()) {
            view.enableButton()
        } else {
            view.disableButton()
        }
    }

    @VisibleForTesting
    fun checkPasswordsAreTheSame(): Boolean {
        val passwordInput = view.passwordInputValue
        val passwordConfirmInput = view.passwordConfirmationInputValue

        // This is true only for a non-blank confirmation equal to the password, so two empty
        // fields keep the button disabled.
        if (passwordConfirmInput.isNullOrBlank() == false && passwordConfirmInput?.contentEquals(passwordInput) == true) {
            view.displayPasswordConfirmMatch("Match")
            return true
        } else {
            view.displayPasswordConfirmNotMatch("Passwords must match")
            return false
        }
    }

    override fun buttonClicked() {
        view.apply {
            // The button is hidden while the request runs so it cannot be pressed again. Both
            // outcome handlers show it again.
            hideButton()
            showProgressBar()
        }
        resetPassword()
    }

    @VisibleForTesting
    fun resetPassword() {
        doAsync {
            val remoteUrlLoader = getResetPasswordRemoteUrlLoader()
            val urlParams = getResetPasswordParams()
            // Any exception from the request or from parsing becomes false, so the user sees the
            // failure dialog.
            val result = try {
                getResetPasswordResponseSuccess(remoteUrlLoader, urlParams)
            } catch (e: Exception) {
                false
            }
            uiThread { onResetPassword(result) }
        }
    }

    @VisibleForTesting
    fun getResetPasswordRemoteUrlLoader(): RemoteUrlLoader {
        return RemoteUrlLoader(DirectoryService.getDirectoryServiceUrl() + "/account/password/change")
    }

    @VisibleForTesting
    fun getResetPasswordParams(): HashMap<String, String> {
        val params = HashMap<String, String>()
        params.put("token", token)
        // The password is read from the view when the request is built, not when the button was
        // clicked.
        params.put("newPassword", view.passwordInputValue)
        return params
    }

    @VisibleForTesting
    fun getResetPasswordResponseSuccess(remoteUrlLoader: RemoteUrlLoader, params: HashMap<String, String>): Boolean {
        val response = remoteUrlLoader.post(params)
        val objectMapper = ObjectMapperFactory.getObjectMapper()
        // A successful reset needs "ok" to be true in the reply.
        return objectMapper.readValue(response.body()!!.bytes(), DsAccountLoginRecoveryResponse::class.java).ok
    }

    @VisibleForTesting
    fun onResetPassword(resetResult: Boolean) {
        if (resetResult) {
            onResetPasswordSuccess()
        } else {
            onResetPasswordFailed()
        }
    }

    @VisibleForTesting
    fun onResetPasswordSuccess() {
        view.apply {
            hideProgressBar()
            showButton()
            showAccountLoginFragment()
        }
    }

    @VisibleForTesting
    fun onResetPasswordFailed() {
        view.apply {
            hideProgressBar()
            showButton()
            showErrorDialog(
                    title = findBundledTranslation("account.recover_failed.title"),
                    message = findBundledTranslation("account.recover_failed.text"),
                    positiveButton = findBundledTranslation("account.recover_failed.button"))
        }
    }

    /**
     * This maps the change endpoint's reply. "ok" starts as false, so a body without that key
     * counts as failure.
     */
    private class DsAccountLoginRecoveryResponse {
        @JsonProperty("error")
        var error: String? = null
        @JsonProperty("ok")
        var ok: Boolean = false
    }

    /**
     * This maps the check endpoint's reply. If the key is absent, score keeps its value of 0.
     */
    private class DsAccountLoginPasswordCheckResponse {
        @JsonProperty("score")
        var score: Int = 0
    }

}
