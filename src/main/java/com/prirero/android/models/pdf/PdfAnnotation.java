/*
 * Base for PDF annotations that Jackson reads and writes polymorphically by the "type" property,
 * mapping "text" and "highlight" to the two subclasses. Each subclass reports its AnnotationType,
 * which supplies the type when none was read. The class also converts between zero-based pages in
 * memory and one-based pages in JSON, and between screen and database coordinates.
 */
package com.prirero.android.models.pdf;

import androidx.annotation.NonNull;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

import org.joda.time.DateTime;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE)
@JsonTypeInfo(include = JsonTypeInfo.As.PROPERTY, use = JsonTypeInfo.Id.NAME, property = PdfAnnotation.ANNOTATION_TYPE_PROPERTY_NAME, visible = true)
@JsonSubTypes({
      @JsonSubTypes.Type(value = TextAnnotation.class, name = "text"),
      @JsonSubTypes.Type(value = HighlightAnnotation.class, name = "highlight")
    })
public abstract class PdfAnnotation implements Serializable {

  private static final long serialVersionUID = -1791986332052257948L;

  // Has no initializer here, so it starts at 0; TextAnnotation uses it when a position arrives as
  // null.
  static protected int MINIMUM_VALID_POSITION;  //< Fallback position for missing coordinates
  public static final String ANNOTATION_TYPE_PROPERTY_NAME = "type";

  private static final int UNDEFINED_PAGE = -1; // page field is zero-based

  protected int page = UNDEFINED_PAGE;
  protected String typePersistent;

  private static final int DB_PAGE_OFFSET = 1; // database pages are one-based

  abstract protected @NonNull AnnotationType getAnnotationType();

  @JsonIgnore
  public int getPage() {
    return page;
  }


  public void setPage(int page) {
    this.page = page;
  }

  @JsonProperty("page")
  Integer getPagePersistent() {
    // Page 0 is written as 1; an undefined page (-1) is written as null.
    return page != UNDEFINED_PAGE ? (page + DB_PAGE_OFFSET) : null;
  }

  void setPagePersistent(Integer pageUsedByDb) {
    // The reverse mapping: 3 from JSON becomes page 2, and null becomes -1.
    this.page = pageUsedByDb != null ? (pageUsedByDb-DB_PAGE_OFFSET) : UNDEFINED_PAGE;
  }

  @JsonProperty(ANNOTATION_TYPE_PROPERTY_NAME)
  String getTypePersistent() {
    return typePersistent != null ? typePersistent : getAnnotationType().getStringValue();
  }

  void setTypePersistent(String type) {
    typePersistent = type;
  }

  @JsonProperty("timestamp")
  public long getLastEditTimeStampPersistent() {
    // Current epoch milliseconds on every serialization, unlike the document-level timestamps,
    // which are in seconds.
    return DateTime.now().getMillis();
  }

  protected float fromDbXtoScreenX(float dbX) {
    // Database units are half of screen units on both axes.
    return dbX * 2.0f;
  }

  protected float fromDbYtoScreenY(Float dbY, Float pageHeight) {
    // Y is flipped against the page height: with pageHeight 800, dbY 250 gives 800 - 500 = 300. A
    // null argument throws NullPointerException when unboxed.
    return pageHeight - dbY * 2.0f;
  }

  protected float fromScreenXtoDbX(float screenX) {
    return screenX / 2.0f;
  }

  protected float fromScreenYtoDbY(float screenY, float pageHeight) {
    // Inverse of fromDbYtoScreenY: (800 - 300) / 2 = 250.
    return (pageHeight - screenY) / 2.0f;
  }
}
