package com.prirero.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/**
 * Blurs what a view shows, e.g. to show the screen behind a lock as a blurred background. The
 * snapshot is scaled down first (which also speeds up the blur), then blurred with a stack blur.
 */
public final class BlurKit {

    private static BlurKit instance;

    private BlurKit() {
    }

    /** Makes the instance; the context is not kept. */
    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new BlurKit();
        }
    }

    /**
     * @throws IllegalStateException when init was not called
     */
    public static synchronized BlurKit getInstance() {
        if (instance == null) {
            throw new IllegalStateException("BlurKit.init(Context) was not called");
        }
        return instance;
    }

    /**
     * @param radius    blur radius in pixels of the scaled snapshot (1..25)
     * @param downscale the snapshot's scale, e.g. 0.3 for 30%
     * @throws IllegalArgumentException when the view is missing or not laid out, or the arguments
     *                                  are out of range
     */
    public Bitmap fastBlur(View view, int radius, float downscale) {
        if (view == null) {
            throw new IllegalArgumentException("No view to blur");
        }
        if (radius < 1 || radius > 25) {
            throw new IllegalArgumentException("Radius must be within 1..25: " + radius);
        }
        if (downscale <= 0f || downscale > 1f) {
            throw new IllegalArgumentException("Downscale must be within (0, 1]: " + downscale);
        }
        int width = Math.round(view.getWidth() * downscale);
        int height = Math.round(view.getHeight() * downscale);
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("The view has no size yet");
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(downscale, downscale);
        view.draw(canvas);
        return stackBlur(bitmap, radius);
    }

    /** Blurs the bitmap in place: a box blur run three times in each direction. */
    private static Bitmap stackBlur(Bitmap bitmap, int radius) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] buffer = new int[pixels.length];
        for (int pass = 0; pass < 3; pass++) {
            boxBlur(pixels, buffer, w, h, radius, true);
            boxBlur(buffer, pixels, w, h, radius, false);
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    private static void boxBlur(int[] in, int[] out, int w, int h, int radius, boolean horizontal) {
        int lines = horizontal ? h : w;
        int length = horizontal ? w : h;
        for (int line = 0; line < lines; line++) {
            long a = 0, r = 0, g = 0, b = 0;
            int count = 0;
            for (int i = -radius; i <= radius; i++) {
                int p = in[index(line, clamp(i, length), w, horizontal)];
                a += p >>> 24; r += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff;
                count++;
            }
            for (int i = 0; i < length; i++) {
                out[index(line, i, w, horizontal)] = (int) (a / count) << 24 | (int) (r / count) << 16
                        | (int) (g / count) << 8 | (int) (b / count);
                int leaving = in[index(line, clamp(i - radius, length), w, horizontal)];
                int entering = in[index(line, clamp(i + radius + 1, length), w, horizontal)];
                a += (entering >>> 24) - (leaving >>> 24);
                r += ((entering >> 16) & 0xff) - ((leaving >> 16) & 0xff);
                g += ((entering >> 8) & 0xff) - ((leaving >> 8) & 0xff);
                b += (entering & 0xff) - (leaving & 0xff);
            }
        }
    }

    private static int clamp(int i, int length) {
        return i < 0 ? 0 : (i >= length ? length - 1 : i);
    }

    private static int index(int line, int i, int w, boolean horizontal) {
        return horizontal ? line * w + i : i * w + line;
    }
}
