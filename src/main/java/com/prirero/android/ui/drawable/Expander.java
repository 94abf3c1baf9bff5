/*
 * Draws a downward chevron of two round-capped strokes whose width scales with the height, in a
 * colour set at construction. The paint is rebuilt on every draw from the current bounds, or from
 * the whole canvas when no bounds are set.
 */
package com.prirero.android.ui.drawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.annotation.Nullable;

/**
 * Downward chevron shown on expandable session rows: two strokes from the top corners meet at the
 * bottom centre.
 */
public class Expander extends Drawable {

    /**
     * Stroke colour, dark grey unless the constructor gets a non-null colour.
     */
    private int linesColor = Color.DKGRAY;

    public Expander() {}

    public Expander(@Nullable Integer lineColor) {
        if (lineColor != null) {
            linesColor = lineColor;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (bounds.isEmpty()) {
            bounds = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
        }

        Paint paintLines = new Paint();
        paintLines.setColor(linesColor);
        paintLines.setAntiAlias(true);
        paintLines.setStyle(Paint.Style.STROKE);
        paintLines.setStrokeCap(Paint.Cap.ROUND);
        // A tenth of the height, but never thinner than one pixel: a height of 40 gives 4, while a
        // height of 5 gives 1.
        float lineWidth = Math.max(1f, bounds.height() / 10f);
        paintLines.setStrokeWidth(lineWidth);

        // The chevron takes the middle half of the height, so the strokes are not clipped.
        float top = bounds.top + bounds.height() / 4f;
        float bottom = bounds.bottom - bounds.height() / 4f;
        // The ends are pulled in by a full line width, so the round caps stay inside the sides;
        // bounds of 0,0,40,40 draw from (4,10) down to (20,30) and back up to (36,10).
        float left = bounds.left + lineWidth;
        float right = bounds.right - lineWidth;
        canvas.drawLine(left, top, bounds.exactCenterX(), bottom, paintLines);
        canvas.drawLine(bounds.exactCenterX(), bottom, right, top, paintLines);
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter cf) {

    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }
}
