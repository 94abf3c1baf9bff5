package com.prirero.android.activation.emaillogin.success.view.digit

import android.view.View

/**
 * Contract of the PIN entry view: a row of digit boxes filled from one hidden text field.
 */
interface DigitViewContract {

    /**
     * Told when the digits change, and when all the required digits are typed.
     */
    interface DigitViewListener {
        fun onDigitsComplete(digits: CharSequence)
        fun onDigitsChange(digits: CharSequence)
    }

    interface DigitViewUi {
        val requiredDigitsNumber: Int
        val layout: View
        fun showNumericSoftKeyboard()
        fun showError()
        fun clearError()
        fun showDigits(digits: CharSequence)
        fun clearAllDigits()
    }

    interface DigitViewPresenter {
        fun digitsUpdated(digits: CharSequence?)
    }
}
