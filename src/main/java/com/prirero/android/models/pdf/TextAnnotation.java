/*
 * Represents a note placed at one point on a PDF page, with its text, icon name and Android icon
 * colour. The position is stored in database coordinates under pos_x and pos_y. The screen-facing
 * accessors convert to and from those coordinates through the base-class helpers, and y also needs
 * the page height.
 */
package com.prirero.android.models.pdf;

import androidx.annotation.NonNull;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

public class TextAnnotation extends PdfAnnotation {

  private static final long serialVersionUID = 7347822191440624523L;

  protected String content;

  private String iconName;

  protected Float xPersistent; //< X coordinate of text annotation
  protected Float yPersistent; //< Y coordinate of text annotation

  /**
   * Opaque ARGB default, the same colour value HighlightAnnotation uses.
   */
  private int androidIconColour = 0xFFFCED8C;

  public TextAnnotation() {
    // Starts with empty content rather than null.
    content = "";
  }

  @NonNull
  @Override
  protected AnnotationType getAnnotationType() {
    return AnnotationType.TEXT;
  }

  @JsonProperty("contents")
  public String getContent() {
    return content;
  }

  public void setContent(String content) {
    this.content = content;
  }

  @JsonProperty("iconName")
  public String getIconName() {
    return iconName;
  }

  public void setIconName(String iconName) {
    this.iconName = iconName;
  }

  @JsonProperty("androidIconColour")
  public int getAndroidIconColour() {
    return androidIconColour;
  }

  public void setAndroidIconColour(int androidIconColour) {
    this.androidIconColour = androidIconColour;
  }

  @JsonIgnore
  public Float getX() {
    // Needs a stored x, because a null xPersistent throws NullPointerException when unboxed; a
    // stored 40 returns 80.
    return fromDbXtoScreenX(xPersistent);
  }

  public void setX(float screenX) {
    xPersistent = fromScreenXtoDbX(screenX);
  }

  public Float getY(Float pageHeight) {
    // Depends on the page height: a stored 250 with pageHeight 800 returns 300.
    return fromDbYtoScreenY(yPersistent, pageHeight);
  }

  public void setY(float screenY, float pageHeight) {
    yPersistent = fromScreenYtoDbY(screenY, pageHeight);
  }

  @JsonProperty("pos_x")
  public Float getXPersistent() {
    return xPersistent;
  }

  public void setXPersistent (Float x) {
    // An explicit null from JSON stores MINIMUM_VALID_POSITION instead, while a missing pos_x
    // leaves the field null.
    xPersistent = x != null ? x : MINIMUM_VALID_POSITION;
  }

  @JsonProperty("pos_y")
  public Float getYPersistent() {
    return yPersistent;
  }

  public void setYPersistent(Float y) {
    yPersistent = y != null ? y : MINIMUM_VALID_POSITION;
  }


  @Override
  public String toString() {
    // The icon name and colour are not included.
    return MoreObjects.toStringHelper(this)
        .add("page", page)
        .add("xPersistent", xPersistent)
        .add("yPersistent", yPersistent)
        .add("content", content)
        .toString();
  }
}
