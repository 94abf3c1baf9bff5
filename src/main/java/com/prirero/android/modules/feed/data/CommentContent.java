/*
 * Holds a comment feed item mapped from JSON by Jackson: the author's position and company, avatar
 * URL, message and image URL, on top of the shared top-level fields. equals needs the same
 * concrete class, equal superclass state, these fields, and the inherited image aspect ratio,
 * video URL and video aspect ratio. hashCode combines only fields that equals also compares, so
 * equal comments always hash alike.
 */
package com.prirero.android.modules.feed.data;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;

public class CommentContent extends TopLevelFeedContent {

    @JsonProperty("position")
    private String position;
    @JsonProperty("company")
    private String company;

    @JsonProperty("avatar_url")
    private String avatarUrl; //url - user avatar

    @JsonProperty("message")
    private String message;

    /**
     * The JSON "image_url" value lands in this field, which getCommentImageUrl returns.
     */
    @JsonProperty("image_url")
    private String commentImageUrl;



    public String getPosition() {
        return position;
    }

    public String getCompany() {
        return company;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getMessage() {
        return message;
    }

    public String getCommentImageUrl() {
        return commentImageUrl;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because the classes must match exactly, a subclass instance is never equal to a plain
        // CommentContent.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        CommentContent that = (CommentContent) o;
        return super.equals(o) &&
                getImageAspectRatio() == that.getImageAspectRatio() &&
                Objects.equal(getPosition(), that.getPosition()) &&
                Objects.equal(getCompany(), that.getCompany()) &&
                Objects.equal(getAvatarUrl(), that.getAvatarUrl()) &&
                Objects.equal(getMessage(), that.getMessage()) &&
                Objects.equal(getCommentImageUrl(), that.getCommentImageUrl()) &&
                Objects.equal(getVideoUrl(), that.getVideoUrl()) &&
                Objects.equal(getVideoAspectRatio(), that.getVideoAspectRatio()) ;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), getPosition(), getCompany(), getAvatarUrl(), getMessage(), getCommentImageUrl(), getImageAspectRatio());
    }
}
