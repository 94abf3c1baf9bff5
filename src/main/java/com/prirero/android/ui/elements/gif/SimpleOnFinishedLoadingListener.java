/*
 * Adapts the Universal Image Loader listener so that failure, completion and cancellation all call
 * the single onLoadingFinished, while the start callback does nothing. Subclasses cannot tell
 * which of the three outcomes happened, because the image, URI and fail reason are discarded.
 */
package com.prirero.android.ui.elements.gif;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public abstract class SimpleOnFinishedLoadingListener implements ImageLoadingListener {
    @Override public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        onLoadingFinished();
    }

    @Override public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        onLoadingFinished();
    }

    @Override public void onLoadingCancelled(String imageUri, View view) {
        onLoadingFinished();
    }

    public abstract void onLoadingFinished();

    @Override public void onLoadingStarted(String imageUri, View view) {}
}
