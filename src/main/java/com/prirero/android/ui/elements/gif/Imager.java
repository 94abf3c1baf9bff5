/*
 * Gives one way to show an image URL in an ImageView. URLs ending in ".gif" go to GifImageLoader
 * and all others go to the shared Universal Image Loader instance. Both paths adapt their
 * callbacks to a single PrireRoLoadingListener, which logs any exception thrown by the caller's
 * code instead of letting it propagate. Cancelling and the loaded-URL query consult both loaders,
 * because a view may have been used by either one.
 */
package com.prirero.android.ui.elements.gif;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.google.common.base.Strings;
import com.hipmob.gifanimationdrawable.GifAnimationDrawable;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.prirero.android.utils.PrireRoLog;
import com.prirero.android.utils.UrlUtils;

public final class Imager {
    protected static final ImageLoader imageLoader = ImageLoader.getInstance();
    protected static final String TAG = Imager.class.getSimpleName();

    private Imager() {
    }

    public static boolean isUrlLoaded(final ImageView view, final String url) {
        if (Strings.isNullOrEmpty(url)) {
            return false;
        }
        String loadingURL = getLoadingUrl(view);
        return url.equalsIgnoreCase(loadingURL);
    }

    private static String getLoadingUrl(final ImageView view) {
        String loadingURL = imageLoader.getLoadingUriForView(view);
        String loadingURLfromGif = GifImageLoader.getLoadingUriForView(view);
        // The static loader's URL wins when it is non-empty; otherwise the GIF loader's value is
        // used, which is "" when nothing is recorded.
        return Strings.isNullOrEmpty(loadingURL) ? loadingURLfromGif : loadingURL;
    }

    public static void cancelDisplayTask(final ImageView view) {
        imageLoader.cancelDisplayTask(view);
        GifImageLoader.cancelDisplayTask(view);
    }

    public static void displayImage(final String url, final ImageView view) {
        displayImage(url, view, null);
    }

    public static void displayImage(final String url, final ImageView iconView, final PrireRoLoadingListener prireRoListener) {
        if (isImageStatic(url)) {
            imageLoader.displayImage(url, iconView, new NoBitmapFailingLoadingListener() {
                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason fail) {
                    if (prireRoListener == null) {
                        return;
                    }
                    prireRoListener.handleLoadingFailed(imageUri, (ImageView) view);
                }

                @Override
                public void onProperLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    if (prireRoListener == null) {
                        return;
                    }
                    // The static path fills the bitmap argument and passes a null drawable; the
                    // GIF path below does the reverse.
                    prireRoListener.handleLoadingComplete(imageUri, iconView, loadedImage, null);
                }
            });
        } else {
            GifImageLoader.displayImage(url, iconView, new GifImageLoader.GifLoadingListener() {
                @Override
                public void onLoadingFailed(String imageUri, ImageView view) {
                    if (prireRoListener == null) {
                        return;
                    }
                    prireRoListener.handleLoadingFailed(imageUri, view);
                }

                @Override
                public void onLoadingComplete(String imageUri, ImageView view, GifAnimationDrawable drawable) {
                    if (prireRoListener == null) {
                        return;
                    }
                    prireRoListener.handleLoadingComplete(imageUri, iconView, null, drawable);
                }
            });
        }
    }

    private static boolean isImageStatic(final String url) {
        String cleanUrl = UrlUtils.removeTrailingSlash(url);
        // The match is case-sensitive and checks only the end of the string, so "x/a.GIF" or
        // "x/a.gif?v=2" take the static loader.
        return !cleanUrl.endsWith(".gif");
    }

    /**
     * Only Imager calls the private handle methods, and each one wraps the subclass callback in a
     * catch-all that logs the exception.
     */
    public static abstract class PrireRoLoadingListener {
        private void handleLoadingFailed(final String url, final ImageView view) {
            try {
                onLoadingFailed(url, view);
            } catch (Exception e) {
                PrireRoLog.e(TAG, "Error at proccesing fail of loading image", e);
            }
        }

        private void handleLoadingComplete(final String url,
                                           final ImageView view,
                                           final Bitmap loadedImage,
                                           final GifAnimationDrawable loadedDrawable) {
            try {
                onLoadingComplete(url, view, loadedImage, loadedDrawable);
            } catch (Exception e) {
                PrireRoLog.e(TAG, "Error at proccesing of source items", e);
            }
        }

        public abstract void onLoadingFailed(final String imageUri, final ImageView view);
        public abstract void onLoadingComplete(final String imageUri,
                                               final ImageView view,
                                               final Bitmap loadedBitmap,
                                               final GifAnimationDrawable loadedDrawable);
    }
}
