/*
 * Holds the settings of an attachment block, filled by Jackson through the annotated setters and
 * fields: the attachment URL, the camera and gallery icon URLs, three removal labels, a maximum
 * video length and the accepted media types. Fields left out of the JSON keep their defaults:
 * empty labels, a 15-second video limit and an image-only type list. Equality and hashing both
 * build on the base class result and use the same four fields, so the two stay consistent.
 */
package com.prirero.android.models.block.common;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;
import com.prirero.android.models.block.BlockContent;

import java.util.ArrayList;
import java.util.Arrays;

public class AttachmentContent extends BlockContent {

    /**
     * Values that the supported_types list is expected to hold; the default list contains only
     * IMAGE_MEDIA_TYPE.
     */
    public static final String IMAGE_MEDIA_TYPE = "image";
    public static final String VIDEO_MEDIA_TYPE = "video";

    private static final int DEFAULT_MAX_VIDEO_LENGTH_SEC = 15;
    private static final long serialVersionUID = 5484107651145753207L;
    private String mUrl;
    private String mCameraIconUrl;
    private String mGalleryIconUrl;
    /**
     * The labels start empty rather than null, so callers get a string even when the JSON has no
     * matching key.
     */
    private String removeLabel = "";
    private String removePhotoLabel = "";
    private String removeVideoLabel = "";

    /**
     * Read straight into the field from video_max_length; it has a getter but no setter, and is 15
     * when the key is absent.
     */
    @JsonProperty("video_max_length")
    private int videoMaxLength = DEFAULT_MAX_VIDEO_LENGTH_SEC;
    /**
     * With no supported_types key the list holds only "image", so video is not among the defaults.
     */
    @JsonProperty("supported_types")
    private ArrayList<String> supportedTypes = new ArrayList<>(Arrays.asList(IMAGE_MEDIA_TYPE));

    public String getUrl() {
        return mUrl;
    }

    @JsonProperty("url")
    public void setUrl(String mUrl) {
        this.mUrl = mUrl;
    }

    public String getRemoveLabel() {
        return removeLabel;
    }

    @JsonProperty("label_remove")
    public void setRemoveLabel(String removeLabel) {
        this.removeLabel = removeLabel;
    }

    @JsonProperty("label_remove_photo")
    public void setRemovePhotoLabel(String removePhotoLabel) {
        this.removePhotoLabel = removePhotoLabel;
    }

    public String getRemovePhotoLabel() {
        return removePhotoLabel;
    }

    @JsonProperty("label_remove_video")
    public void setRemoveVideoLabel(String removeVideoLabel) {
        this.removeVideoLabel = removeVideoLabel;
    }

    public String getRemoveVideoLabel() {
        return removeVideoLabel;
    }


    public String getCameraIconUrl() {
        return mCameraIconUrl;
    }

    @JsonProperty("icon_camera")
    public void setCameraIconUrl(String mCameraIconUrl) {
        this.mCameraIconUrl = mCameraIconUrl;
    }

    public String getGalleryIconUrl() {
        return mGalleryIconUrl;
    }

    @JsonProperty("icon_gallery")
    public void setGalleryIconUrl(String mGalleryIconUrl) {
        this.mGalleryIconUrl = mGalleryIconUrl;
    }

    public int getVideoMaxLength() {
        return videoMaxLength;
    }

    /**
     * Returns the list itself, not a copy, so any change a caller makes also changes this content.
     */
    public ArrayList<String> getSupportedTypes() {
        return supportedTypes;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        AttachmentContent that = (AttachmentContent) o;
        return Objects.equal(mUrl, that.mUrl) &&
                Objects.equal(mCameraIconUrl, that.mCameraIconUrl) &&
                Objects.equal(mGalleryIconUrl, that.mGalleryIconUrl) &&
                Objects.equal(removeLabel, that.removeLabel);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, together with the base hash.
        return Objects.hashCode(super.hashCode(), mUrl, mCameraIconUrl, mGalleryIconUrl, removeLabel);
    }
}
