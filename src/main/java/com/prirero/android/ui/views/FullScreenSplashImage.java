/*
 * An image view that scales its drawable to cover the whole screen and keeps it centred, using the
 * display size rather than the view's own bounds. The matrix is built when the frame is set or a
 * new drawable arrives. alreadyRendered then stops it from being rebuilt. Calling
 * setAlreadyRendered(false) makes the next frame or drawable build it again.
 */
package com.prirero.android.ui.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Display;
import android.view.WindowManager;

import androidx.appcompat.widget.AppCompatImageView;

public class FullScreenSplashImage extends AppCompatImageView {
    public FullScreenSplashImage(Context context) {
        this(context, null, 0);
    }

    public FullScreenSplashImage(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FullScreenSplashImage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        // setFrame runs during layout; the matrix is set before super applies the new frame.
        if (!alreadyRendered) {
            setupScaleMatrix();
        }

        return super.setFrame(l, t, r, b);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // super runs first so that getDrawable() inside setupScaleMatrix returns the new drawable.
        super.setImageDrawable(drawable);

        if (!alreadyRendered) {
            setupScaleMatrix();
        }
    }

    public void setAlreadyRendered(boolean alreadyRendered) {
        this.alreadyRendered = alreadyRendered;
    }

    // Scales the drawable to cover the whole screen, keeping it centered
    private void setupScaleMatrix() {
        final Drawable drawable = getDrawable();

        // With no drawable the flag stays false, so a later drawable or frame still triggers the
        // setup.
        if (drawable == null) {
            return;
        }

        final Matrix matrix = new Matrix();

        int intrinsicWidth = drawable.getIntrinsicWidth();
        int intrinsicHeight = drawable.getIntrinsicHeight();

        // Uses the default display's full size, so the cover is worked out against the screen even
        // if this view is smaller.
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenWidth = size.x;
        int screenHeight = size.y;

        float widthFraction = screenWidth / (float) intrinsicWidth;
        float heightFraction = screenHeight / (float) intrinsicHeight;

        // The larger fraction makes both axes reach the screen edges. For example, a 1000x500
        // image on a 1080x1920 screen gives 1.08 and 3.84, so a scale of 3.84 makes it 3840x1920
        // and crops the sides.
        final float scale = Math.max(heightFraction, widthFraction);

        // Moves the image centre to the origin, scales around it, then moves it to the screen
        // centre, so the overflow is cropped evenly on both sides.
        matrix.setTranslate(-(float)intrinsicWidth/2, -(float)intrinsicHeight/2);
        matrix.postScale(scale, scale, 0, 0);
        matrix.postTranslate(screenWidth / 2.0F, screenHeight / 2.0F);

        setImageMatrix(matrix);

        alreadyRendered = true;
    }

    private boolean alreadyRendered = false;
}
