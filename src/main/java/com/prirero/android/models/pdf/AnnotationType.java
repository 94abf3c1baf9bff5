package com.prirero.android.models.pdf;

/**
 * The kinds of stored PDF annotations, with the value of their "type" property.
 */
public enum AnnotationType {
  TEXT("text"),
  HIGHLIGHT("highlight");

  private final String stringValue;

  AnnotationType(String stringValue) {
    this.stringValue = stringValue;
  }

  public String getStringValue() {
    return stringValue;
  }
}
