/*
 * Defines the two-way contract for the screen after an email activation: the presenter drives the
 * view through these calls, and the view reports taps and typed digits back.
 */
package com.prirero.android.activation.emaillogin.success

import com.prirero.android.activation.activationpage.ActivationPageContract

interface ActivationEmailSuccessContract {

    interface View : ActivationPageContract.View {

        fun showPinLayout()

        fun displayQuestionText(question: String)

        fun displayResendText(resend: String?)

        fun showResendText()

        fun hideResendText()

        fun openEmailApp()

        fun showInvalidCodeLayout()

        fun hideInvalidCodeLayout()

        /**
         * The label is shown with the remaining time after it, for example "label (00:30)".
         */
        fun startResendCountDown(label: String?, countDownStartSecond: Int)

        fun displayInvalidCodeText(invalidMessage: String)

        /**
         * The default of 0 lives here, so implementations get no delay unless the caller passes
         * one.
         */
        fun clearPinFields(millisBeforeExecution: Long = 0)
    }

    interface Presenter : ActivationPageContract.Presenter {

        fun resendClicked()

        fun validateDigits(digits: CharSequence)

        fun viewReady()

        fun resendCountDownComplete()
    }
}
