/*
 * Holds a topic post mapped from JSON by Jackson: description, image URL, like and comment counts,
 * whether the viewer has liked it, and flags for editing, liking and commenting. Counts default to
 * 0 and flags to false when the JSON omits them. TopicBlockCreator reads the description, image
 * URL and inherited video fields when it builds the view. equals adds these fields plus the
 * inherited image and video fields to the superclass comparison. hashCode uses only fields that
 * equals also checks, so equal topics hash alike.
 */
package com.prirero.android.modules.feed.data;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;

public class TopicContent extends TopLevelFeedContent {
    @JsonProperty("description")
    private String description;

    @JsonProperty("image_url")
    private String imageUrl;

    @JsonProperty("likes_count")
    private int likesCount;

    @JsonProperty("comments_count")
    private int commentsCount;

    /**
     * Filled from the JSON "liked" key; the Java name differs from the key.
     */
    @JsonProperty("liked")
    private boolean isLiked;

    @JsonProperty("can_edit")
    private boolean canEdit;

    @JsonProperty("can_like")
    private boolean canLike;

    @JsonProperty("can_comment")
    private boolean canComment;

    public String getDescription() {
        return description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int getLikesCount() {
        return likesCount;
    }

    public int getCommentsCount() {
        return commentsCount;
    }

    public boolean isLiked() {
        return isLiked;
    }

    public boolean isCanEdit() {
        return canEdit;
    }

    public boolean isCanLike() {
        return canLike;
    }

    public boolean isCanComment() {
        return canComment;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Superclass equality is checked first, so the text, attachment and flag fields must
        // already match before these are compared.
        if (!super.equals(o)) return false;
        TopicContent that = (TopicContent) o;
        return getLikesCount() == that.getLikesCount() &&
                getCommentsCount() == that.getCommentsCount() &&
                isLiked() == that.isLiked() &&
                isCanEdit() == that.isCanEdit() &&
                isCanLike() == that.isCanLike() &&
                isCanComment() == that.isCanComment() &&
                getImageAspectRatio() == that.getImageAspectRatio() &&
                Objects.equal(getDescription(), that.getDescription()) &&
                Objects.equal(getImageUrl(), that.getImageUrl()) &&
                Objects.equal(getVideoUrl(), that.getVideoUrl()) &&
                getVideoAspectRatio() == that.getVideoAspectRatio();
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), getDescription(), getImageUrl(), getLikesCount(), getCommentsCount(), isLiked(), isCanEdit(), isCanLike(), isCanComment(), getImageAspectRatio());
    }
}
