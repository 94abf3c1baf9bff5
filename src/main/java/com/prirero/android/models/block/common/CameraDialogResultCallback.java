package com.prirero.android.models.block.common;

import android.graphics.Bitmap;
import android.net.Uri;

import com.prirero.android.fragments.dialogs.feed.CameraDialogCallbacks;

/**
 * Receives the camera dialog's result and writes it into the creator's view holder and fields for
 * the preview.
 */
class CameraDialogResultCallback implements CameraDialogCallbacks {
    final CameraPermissionCallback outer;

    CameraDialogResultCallback(CameraPermissionCallback outer) {
        this.outer = outer;
    }

    @Override
    public void onImageAvailable(Uri imageUri) {
        outer.creator.viewHolder.isVideoPost = false;
        // Stores the URI first, then previews from the stored field.
        outer.creator.imageUri = imageUri;
        outer.creator.showPreviewImage(outer.creator.imageUri);
    }

    @Override
    public void onVideoAvailable(Uri contentUrl, Bitmap bitmap) {
        outer.creator.viewHolder.isVideoPost = true;
        outer.creator.viewHolder.videoUri = contentUrl;
        outer.creator.viewHolder.videoThumbnail = bitmap;
        // The preview uses only the URI path; the thumbnail bitmap is kept on the view holder.
        outer.creator.placePreviewVideo(contentUrl.getPath());
    }
}
