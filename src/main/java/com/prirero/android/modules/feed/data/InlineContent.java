/*
 * Holds an inline item nested inside feed content, mapped from JSON by Jackson: avatar, message,
 * nesting level, and an optional image and video with their aspect ratios. A video counts as
 * present only when its URL is non-null and non-empty. equals compares these fields and several
 * inherited ones (time, links, inline blocks, previous page). hashCode uses only fields that
 * equals also checks, so equal items hash alike.
 */
package com.prirero.android.modules.feed.data;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;

public class InlineContent extends BaseFeedContent {


    @JsonProperty("avatar_url")
    private String avatarUrl;

    @JsonProperty("message")
    private String message;

    private static final long serialVersionUID = 9023964618967967040L;
    /**
     * Starts at 1, so a JSON object without "level" keeps level 1 instead of 0.
     */
    @JsonProperty("level")
    private int level = 1;

    @JsonProperty("image_url")
    private String imageUrl;

    @JsonProperty("video_url")
    private String videoUrl;

    /**
     * Both aspect ratios stay 0.0 when absent from the JSON.
     */
    @JsonProperty("image_aspect_ratio")
    private double imageAspectRatio;

    @JsonProperty("video_aspect_ratio")
    private double videoAspectRatio;

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getMessage() {
        return message;
    }

    public int getLevel() {
        return level;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public double getVideoAspectRatio() {
        return videoAspectRatio;
    }

    public double getImageAspectRatio() {
        return imageAspectRatio;
    }

    public boolean isVideoContent() {
        // Null and "" both mean no video, so callers need not check for null themselves.
        return videoUrl != null && !videoUrl.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact class match keeps subclasses from comparing equal to this type.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        InlineContent that = (InlineContent) o;
        return getLevel() == that.getLevel() &&
                getImageAspectRatio() == that.getImageAspectRatio() &&
                Objects.equal(getAvatarUrl(), that.getAvatarUrl()) &&
                Objects.equal(getTime(), that.getTime()) &&
                Objects.equal(getMessage(), that.getMessage()) &&
                Objects.equal(getLinks(), that.getLinks()) &&
                Objects.equal(getInlineBlocks(), that.getInlineBlocks()) &&
                Objects.equal(getPreviousPage(), that.getPreviousPage()) &&
                Objects.equal(getImageUrl(), that.getImageUrl()) &&
                Objects.equal(getVideoUrl(), that.getVideoUrl()) &&
                getVideoAspectRatio() == that.getVideoAspectRatio();
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), getAvatarUrl(), getTime(), getMessage(), getLinks(), getInlineBlocks(), getPreviousPage(), getLevel(), getImageUrl(), getImageAspectRatio());
    }
}
