/*
 * Draws a determinate progress bar as one filled rectangle inside the padding, whose width is the
 * progress share of the padded width; the setters clamp their values and invalidate so the bar
 * redraws.
 */
package com.prirero.android.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Flat horizontal progress bar: the background colour is the track, and the left part, in
 * proportion to progress out of max, is drawn in the progress colour.
 */
public class MaterialProgressBarDeterminate extends View {

    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int max = 100;
    private int progress = 0;

    public MaterialProgressBarDeterminate(Context context) {
        this(context, null);
    }

    public MaterialProgressBarDeterminate(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MaterialProgressBarDeterminate(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        progressPaint.setStyle(Paint.Style.FILL);
        // Default progress colour, used until setProgressColor replaces it.
        progressPaint.setColor(Color.rgb(0xF3, 0x70, 0x21));
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        // max is kept at least 1 so onDraw never divides by zero, and progress is lowered if it
        // now exceeds max.
        this.max = Math.max(1, max);
        this.progress = Math.min(progress, this.max);
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Values are clamped to 0..max.
     */
    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(max, progress));
        invalidate();
    }

    public void setProgressColor(int color) {
        progressPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        // Float division keeps the fraction: 200 px of padded width at progress 25 of max 100
        // fills 50 px.
        float filled = width * (progress / (float) max);
        canvas.drawRect(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + filled,
                getHeight() - getPaddingBottom(), progressPaint);
    }
}
