/*
 * Lets a form block carry one photo or video. setupBlockView wires the camera, gallery and remove
 * buttons and rebuilds the preview from two places: the video state on the view holder and the
 * photo URI on the creator. Both picker buttons go through openCameraDialog, which passes the
 * content's accepted media types and video length limit, with a CameraPermissionCallback, to
 * PermissionHelper.ensurePermissions for the camera and storage permissions. removeAttachment
 * clears both places, and the holder's getInputValue reads them back with the video first.
 */
package com.prirero.android.models.block.common;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirero.android.PrireRoApplication;
import com.prirero.android.R;
import com.prirero.android.fragments.dialogs.feed.CameraDialogFragment;
import com.prirero.android.models.block.BlockCreator;
import com.prirero.android.models.block.NewBlockCreator;
import com.prirero.android.utils.PermissionHelper;

import java.io.File;

/**
 * A block to attach a photo (or a short video) to a form: the camera and gallery buttons open the
 * camera dialog once the camera and storage permissions are granted; the picked media is shown as
 * a preview with a remove button. The block's input value is the URI of the attached media.
 */
public class AttachmentBlockCreator extends NewBlockCreator<AttachmentContent, AttachmentBlockCreator.AttachmentViewHolder> {

    /**
     * Read statically by the permission callback (for the current activity).
     */
    static final PrireRoApplication app = PrireRoApplication.getInstance();

    /**
     * The attached photo, held on the creator rather than on the view holder; getInputValue
     * reaches it through the holder's linked creator, and null means no photo.
     */
    Uri imageUri;

    /**
     * Package-private: creators are built by the block infos of this package, such as
     * AttachmentBlockInfo.
     */
    AttachmentBlockCreator() {
    }

    @Override
    public AttachmentBlockCreator setupBlockView() {
        super.setupBlockView();

        // Links the holder back to this creator so that getInputValue can read imageUri.
        viewHolder.setBlockCreator(this);
        AttachmentContent content = getBlockContent();
        // An empty icon URL falls back to the platform's camera or gallery drawable.
        loadIcon(content.getCameraIconUrl(), viewHolder.cameraButton, android.R.drawable.ic_menu_camera);
        loadIcon(content.getGalleryIconUrl(), viewHolder.galleryButton, android.R.drawable.ic_menu_gallery);

        viewHolder.cameraButton.setOnClickListener(v -> openCameraDialog());
        viewHolder.galleryButton.setOnClickListener(v -> openCameraDialog());
        viewHolder.removeButton.setOnClickListener(v -> removeAttachment());

        // The video takes precedence over the photo, but only when its URI is set: isVideoPost
        // true with a null videoUri falls through to imageUri, and with neither the preview is
        // hidden.
        if (viewHolder.isVideoPost && viewHolder.videoUri != null) {
            placePreviewVideo(viewHolder.videoUri.getPath());
        } else if (imageUri != null) {
            showPreviewImage(imageUri);
        } else {
            hidePreview();
        }

        return this;
    }

    private void loadIcon(String url, ImageView view, int fallback) {
        if (TextUtils.isEmpty(url)) {
            view.setImageResource(fallback);
        } else {
            getImageLoader().displayImage(url, view, noCacheOptions);
        }
    }

    private void openCameraDialog() {
        // The dialog is opened from the application's current activity, not from this block's
        // views; the activity is captured now and handed to the callback with the arguments.
        Activity activity = app.getCurrentActivity();
        Bundle extras = new Bundle();
        extras.putStringArrayList(CameraDialogFragment.MEDIA_SUPPORTED_TYPES_ARG, getBlockContent().getSupportedTypes());
        extras.putInt(CameraDialogFragment.MAX_VIDEO_RECORDING_LENGTH_ARG, getBlockContent().getVideoMaxLength());
        PermissionHelper.ensurePermissions(new CameraPermissionCallback(this, extras, activity),
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Shows the picked photo in the preview, with the photo's remove label.
     */
    void showPreviewImage(Uri uri) {
        // A null URI means no photo, so the preview is cleared instead of loading an empty image.
        if (uri == null) {
            hidePreview();
            return;
        }
        getImageLoader().displayImage(uri.toString(), viewHolder.previewImage, noCacheOptions);
        showPreview(getBlockContent().getRemovePhotoLabel());
    }

    /**
     * Shows the recorded video's thumbnail (taken by the camera dialog) in the preview.
     */
    void placePreviewVideo(String videoPath) {
        // A thumbnail on the holder wins; otherwise the path is turned into a file URI for the
        // image loader; with neither, only the container and the remove button are shown.
        if (viewHolder.videoThumbnail != null) {
            viewHolder.previewImage.setImageBitmap(viewHolder.videoThumbnail);
        } else if (videoPath != null) {
            getImageLoader().displayImage(Uri.fromFile(new File(videoPath)).toString(), viewHolder.previewImage, noCacheOptions);
        }
        showPreview(getBlockContent().getRemoveVideoLabel());
    }

    private void showPreview(String removeLabel) {
        viewHolder.previewContainer.setVisibility(View.VISIBLE);
        // An empty photo or video label falls back to the content's general remove label.
        String label = TextUtils.isEmpty(removeLabel) ? getBlockContent().getRemoveLabel() : removeLabel;
        viewHolder.removeButton.setText(label);
        viewHolder.removeButton.setVisibility(View.VISIBLE);
    }

    private void hidePreview() {
        // Dropping the drawable keeps an old image from showing when the preview is made visible
        // again.
        viewHolder.previewImage.setImageDrawable(null);
        viewHolder.previewContainer.setVisibility(View.GONE);
        viewHolder.removeButton.setVisibility(View.GONE);
    }

    private void removeAttachment() {
        // Clears the photo on the creator and the video state on the holder, so getInputValue
        // returns null afterwards.
        imageUri = null;
        viewHolder.isVideoPost = false;
        viewHolder.videoUri = null;
        viewHolder.videoThumbnail = null;
        hidePreview();
    }

    public static class AttachmentViewHolder extends BlockCreator.BlockViewHolder {

        /**
         * Video state on the holder: read by setupBlockView and getInputValue and cleared by
         * removeAttachment.
         */
        public boolean isVideoPost;
        public Uri videoUri;
        public Bitmap videoThumbnail;

        final ImageView cameraButton;
        final ImageView galleryButton;
        final View previewContainer;
        final ImageView previewImage;
        final TextView removeButton;

        public AttachmentViewHolder(ViewGroup viewGroup) {
            super(viewGroup);
            cameraButton = (ImageView) viewGroup.findViewById(R.id.attachment_camera);
            galleryButton = (ImageView) viewGroup.findViewById(R.id.attachment_gallery);
            previewContainer = viewGroup.findViewById(R.id.attachment_preview_container);
            previewImage = (ImageView) viewGroup.findViewById(R.id.attachment_preview);
            removeButton = (TextView) viewGroup.findViewById(R.id.attachment_remove);
        }

        /**
         * The attached video's URI for a video post, else the photo's URI, as a string; null when
         * nothing is attached.
         */
        @Override
        public Object getInputValue() {
            // Same precedence as the preview: a video post counts only once its URI is set.
            if (isVideoPost && videoUri != null) {
                return videoUri.toString();
            }
            BlockCreator creator = getBlockCreator();
            // If the linked creator is not an AttachmentBlockCreator, there is no photo to read
            // and the value is null.
            Uri imageUri = creator instanceof AttachmentBlockCreator ? ((AttachmentBlockCreator) creator).imageUri : null;
            return imageUri != null ? imageUri.toString() : null;
        }
    }
}
