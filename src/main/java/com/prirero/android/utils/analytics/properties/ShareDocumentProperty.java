/*
 * Adds the shared document's id to the common properties, which the superclass constructor fills
 * from the active event.
 */
package com.prirero.android.utils.analytics.properties;

/** The shared document. */
public class ShareDocumentProperty extends EventProperty implements AnalyticEventProperty {

    private final String documentId;

    public ShareDocumentProperty(String documentId) {
        this.documentId = documentId;
    }

    public String getDocumentId() {
        return documentId;
    }
}
