/*
 * Holds the default styling values for footer toolbar text, which subclasses can override. It also
 * carries two mutable flags that callers set on each instance to drop the parent's left or right
 * padding.
 */
package com.prirero.android.modules.feed.toolbar

import android.content.Context
import com.prirero.android.R

open class FooterToolbarText(val context: Context) {
    var removeLeftParentPadding = false
    var removeRightParentPadding = false
    open val labelStyle = 0
    open val textSize: Float = context.resources.getDimension(R.dimen.textSize_12)
    open val marginLeft = 0
    open val marginRight = 0
    open val textColor: Int = context.resources.getColor(R.color.gray_dark)
}
