/*
 * Loads an animated GIF from a URL on a background task and shows it in an ImageView, keeping two
 * static weak maps per view: the most recent task and the most recently requested URL.
 * displayImage starts the task and then records both. The success and failure callbacks first
 * check that the finishing task is still the one recorded for its view, so a later request for the
 * same view overrides an earlier one. cancelDisplayTask removes and cancels the recorded task, and
 * getLoadingUriForView reads the recorded URL.
 */
package com.prirero.android.ui.elements.gif;

import android.widget.ImageView;

import com.google.common.base.Strings;
import com.hipmob.gifanimationdrawable.GifAnimationDrawable;
import com.prirero.android.api.UrlLoader;
import com.prirero.android.concurrent.AsyncTask;
import com.prirero.android.utils.PrireRoLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.WeakHashMap;

public final class GifImageLoader {
    /**
     * Holds the latest task per view; the callbacks compare against this entry by identity to tell
     * whether they are still current.
     */
    private static WeakHashMap<ImageView,AsyncTask<Void,Void,GifAnimationDrawable>> ImageViewsWithLoadingTasks = new WeakHashMap<>();
    private static WeakHashMap<ImageView,String> ImageViewsWithGifs = new WeakHashMap<>();
    protected static final String TAG = GifImageLoader.class.getSimpleName();

    private GifImageLoader() {
    }

    public static void displayImage(final String gifUrl, final ImageView imageView) {
        displayImage(gifUrl, imageView, null);
    }

    public static String getLoadingUriForView(final ImageView view) {
        // Returns "" rather than null when the view has no recorded URL.
        return Strings.nullToEmpty(ImageViewsWithGifs.get(view));
    }

    public static void cancelDisplayTask(final ImageView view) {
        // Only the task entry is removed here; the recorded URL stays, so getLoadingUriForView
        // still returns it after a cancel.
        AsyncTask<Void,Void,GifAnimationDrawable> task = ImageViewsWithLoadingTasks.remove(view);
        if (task != null) {
            task.cancel(true);
        }
    }

    public static void displayImage(final String gifUrl, final ImageView imageView,
                                    final GifLoadingListener listener) {
        AsyncTask<Void,Void,GifAnimationDrawable> task = new AsyncTask<Void,Void,GifAnimationDrawable>() {
            @Override
            protected GifAnimationDrawable doInBackground(Void... ignored) throws IOException {
                InputStream input = getInputStream(gifUrl);
                GifAnimationDrawable drawable = new GifAnimationDrawable(input, true);
                // An undecodable stream becomes an IOException instead of a drawable, so nothing
                // half-decoded reaches the view.
                if (!drawable.isDecoded()) {
                    throw new IOException("Unable to decode gif image");
                }
                return drawable;
            }

            @Override
            protected void onError(Throwable e) {
                PrireRoLog.e(TAG, "Unable to load gif image from url: " + gifUrl, e);
                // only forget the url if the view has not been reassigned to another gif meanwhile
                if (gifUrl != null && gifUrl.equals(ImageViewsWithGifs.get(imageView))) {
                    ImageViewsWithGifs.remove(imageView);
                }
                // A cancelled or replaced task still logs and clears its url above, but the listener
                // is not told.
                if (isCancelled() || ImageViewsWithLoadingTasks.get(imageView) != this) {
                    return;
                }
                if (listener != null) {
                    listener.onLoadingFailed(gifUrl, imageView);
                }
            }

            @Override
            protected void onSuccess(GifAnimationDrawable drawable) {
                // Example: displayImage(A, v) then displayImage(B, v) replaces A's entry with B's
                // task, so A's result is dropped even if it finishes after B.
                if (isCancelled() || ImageViewsWithLoadingTasks.get(imageView) != this) {
                    return;
                }
                imageView.setImageDrawable(drawable);
                // The restart flag starts the animation from its first frame once the drawable is
                // attached.
                drawable.setVisible(true, true);
                if (listener != null) {
                    listener.onLoadingComplete(gifUrl, imageView, drawable);
                }
            }
        };
        task.execute();
        // These puts replace any earlier entries for the view, and that is what makes older tasks'
        // callbacks return early.
        ImageViewsWithLoadingTasks.put(imageView, task);
        ImageViewsWithGifs.put(imageView, gifUrl);
    }

    private static InputStream getInputStream(String gifUrl) throws IOException {
        return new UrlLoader(gifUrl).getInputStream();
    }

    public interface GifLoadingListener {
        void onLoadingFailed(String imageUri, ImageView view);
        void onLoadingComplete(String imageUri, ImageView view, GifAnimationDrawable drawable);
    }
}
