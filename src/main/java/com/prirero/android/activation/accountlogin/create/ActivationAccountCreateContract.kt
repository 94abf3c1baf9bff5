/*
 * Defines both sides of the account-creation page on top of the generic activation page contract.
 * The presenter is told of each change to the password, its confirmation and the policy
 * checkboxes. The view shows hints, policies, match results, errors and success, and reads back
 * both input values. Two default methods turn a plain description into the neutral colour and turn
 * a strength score into a translated, coloured label.
 */
package com.prirero.android.activation.accountlogin.create

import android.os.Bundle
import com.prirero.android.R
import com.prirero.android.activation.activationpage.ActivationPageContract
import com.prirero.android.helpers.TrHelper
import com.prirero.android.legalrequirements.data.LegalRequirement
import java.util.ArrayList

/**
 * Contract of the account-creation page: a password, its confirmation and the policy checkboxes.
 */
interface ActivationAccountCreateContract {

    interface View : ActivationPageContract.View {
        fun addPrireRoPolicies(legalRequirements: ArrayList<LegalRequirement>)
        fun displayPasswordInputHint(passwordInputHint: String)
        fun displayPasswordConfirmationInputHint(passwordConfirmationInputHint: String)
        fun showActivationSuccess(bundle: Bundle)
        fun getPasswordInputValue(): String
        fun getPasswordConfirmationInputValue(): String
        fun displayPasswordConfirmMatch(message: String)
        fun displayPasswordConfirmNotMatch(message: String)

        /**
         * colorCode is a colour resource id.
         */
        fun displayPasswordDescription(description: String, colorCode: Int)

        /**
         * A plain hint, in the neutral colour.
         */
        fun displayPasswordDescription(description: String) {
            // Delegates to the two-argument overload, so implementations hold the colour handling
            // in one place.
            displayPasswordDescription(description, R.color.gray_mid)
        }

        /**
         * Shows the strength the directory service scored the password with: 0 low, 1 medium,
         * 2 strong, anything else very strong.
         */
        fun displayPasswordStrength(score: Int?) {
            val trHelper = TrHelper.getInstance()
            // Example: score 1 shows the medium label in password_strength_2; a score of 3 or
            // higher, a negative score or a null score all fall to else and show very strong in
            // password_strength_4. Each label is looked up in the default language, with English
            // as the fallback.
            when (score) {
                0 -> displayPasswordDescription(trHelper.findWithDefaultLanguageOrUseTheEnglishFallback("general.password_check.low"), R.color.password_strength_1)
                1 -> displayPasswordDescription(trHelper.findWithDefaultLanguageOrUseTheEnglishFallback("general.password_check.medium"), R.color.password_strength_2)
                2 -> displayPasswordDescription(trHelper.findWithDefaultLanguageOrUseTheEnglishFallback("general.password_check.strong"), R.color.password_strength_3)
                else -> displayPasswordDescription(trHelper.findWithDefaultLanguageOrUseTheEnglishFallback("general.password_check.very_strong"), R.color.password_strength_4)
            }
        }

        fun showErrorDialog(title: String, message: String, labelPositiveButton: String)
    }

    interface Presenter : ActivationPageContract.Presenter {
        fun passwordChanged(password: String)
        fun passwordConfirmChanged(passwordConfirmed: String)
        fun policyCheckBoxClicked()
    }
}
