/*
 * Defines a footer toolbar text style with the 14-size text dimension, the mid gray color and zero
 * left and right margins.
 */
package com.prirero.android.modules.feed.toolbar

import android.content.Context
import com.prirero.android.R

class FooterToolbarAction(context: Context) : FooterToolbarText(context) {
    override val textSize = context.resources.getDimension(R.dimen.textSize_14)
    override val marginLeft = 0
    override val marginRight = 0
    override val textColor: Int = context.resources.getColor(R.color.gray_mid)
}
