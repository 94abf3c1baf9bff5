/*
 * Holds a list block's content as read from JSON: the title image URI under "title_image_uri" and
 * the right button label under "right_button". Equality and hashing build on the base content's
 * and add these two fields.
 */
package com.prirero.android.models.block;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;

public class ListContent extends BlockContent {

    private static final long serialVersionUID = 545444096939083601L;

    private String titleImageUri;
    private String rightButtonText;

    public String getTitleImageUri() {
        return titleImageUri;
    }

    @JsonProperty("title_image_uri")
    public void setTitleImageUri(String titleImageUri) {
        this.titleImageUri = titleImageUri;
    }

    public String getRightButtonText() {
        return rightButtonText;
    }

    @JsonProperty("right_button")
    public void setRightButtonText(String rightButtonText) {
        this.rightButtonText = rightButtonText;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact same runtime class, so subclass instances never compare equal to a
        // ListContent.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        final ListContent that = (ListContent) o;
        // Null-safe comparison, so two null values for the same field count as equal.
        return Objects.equal(this.getTitleImageUri(), that.getTitleImageUri())
                && Objects.equal(this.getRightButtonText(), that.getRightButtonText());
    }

    @Override
    public int hashCode() {
        // Combines the base hash with both fields so hashCode agrees with equals.
        return Objects.hashCode(super.hashCode(), getTitleImageUri(), getRightButtonText());
    }

}
