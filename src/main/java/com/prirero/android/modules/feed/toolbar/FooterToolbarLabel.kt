/*
 * Defines a footer toolbar text style with 12-size text, dark gray color and zero margins, the
 * same values the base class already uses.
 */
package com.prirero.android.modules.feed.toolbar

import android.content.Context
import com.prirero.android.R

class FooterToolbarLabel(context: Context) : FooterToolbarText(context) {
    override val textSize = context.resources.getDimension(R.dimen.textSize_12)
    override val marginLeft = 0
    override val marginRight = 0
    override val textColor: Int = context.resources.getColor(R.color.gray_dark)
}
