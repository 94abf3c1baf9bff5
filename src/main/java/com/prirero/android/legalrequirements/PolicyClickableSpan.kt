/*
 * A ClickableSpan that draws its text bold and without underline in a fixed colour;
 * PrireRoPolicyCreator overrides onClick in its own subclass.
 */
package com.prirero.android.legalrequirements

import android.graphics.Color
import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

internal open class PolicyClickableSpan : ClickableSpan() {

    override fun onClick(widget: View?) {
        TODO("not implemented")
    }

    override fun updateDrawState(ds: TextPaint?) {
        ds?.color = Color.parseColor("#FF4A4A4A")
        ds?.isUnderlineText = false
        ds?.typeface = Typeface.DEFAULT_BOLD
    }
}
