// Stand-in for com.hipmob.gifanimationdrawable.GifAnimationDrawable (the GIF drawable library the
// app bundled, not served by any registry). Only the members the app calls, written from its
// callers: a drawable built from a GIF stream that reports whether the GIF could be decoded and
// shows it. Animation uses android.graphics.Movie where the platform can decode the GIF that way;
// otherwise the first frame is shown as a still image.
package com.hipmob.gifanimationdrawable;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class GifAnimationDrawable extends Drawable {

    private static final long FRAME_DELAY_MILLIS = 16;

    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Movie movie;
    private Bitmap firstFrame;
    private long startTime = -1;

    private final Runnable nextFrame = new Runnable() {
        @Override
        public void run() {
            invalidateSelf();
        }
    };

    /**
     * Reads the whole stream and decodes it. The stream is closed afterwards.
     *
     * @param inline accepted for the callers' sake: decoding always happens here, on the calling
     *               thread.
     */
    public GifAnimationDrawable(InputStream stream, boolean inline) throws IOException {
        byte[] bytes;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = stream.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            bytes = out.toByteArray();
        } finally {
            stream.close();
        }

        try {
            Movie decoded = Movie.decodeByteArray(bytes, 0, bytes.length);
            if (decoded != null && decoded.width() > 0 && decoded.height() > 0) {
                movie = decoded;
            }
        } catch (Throwable ignored) {
            // The platform could not decode the animation; the first frame is used below.
            movie = null;
        }
        if (movie == null) {
            firstFrame = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }
    }

    /**
     * True when the stream held a GIF that could be shown.
     */
    public boolean isDecoded() {
        return movie != null || firstFrame != null;
    }

    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        boolean changed = super.setVisible(visible, restart);
        if (restart) {
            startTime = -1;
        }
        if (visible) {
            invalidateSelf();
        } else {
            unscheduleSelf(nextFrame);
        }
        return changed;
    }

    @Override
    public int getIntrinsicWidth() {
        if (movie != null) return movie.width();
        return firstFrame != null ? firstFrame.getWidth() : -1;
    }

    @Override
    public int getIntrinsicHeight() {
        if (movie != null) return movie.height();
        return firstFrame != null ? firstFrame.getHeight() : -1;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (movie != null) {
            long now = SystemClock.uptimeMillis();
            if (startTime < 0) {
                startTime = now;
            }
            int duration = movie.duration();
            movie.setTime(duration > 0 ? (int) ((now - startTime) % duration) : 0);
            canvas.save();
            canvas.translate(bounds.left, bounds.top);
            canvas.scale(bounds.width() / (float) movie.width(), bounds.height() / (float) movie.height());
            movie.draw(canvas, 0, 0, paint);
            canvas.restore();
            if (duration > 0 && isVisible()) {
                scheduleSelf(nextFrame, now + FRAME_DELAY_MILLIS);
            }
        } else if (firstFrame != null) {
            canvas.drawBitmap(firstFrame, null, bounds, paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
