/*
 * Drives an activation screen where the user enters an email and an activation code (typed into
 * the password field) and accepts policies before continuing. init fills the labels from
 * translations, falling back to fixed keys when the activation type gives none, and starts with
 * the button disabled. Every input or checkbox change re-checks whether the button may be enabled.
 * On click, if the device is online, stored events are searched for the same code: a match asks
 * whether to reopen it, while no match or a "yes" makes the view activate with an ActivationPlus
 * built from the type's pax field and the email.
 */
package com.prirero.android.activation.eventlogin

import androidx.annotation.VisibleForTesting

import com.prirero.android.activation.activationpage.ActivationPagePresenter
import com.prirero.android.models.ActivationInfo
import com.prirero.android.models.ActivationPlus
import com.prirero.android.models.MeDoc

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers

import java.util.Locale

public class ActivationEventLoginPresenter(val view : ActivationEventLoginContract.View)
    : ActivationPagePresenter(view), ActivationEventLoginContract.Presenter {

    /**
     * Resolved once at construction from the StandardPlus id, then read by init for labels and by
     * activation for the pax field.
     */
    private val activationType = getActivationType(ActivationInfo.Type.StandardPlus.id);

    override fun init() {
        clearAllPrireRoPolicies()
        addPrireRoPolicies()

        view.displayTitleText(findTranslation(activationType.title ?: "activation.event_login_screen.title"))
        view.displayDescriptionText(findTranslation(activationType.text ?: "activation.event_login_screen.text"))
        view.displayEmailInputHint(findTranslation(activationType.emailPlaceholder ?: "activation.event_login_screen.email_placeholder"))
        view.displayPasswordInputHint(findTranslation(activationType.passwordPlaceholder ?: "activation.event_login_screen.password_placeholder"))
        view.displayButtonText(findTranslation(activationType.loginButtonTitle ?: "activation.event_login_screen.login_button_title"))
        view.hideProgressBar()
        // Only enableOrDisableButton turns the button on, once both fields are filled and all
        // policies are accepted.
        view.disableButton()
    }

    override fun policyCheckBoxClicked() {
        enableOrDisableButton()
    }

    override fun buttonClicked() {
        if (isDeviceOnline()) {
            view.hideButton()
            view.showProgressBar()
            // Policy ids are stored before the code is checked, so they are kept even if the
            // reopen dialog is then declined.
            storePrireRoPoliciesIdsAccepted()
            // The password field's value serves as the activation code.
            processActivationCode(view.getPasswordInputValue())
        } else {
            view.showNoInternetDialog()
            view.hideProgressBar()
            view.showButton()
        }
    }

    @VisibleForTesting
    fun processActivationCode(activationCode: String) {
        // The lookup uses the uppercased code (typing "ab12" searches for "AB12"), while the code
        // passed on stays as typed. Results are observed on the main thread because they update
        // the view.
        hasEvent(activationCode.uppercase(Locale.ENGLISH))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    if (!it) {
                        activateWithActivationPlus(activationCode)
                    } else {
                        showReopenEventDialog(activationCode)
                    }
                })
    }

    @VisibleForTesting
    fun activateWithActivationPlus(activationCode: String) {
        val paxField = activationType.paxField
        val activationPlus = activationPlusFactory(paxField, view.getEmailInputValue())
        view.activateWithActivationPlus(activationCode, activationPlus)
    }

    @VisibleForTesting
    fun activationPlusFactory(paxField: String, email: String) = ActivationPlus(paxField, email)

    override fun noReopenEventButtonDialogPressed() {
        view.hideProgressBar()
        view.showButton()
    }

    /**
     * Confirming a reopen activates exactly as for a new code.
     */
    override fun yesReopenEventButtonDialogPressed(activationCode: String) = activateWithActivationPlus(activationCode)


    @VisibleForTesting
    fun showReopenEventDialog(activationCode: String) {
        val alreadyActivatedTitle = findBundledTranslation("instantiation.already_activated")
        val alreadyActivatedMessage = findBundledTranslation("instantiation.reopen_activated_event")
        view.showReopenEventDialog(activationCode, alreadyActivatedTitle, alreadyActivatedMessage)
    }

    // Emits true if any locally stored event already uses this activation code
    private fun hasEvent(activationCode: String): Single<Boolean> = MeDoc.get().flatMapObservable {
        // With no stored events, any emits false; otherwise it emits true at the first matching
        // actcode.
        Observable.fromIterable(it.events.values)
    }.map { event -> event.actcode }
            .any { eventActivationCode -> eventActivationCode == activationCode }

    @VisibleForTesting
    fun addPrireRoPolicies() {
        // An empty list skips the view call entirely.
        if (legalRequirements.isNotEmpty()) {
            view.addPrireRoPolicies(legalRequirements)
        }
    }

    @VisibleForTesting
    fun enableOrDisableButton() {
        // isNotBlank keeps the button disabled for whitespace-only input.
        if (view.getEmailInputValue().isNotBlank()
                && view.getPasswordInputValue().isNotBlank()
                && areAllPrireRoPolicesAccepted()) {
            view.enableButton()

        } else {
            view.disableButton()
        }
    }

    override fun passwordInputValueChanged(passwordInputValue: String) {
        enableOrDisableButton()
    }

    override fun emailInputValueChanged(emailInputValue: String) {
        enableOrDisableButton()
    }
}
