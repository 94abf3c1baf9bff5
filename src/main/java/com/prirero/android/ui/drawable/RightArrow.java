/*
 * Drawable that fills its canvas with a background color, transparent by default, and draws a
 * right-pointing chevron in a line color, dark gray by default. The two strokes run from the left
 * corners to the center. A null constructor argument keeps that default.
 */
package com.prirero.android.ui.drawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import androidx.annotation.Nullable;

public class RightArrow extends Drawable{

    private int linesColor = Color.DKGRAY;
    private int backgroundColor = Color.TRANSPARENT;

    public RightArrow() {}

    public RightArrow(@Nullable Integer lineColor) {
        if(lineColor != null) {
            linesColor = lineColor;
        }
    }

    /**
     * Unlike the one-argument constructor, which sets the line color, this one takes the
     * background color first.
     */
    public RightArrow(@Nullable Integer backgroundColor, @Nullable Integer lineColor) {
        if(lineColor != null) {
            linesColor = lineColor;
        }
        if(backgroundColor != null) {
            this.backgroundColor = backgroundColor;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        //set up values
        setBounds(0, 0, canvas.getWidth(), canvas.getHeight());

        //draw background
        canvas.drawColor(backgroundColor);

        Paint paintLines = new Paint();
        paintLines.setColor(linesColor);
        paintLines.setAntiAlias(true);
        paintLines.setStyle(Paint.Style.STROKE);
        int lineWidth = getBounds().height()/10; // 1/10 of height
        paintLines.setStrokeWidth(lineWidth);
        // With a height of 100, the stroke is 10 and the offset is 10/4 = 2. The upper stroke ends
        // 2 px below center and the lower one starts 2 px above, so the two thick strokes cross at
        // the tip.
        canvas.drawLine(0, 0, getBounds().centerX(), getBounds().centerY() + lineWidth/4, paintLines);
        canvas.drawLine(getBounds().centerX(), getBounds().centerY() - lineWidth/4, 0, getBounds().height(), paintLines);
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
