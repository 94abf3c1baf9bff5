/*
 * Holds an image block's content as read from JSON: the image URI under "image_uri" and the
 * accessibility text under "content_description". Equality and hashing build on the base content's
 * and add these two fields.
 */
package com.prirero.android.models.block;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;

public class ImageContent extends BlockContent {

    private static final long serialVersionUID = -1175121611405567401L;

    private String imageUri;
    private String contentDescription;

    public String getImageUri() {
        return imageUri;
    }

    @JsonProperty("image_uri")
    public void setImageUri(String imageUri) {
        this.imageUri = imageUri;
    }

    public String getContentDescription() {
        return contentDescription;
    }

    @JsonProperty("content_description")
    public void setContentDescription(String contentDescription) {
        this.contentDescription = contentDescription;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact same runtime class, so a subclass instance never equals an
        // ImageContent.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        final ImageContent that = (ImageContent) o;
        // Guava's Objects.equal is null-safe, so two null URIs or two null descriptions count as
        // equal.
        return Objects.equal(this.getImageUri(), that.getImageUri())
                && Objects.equal(this.getContentDescription(), that.getContentDescription());
    }

    @Override
    public int hashCode() {
        // Mixes the base hash with both fields, so objects that are equal here also produce equal
        // hashes.
        return Objects.hashCode(super.hashCode(), getImageUri(), getContentDescription());
    }
}
