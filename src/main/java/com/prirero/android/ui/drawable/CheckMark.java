/*
 * Drawable that fills the top-left half of its canvas with a triangle in the background color and
 * draws two white-by-default strokes over it. A null constructor argument keeps that color's
 * default. All geometry comes from the canvas size on each draw, and setAlpha and setColorFilter
 * have no effect.
 */
package com.prirero.android.ui.drawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.annotation.Nullable;

public class CheckMark extends Drawable {

    private int backgroundColor = Color.parseColor("#fb4f15");
    private int checkColor = Color.WHITE;

    public CheckMark() {
    }

    /**
     * Constructors to allow users to change background and check mark colors
     */
    public CheckMark(@Nullable Integer backGroundColor) {
        if (backGroundColor != null) {
            backgroundColor = backGroundColor;
        }
    }

    public CheckMark(@Nullable Integer backGroundColor, @Nullable Integer checkColor) {
        if (backGroundColor != null) {
            backgroundColor = backGroundColor;
        }
        if (checkColor != null) {
            this.checkColor = checkColor;
        }
    }

    /**
     * Bounds are reset to the full canvas on every draw, replacing any bounds set by the caller.
     * getBackground and all offsets below rely on the left and top being 0.
     */
    @Override
    public void draw(Canvas canvas) {
        //set up values
        setBounds(0, 0, canvas.getWidth(), canvas.getHeight());

        Paint backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        backgroundPaint.setColor(backgroundColor);
        canvas.drawPath(getBackground(),backgroundPaint);

        Paint checkMarkPaint = new Paint();
        checkMarkPaint.setColor(checkColor);
        checkMarkPaint.setAntiAlias(true);
        // The stroke width is a tenth of the width, using integer division, so a 100 px canvas
        // gives 10 px.
        checkMarkPaint.setStrokeWidth(getBounds().right/10);
        checkMarkPaint.setStyle(Paint.Style.STROKE);

        // On a 100x100 canvas, the joint is at (50-20, 50-5) = (30,45). The left arm ends at
        // (30-14, 45-14) = (16,31) and the long arm at (30+25, 45-25) = (55,20).
        Point midLineInitial = new Point(getBounds().centerX() - (getBounds().right/5),
                                        getBounds().centerY() - (getBounds().bottom/20));
        Point lefLineEnd = new Point(midLineInitial.x - (getBounds().right/7),midLineInitial.y -
                 (getBounds().bottom/7));
        Point midLineEnd = new Point(midLineInitial.x + (getBounds().right/4),midLineInitial.y -
                        (getBounds().bottom/4));

        canvas.drawLine(midLineInitial.x,midLineInitial.y,lefLineEnd.x,lefLineEnd.y,checkMarkPaint);
        // The long stroke starts a twentieth of the width left of the joint (25,45 on 100x100), so
        // it overlaps the short stroke at the corner.
        canvas.drawLine(midLineInitial.x - (getBounds().right/20),midLineInitial.y,midLineEnd.x,midLineEnd.y,checkMarkPaint);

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

    /**
     * Triangle through the top-left, top-right and bottom-left corners, covering the area above
     * the diagonal that runs from top-right to bottom-left. The path is left open, but the fill
     * style closes it back to the start.
     */
    private Path getBackground() {
        Rect rect = getBounds();

        int width = rect.right - rect.left;
        int height = rect.bottom - rect.top;
        Point topLeft = new Point(0,0);
        Point topRight = new Point(width, 0);
        Point bottomLeft = new Point(0,height);

        Path path = new Path();
        path.moveTo(topLeft.x,topLeft.y);
        path.lineTo(topRight.x, topRight.y);
        path.lineTo(bottomLeft.x, bottomLeft.y);
        return path;
    }
}
