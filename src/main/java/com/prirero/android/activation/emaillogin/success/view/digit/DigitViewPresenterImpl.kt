/*
 * Copies the hidden field's text into the view, treating null as empty, and then tells the
 * listener whether the code is complete or still partial.
 */
package com.prirero.android.activation.emaillogin.success.view.digit

import androidx.annotation.VisibleForTesting

class DigitViewPresenterImpl(private val view: DigitViewContract.DigitViewUi,
                             private val digitViewListener: DigitViewContract.DigitViewListener) :
    DigitViewContract.DigitViewPresenter {

    override fun digitsUpdated(digits: CharSequence?) {
        view.showDigits(digits ?: "")
        validateDigitsEventually(digits)
    }

    @VisibleForTesting
    fun validateDigitsEventually(digit: CharSequence?) {
        // Null or empty input never reaches the listener, so clearing the field reports nothing.
        if (digit.isNullOrEmpty()) return
        // With six boxes, "123456" calls onDigitsComplete and "123" calls onDigitsChange.
        if (digit.length == view.requiredDigitsNumber) {
            digitViewListener.onDigitsComplete(digit)
        } else {
            digitViewListener.onDigitsChange(digit)
        }
    }
}
