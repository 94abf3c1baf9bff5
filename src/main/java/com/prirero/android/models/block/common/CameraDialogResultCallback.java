/*
 * Receives the camera dialog's result and writes it into the AttachmentBlockCreator reached
 * through the permission callback, then asks the creator to show a preview. The isVideoPost flag
 * is set first on each path, so it matches the preview that follows.
 */
package com.prirero.android.models.block.common;

import android.graphics.Bitmap;
import android.net.Uri;

import com.prirero.android.fragments.dialogs.feed.CameraDialogCallbacks;

class CameraDialogResultCallback implements CameraDialogCallbacks {
    final CameraPermissionCallback permissionCallback;

    CameraDialogResultCallback(CameraPermissionCallback permissionCallback) {
        this.permissionCallback = permissionCallback;
    }

    @Override
    public void onImageAvailable(Uri imageUri) {
        permissionCallback.creator.viewHolder.isVideoPost = false;
        // The image URI is stored on the creator, and the preview is then drawn from that stored
        // value.
        permissionCallback.creator.imageUri = imageUri;
        permissionCallback.creator.showPreviewImage(permissionCallback.creator.imageUri);
    }

    @Override
    public void onVideoAvailable(Uri contentUrl, Bitmap bitmap) {
        permissionCallback.creator.viewHolder.isVideoPost = true;
        // Video data goes on the view holder instead, and the preview gets the URI's path rather
        // than the URI.
        permissionCallback.creator.viewHolder.videoUri = contentUrl;
        permissionCallback.creator.viewHolder.videoThumbnail = bitmap;
        permissionCallback.creator.placePreviewVideo(contentUrl.getPath());
    }
}
