/*
 * Runs a six-box code entry where the typing actually goes into one hidden text field. Each change
 * to that field goes to the presenter, which writes the text back into the visible boxes through
 * showDigits and then notifies the listener. Tapping the layout focuses the hidden field and opens
 * the keyboard. The error and normal states swap the background drawable on every box at once.
 */
package com.prirero.android.activation.emaillogin.success.view.digit

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText

import com.prirero.android.R
import com.prirero.android.helpers.DeviceHelper

import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.digit_layout.*

class DigitView(private val context: Context,
                digitViewListener: DigitViewContract.DigitViewListener) :
    DigitViewContract.DigitViewUi,
    LayoutContainer {

    // This is the number of boxes, six, and the presenter compares the input length against it to
    // decide when the code is complete.
    override val requiredDigitsNumber: Int
        get() = allDigits.size

    private val digitLayout: View = LayoutInflater.from(context).inflate(R.layout.digit_layout, null)

    // The synthetic digit0 to digit5 views are looked up through containerView, which returns
    // digitLayout. So digitLayout must be declared above this list, or the lookups would run
    // before the layout exists.
    private val allDigits: List<EditText> = listOf(
        digit0,
        digit1,
        digit2,
        digit3,
        digit4,
        digit5
    )

    // This is built after allDigits, so the presenter's first callbacks find the boxes ready.
    private val presenter: DigitViewContract.DigitViewPresenter =
        DigitViewPresenterImpl(this, digitViewListener)

    init {
        initListeners()
    }

    private fun initListeners() {
        digitLayout.setOnClickListener {
            showNumericSoftKeyboard()
        }
        // Only the hidden field is watched. The visible boxes change only through showDigits.
        hiddenDigitText.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                presenter.digitsUpdated(s)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                //no-op
            }

            override fun afterTextChanged(s: Editable?) {
                //no-op
            }
        })
    }

    override fun showNumericSoftKeyboard() {
        hiddenDigitText.requestFocus()
        // The keyboard request waits 1000 ms after the focus request instead of running at once.
        hiddenDigitText.postDelayed({
            DeviceHelper.showKeyboard(context, hiddenDigitText)
        }, 1000)
    }

    override val layout: View
        get() = digitLayout

    override val containerView: View?
        get() = digitLayout

    override fun showError() {
        val backgroundDrawableErrorState: Drawable? = context.getDrawable(R.drawable.digit_box_error)
        allDigits.forEach { digit ->
            digit.background = backgroundDrawableErrorState
        }
    }

    override fun clearError() {
        val backgroundDrawable: Drawable? = context.getDrawable(R.drawable.digit_box)
        allDigits.forEach { digit ->
            digit.background = backgroundDrawable
        }
    }

    // For "12", boxes 0 and 1 get "1" and "2", and takeLast(6 - 2 = 4) empties boxes 2 to 5, so
    // stale digits from a longer earlier input disappear.
    override fun showDigits(digits: CharSequence) {
        var i = 0
        digits.forEach {
            allDigits[i++].setText(it.toString())
        }
        allDigits.takeLast(requiredDigitsNumber - digits.length).forEach {
            it.setText("")
        }
    }

    override fun clearAllDigits() {
        allDigits.forEach {
            it.setText("")
        }
        // Clearing the hidden field fires its watcher with empty text. The presenter then calls
        // showDigits("") again, and the listener is not notified.
        hiddenDigitText.setText("")
    }
}
