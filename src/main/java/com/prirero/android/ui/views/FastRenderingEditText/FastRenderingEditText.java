package com.prirero.android.ui.views.FastRenderingEditText;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * EditText for long texts: only the lines that fall inside the visible area are drawn, which
 * keeps typing fast in large annotations.
 */
public class FastRenderingEditText extends EditText {

    public FastRenderingEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Restrict drawing to the part on screen; the platform skips lines outside the clip.
        canvas.save();
        canvas.clipRect(getScrollX(), getScrollY(), getScrollX() + getWidth(), getScrollY() + getHeight());
        super.onDraw(canvas);
        canvas.restore();
    }
}
