/*
 * Holds a list row's content as read from JSON: the subtitle under "subtitle" and the right-hand
 * image URI under "right_image_uri". Equality and hashing build on the base content's and add
 * these two fields.
 */
package com.prirero.android.models.block;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;

public class ListRowBlockContent extends BlockContent {

    private static final long serialVersionUID = -8042751380221070836L;

    private String subtitleText;
    private String rightImageUri;

    public String getSubtitleText() {
        return subtitleText;
    }

    @JsonProperty("subtitle")
    public void setSubtitleText(String subtitleText) {
        this.subtitleText = subtitleText;
    }

    public String getRightImageUri() {
        return rightImageUri;
    }

    @JsonProperty("right_image_uri")
    public void setRightImageUri(String rightImageUri) {
        this.rightImageUri = rightImageUri;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // An exact class match is required, so a subclass instance is never equal to a
        // ListRowBlockContent.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        final ListRowBlockContent that = (ListRowBlockContent) o;
        // Guava's Objects.equal treats two nulls as equal, so rows with no subtitle or no image
        // still compare equal on that field.
        return Objects.equal(this.getSubtitleText(), that.getSubtitleText())
                && Objects.equal(this.getRightImageUri(), that.getRightImageUri());
    }

    @Override
    public int hashCode() {
        // Combines the base hash with both fields so equal rows hash alike.
        return Objects.hashCode(super.hashCode(), getSubtitleText(), getRightImageUri());
    }
}
