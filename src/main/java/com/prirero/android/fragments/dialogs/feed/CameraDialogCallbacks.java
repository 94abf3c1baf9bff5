package com.prirero.android.fragments.dialogs.feed;

import android.graphics.Bitmap;
import android.net.Uri;

/**
 * Receives what the user captured in CameraDialogFragment.
 */
public interface CameraDialogCallbacks {

    /**
     * A photo was taken and accepted.
     *
     * @param imageUri the saved photo
     */
    void onImageAvailable(Uri imageUri);

    /**
     * A video was recorded, accepted and compressed.
     *
     * @param videoUri  the compressed video
     * @param thumbnail a frame of the video for the preview
     */
    void onVideoAvailable(Uri videoUri, Bitmap thumbnail);
}
