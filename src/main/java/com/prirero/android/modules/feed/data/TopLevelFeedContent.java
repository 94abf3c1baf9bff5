/*
 * Abstract base for top-level feed items such as topics and comments, mapped from JSON by Jackson.
 * It adds supplementary text, attachments, a show-full-text flag, image and video aspect ratios, a
 * video URL, an autoplay flag and the feed channel. showFullText is the only field with a setter.
 * equals and hashCode cover the text, attachments, links, inline blocks, previous page, time and
 * the two flags. The media fields are compared by the subclasses' own equals.
 */
package com.prirero.android.modules.feed.data;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;
import com.prirero.android.models.FeedAttachment;

import java.util.List;

public abstract class TopLevelFeedContent extends BaseFeedContent {
    @JsonProperty("supplementary_text")
    private String supplementaryText;

    @JsonProperty("attachments")
    private List<FeedAttachment> attachments;

    @JsonProperty("show_full_text")
    private boolean showFullText;

    @JsonProperty("image_aspect_ratio")
    private double imageAspectRatio;

    @JsonProperty("video_url")
    private String videoUrl;

    @JsonProperty("video_aspect_ratio")
    private double videoAspectRatio;

    /**
     * Defaults to true, so videos autoplay unless the JSON sets "autoplay_video" to false.
     */
    @JsonProperty("autoplay_video")
    private boolean autoPlayVideo = true;

    @JsonProperty("feed")
    private FeedChannel feedChannel;

    public String getSupplementaryText() {
        return supplementaryText;
    }

    public List<FeedAttachment> getAttachments() {
        return attachments;
    }

    public boolean isShowFullText() {
        return showFullText;
    }

    public void setShowFullText(boolean showFullText) {
        // showFullText is used in equals and hashCode, so flipping it changes both results for
        // this object.
        this.showFullText = showFullText;
    }

    public double getImageAspectRatio() {
        return imageAspectRatio;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public boolean isVideoContent() {
        // A null or empty URL means image content; TopicBlockCreator uses this to choose the image
        // layout.
        return videoUrl != null && !videoUrl.isEmpty();
    }

    public double getVideoAspectRatio() {
        return videoAspectRatio;
    }

    public boolean isAutoPlayVideo() {
        return autoPlayVideo;
    }

    public FeedChannel getFeedChannel() {
        return feedChannel;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact class match means a topic and a comment with identical shared fields are never
        // equal.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        TopLevelFeedContent that = (TopLevelFeedContent) o;
        return isShowFullText() == that.isShowFullText() &&
                Objects.equal(getSupplementaryText(), that.getSupplementaryText()) &&
                Objects.equal(getAttachments(), that.getAttachments()) &&
                Objects.equal(getLinks(), that.getLinks()) &&
                Objects.equal(getInlineBlocks(), that.getInlineBlocks()) &&
                Objects.equal(getPreviousPage(), that.getPreviousPage()) &&
                Objects.equal(getTime(), that.getTime()) && isAutoPlayVideo() == that.isAutoPlayVideo();
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), getSupplementaryText(), getAttachments(), getLinks(), getInlineBlocks(), getPreviousPage(), isShowFullText(), getTime(), isAutoPlayVideo());
    }

}
