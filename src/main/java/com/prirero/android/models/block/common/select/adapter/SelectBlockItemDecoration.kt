/*
 * Paints a divider below each visible child of the select list except the last, drawn over the
 * items, in the divider colour and at least one pixel high.
 */
package com.prirero.android.models.block.common.select.adapter

import android.app.Activity
import android.graphics.Canvas
import android.graphics.Paint
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.prirero.android.R

/**
 * Draws a thin divider (the app's divider colour) under every item of the select block's list
 * except the last.
 */
class SelectBlockItemDecoration(activity: Activity) : RecyclerView.ItemDecoration() {

    private val paint = Paint().apply {
        color = ContextCompat.getColor(activity, R.color.divider)
        style = Paint.Style.FILL
    }
    /**
     * One dp in pixels, never below 1: density 0.75 gives 1px, density 3 gives 3px.
     */
    private val height = Math.max(1f, activity.resources.displayMetrics.density)

    override fun onDrawOver(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        // The divider spans the list's width inside its left and right padding.
        val left = parent.paddingLeft.toFloat()
        val right = (parent.width - parent.paddingRight).toFloat()
        // Only attached children are walked: with 3 children dividers go under children 0 and 1;
        // with 0 or 1 child the range is empty.
        for (i in 0 until parent.childCount - 1) {
            val child = parent.getChildAt(i)
            val top = child.bottom.toFloat()
            canvas.drawRect(left, top, right, top + height, paint)
        }
    }
}
