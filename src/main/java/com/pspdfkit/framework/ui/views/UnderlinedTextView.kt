/*
 * Draws a dashed horizontal line under each rendered line of a LocalizedTextView. init sets up one
 * reusable Paint and Rect. onDraw walks the lines, gets each line's baseline and bounds, strokes a
 * segment a fixed offset below the baseline, and then lets the superclass draw the text. Setting
 * underLineColor updates the paint and invalidates the view, so the next draw uses the new color.
 */
package com.pspdfkit.framework.ui.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import com.pspdfkit.framework.lg
import com.pspdfkit.ui.LocalizedTextView

/**
 * LocalizedTextView style view that draws horizontal line below text bounds of the rendered text.
 */
class UnderlinedTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0)
    : LocalizedTextView(context, attrs, defStyle) {

    /**
     * A color of the underline. Defaults to blue #FF0000FF
     */
    var underLineColor : Int
        get() = linePaint.color
        set(value) {
            // The setter invalidates the view so the new color appears; the getter just reads the
            // paint.
            linePaint.color = value
            invalidate()
        }

    private val linePaint: Paint
    private val textBounds : Rect

    init {
        linePaint = Paint()
        // Stroke width, dash length and gap length all come from lg.a with the context; the dash
        // and gap use the same value, starting at phase 0.
        linePaint.strokeWidth = lg.a(context, 1f)
        linePaint.style = Paint.Style.STROKE
        linePaint.color = Color.BLUE
        linePaint.pathEffect = DashPathEffect(floatArrayOf(lg.a(context, 2f), lg.a(context, 2f)), 0f)

        textBounds = Rect()
        // Ensures onDraw is called so the underline gets painted.
        setWillNotDraw(false)
    }

    override fun onDraw(canvas: Canvas) {
        val lineCount = lineCount
        val paint = linePaint

        // One segment per laid-out line; with lineCount 0 the range 0..-1 is empty and nothing is
        // drawn.
        for (i in 0..lineCount - 1) {
            // Returns the line's baseline y and fills textBounds with the line's rectangle, whose
            // left and right set the segment's ends.
            val lineBounds = getLineBounds(i, textBounds)
            canvas.drawLine(textBounds.left.toFloat(), lineBounds.toFloat() + lg.a(context, 2f), textBounds.right.toFloat(),
                    lineBounds.toFloat() + lg.a(context, 2f), paint)
        }

        // The superclass draws after the underline, so text is painted over any overlap.
        super.onDraw(canvas)
    }
}
