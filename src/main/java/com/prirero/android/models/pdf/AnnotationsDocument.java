/*
 * Models a synced document that stores all PDF annotations for one parent document. In memory the
 * annotations live in two typed lists. For JSON they are merged into a single "annotations" list
 * on write and split back by annotation type on read. Several JSON getters fill in defaults when a
 * field was never set: the owner comes from the active event's activated person, fp_type and type
 * come from constants, and the timestamps come from the current clock in seconds. These defaults
 * are computed on each serialization and are not stored in the fields.
 */
package com.prirero.android.models.pdf;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.PrireRoDocument;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE)
public class AnnotationsDocument extends PrireRoDocument {
  private static final long serialVersionUID = 1029308228866114242L;

  private static final String ANNOTATION_FP_TYPE = "note";
  private static final String ANNOTATION_TYPE = "pdf";

  protected String parentDocId;

  protected Long timestamp;

  protected String fpType;
  protected String type;
  protected String fpOwner;

  protected List<HighlightAnnotation> highlightAnnotations = new ArrayList<>(); //< Typed list of all highlight annotations

  protected List<TextAnnotation> textAnnotations = new ArrayList<>(); //< Typed list of all text annotations


  /**
   * True when either typed list has at least one entry; it is ignored by JSON, so it is not
   * written as a property.
   */
  @JsonIgnore
  public boolean hasAnnotations() {
    return !textAnnotations.isEmpty() || !highlightAnnotations.isEmpty();
  }

  @JsonProperty("parent_doc_id")
  public String getParentDocId() {
    return parentDocId;
  }

  public void setParentDocId(String parentDocId) {
    this.parentDocId = parentDocId;
  }

  @JsonIgnore
  public List<TextAnnotation> getTextAnnotations() {
    return textAnnotations;
  }

  public void setTextAnnotations(List<TextAnnotation> textAnnotations) {
    this.textAnnotations = textAnnotations;
  }

  @JsonIgnore
  public List<HighlightAnnotation> getHighlightAnnotations() {
    return highlightAnnotations;
  }

  public void setHighlightAnnotations(List<HighlightAnnotation> highlightAnnotations) {
    this.highlightAnnotations = highlightAnnotations;
  }

  // Sync as "annotations" list for document
  @JsonProperty("annotations")
  public List<PdfAnnotation> getAnnotationsPersistent() {
    // Returns null rather than an empty list when nothing is stored. Otherwise it builds a new
    // list on each call, with every text annotation first and then every highlight, so changes to
    // the result do not reach the typed lists.
    if (!hasAnnotations()) {
      return null;
    }

    List<PdfAnnotation> annotations = new ArrayList<>(textAnnotations.size() + highlightAnnotations.size());
    annotations.addAll(textAnnotations);
    annotations.addAll(highlightAnnotations);
    return annotations;
  }

  public void setAnnotationsPersistent(List<PdfAnnotation> annotations) {
    // A null list leaves both typed lists unchanged.
    if (annotations == null) {
      return;
    }

    // Entries are appended to whatever the lists already hold, so calling this twice with the same
    // list adds them twice. Any entry whose type is neither TEXT nor HIGHLIGHT is dropped. The
    // casts rely on each subclass reporting its own AnnotationType.
    for (PdfAnnotation pdfAnnotation : annotations) {
      if ( pdfAnnotation.getAnnotationType() == AnnotationType.TEXT ) {
        textAnnotations.add((TextAnnotation) pdfAnnotation);
      } else if ( pdfAnnotation.getAnnotationType() == AnnotationType.HIGHLIGHT ){
        highlightAnnotations.add((HighlightAnnotation) pdfAnnotation);
      }
    }
  }

  @JsonProperty("fp_owner")
  String getFpOwnerPersistent() {
    // With no stored owner, this falls back to the id of the active event's activated person, so
    // an active event and person are needed whenever the document is serialized.
    return fpOwner != null ? fpOwner : PrireRoApplication.getInstance().getActiveEvent().getActivatedPerson().getId();
  }

  void setDocumentOwnerPersistent(String fpOwner) {
    this.fpOwner = fpOwner;
  }

  @JsonProperty("fp_type")
  String getFpTypePersistent() {
    return fpType != null ? fpType : ANNOTATION_FP_TYPE;
  }

  void setFpTypePersistent(String fpType) {
    this.fpType = fpType;
  }

  @JsonProperty("timestamp")
  Long getTimestampPersistent() {
    // Converts milliseconds to whole epoch seconds by integer division, e.g. 5,999 ms gives 5.
    // Without a stored value, each serialization writes the current time.
    return timestamp != null ? timestamp : DateTime.now().getMillis() / 1000L;
  }

  void setTimestampPersistent(Long timestamp) {
    this.timestamp = timestamp;
  }

  @JsonProperty("timestamp_edited")
  Long getTimestampEditedPersistent() {
    // Always the current time in seconds at serialization. There is no setter, so a value read
    // from JSON is not kept.
    return DateTime.now().getMillis() / 1000L;
  }

  @JsonProperty("type")
  String getTypePersistent() {
    return type != null ? type : ANNOTATION_TYPE;
  }

  void setTypePersistent(String type) {
    this.type = type;
  }

  @Override
  public String toString() {
    // Only the text annotations are listed under "annotations"; highlights are not shown.
    return MoreObjects.toStringHelper(this)
        .add("_id", id)
        .add("timestamp", timestamp)
        .add("parentDocId", parentDocId)
        .add("annotations", textAnnotations)
        .toString();
  }
}
