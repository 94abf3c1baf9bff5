/*
 * Holds the text and hint strings of an editable-text block. Jackson fills them from the JSON keys
 * "text" and "hint" through the annotated setters, and equality and hashing cover both strings on
 * top of what BlockContent already compares.
 */
package com.prirero.android.models.block.common;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;
import com.prirero.android.models.block.BlockContent;

public class HintEditTextContent extends BlockContent {

  private static final long serialVersionUID = 2073500517187355723L;
  private String mText;
  private String mHint;

  public String getText() {
    return mText;
  }

  @JsonProperty("text")
  public void setText(String text) {
    mText = text;
  }

  public String getHint() {
    return mHint;
  }

  @JsonProperty("hint")
  public void setHint(String hint) {
    mHint = hint;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    // Comparing getClass() instead of using instanceof means an instance of a subclass never
    // equals an instance of this class.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    if (!super.equals(o)) {
      return false;
    }
    final HintEditTextContent that = (HintEditTextContent) o;

    return Objects.equal(mText, that.mText) &&
        Objects.equal(mHint, that.mHint);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(super.hashCode(), mText, mHint);
  }
}
