/*
 * Paints one anti-aliased filled circle in the drawable's bounds, or over the whole canvas when no
 * bounds are set. The colour is fixed at construction, while alpha and colour filter change the
 * same paint and request a redraw.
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
 * Filled circle centred in the bounds, with a diameter of the shorter side. Used as the unread
 * orb of message rows.
 */
public class Circle extends Drawable {

    /**
     * Fill used when the constructor gets a null colour.
     */
    private static final int DEFAULT_COLOR = Color.rgb(0xF3, 0x70, 0x21);

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Circle() {
        this(null);
    }

    public Circle(@Nullable Integer color) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color != null ? color : DEFAULT_COLOR);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (bounds.isEmpty()) {
            // Without bounds the drawable fills the canvas, so it still draws when nobody has
            // called setBounds.
            bounds = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
        }
        // Half the shorter side: bounds 40 wide and 20 high give a radius of 10, centred at (20,
        // 10).
        float radius = Math.min(bounds.width(), bounds.height()) / 2f;
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Translucent because the area outside the circle stays transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
