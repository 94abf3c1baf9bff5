package com.prirero.android.ui.elements.gif;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * Image loading listener that treats a load completed without a bitmap as a failure, so
 * onProperLoadingComplete always gets a bitmap.
 */
public abstract class NoBitmapFailingLoadingListener extends SimpleImageLoadingListener {

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        if (loadedImage == null) {
            onLoadingFailed(imageUri, view, new FailReason(FailReason.FailType.DECODING_ERROR, null));
        } else {
            onProperLoadingComplete(imageUri, view, loadedImage);
        }
    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
    }

    public abstract void onProperLoadingComplete(String imageUri, View view, Bitmap loadedImage);
}
