/*
 * Mirror of the left-side check mark drawable. It fills the top-right half of the canvas with a
 * triangle in the background color and draws the two strokes right of center. A null constructor
 * argument keeps the default color. The geometry is recomputed from the canvas size on each draw,
 * and alpha and color filters are ignored.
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

public class CheckMarkRight extends Drawable {

    private int backgroundColor = Color.parseColor("#fb4f15");
    private int checkColor = Color.WHITE;

    public CheckMarkRight() {}

    /**
     * Constructors to allow users to change background and check mark colors
     */

    public CheckMarkRight(@Nullable Integer backGroundColor) {
        if(backGroundColor != null) {
            backgroundColor = backGroundColor;
        }
    }

    public CheckMarkRight(@Nullable Integer backGroundColor, @Nullable Integer checkColor) {
        if(backGroundColor != null) {
            backgroundColor = backGroundColor;
        }
        if(checkColor != null) {
            this.checkColor = checkColor;
        }
    }

    /**
     * Bounds are reset to the whole canvas on every draw, so getBackground's corner points line up
     * with the canvas.
     */
    @Override
    public void draw(Canvas canvas) {

        //set up values
        setBounds(0, 0, canvas.getWidth(),
                canvas.getHeight());

        Paint backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        backgroundPaint.setColor(backgroundColor);
        canvas.drawPath(getBackground(),backgroundPaint);

        Paint checkMarkPaint = new Paint();
        checkMarkPaint.setColor(checkColor);
        checkMarkPaint.setAntiAlias(true);
        // The stroke is a tenth of the width (10 px on a 100 px canvas), using integer division.
        checkMarkPaint.setStrokeWidth(getBounds().right/10);
        checkMarkPaint.setStyle(Paint.Style.STROKE);

        // On a 100x100 canvas, the joint is at (50+20, 45) = (70,45). The short arm ends at
        // (70-16, 45-16) = (54,29), using sixths rather than the left variant's sevenths. The long
        // arm ends at (70+25, 45-25) = (95,20).
        Point midLineInitial = new Point(getBounds().centerX() + (getBounds().right/5),
                                        getBounds().centerY() - (getBounds().bottom/20));
        Point lefLineEnd = new Point(midLineInitial.x - (getBounds().right/6),midLineInitial.y -
                 (getBounds().bottom/6));
        Point midLineEnd = new Point(midLineInitial.x + (getBounds().right/4),midLineInitial.y -
                        (getBounds().bottom/4));

        canvas.drawLine(midLineInitial.x,midLineInitial.y,lefLineEnd.x,lefLineEnd.y,checkMarkPaint);
        // Starting a twentieth of the width left of the joint, at (65,45) on 100x100, makes the
        // two strokes overlap at the corner.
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
     * Triangle through the top-left, top-right and bottom-right corners, filling the area above
     * the top-left to bottom-right diagonal. The fill closes the open path.
     */
    private Path getBackground() {
        Rect rect = getBounds();

        int width = rect.right - rect.left;
        int height = rect.bottom - rect.top;
        Point topLeft = new Point(0,0);
        Point topRight = new Point(width, 0);
        // x is taken from the width, so the triangle reaches the bottom-right corner on any
        // canvas.
        Point bottomRight = new Point(width, height);

        Path path = new Path();
        path.moveTo(topLeft.x,topLeft.y);
        path.lineTo(topRight.x, topRight.y);
        path.lineTo(bottomRight.x,bottomRight.y);
        return path;
    }
}
