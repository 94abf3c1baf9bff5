/*
 * Tracks a shared document as one event whose property holds the document id beside the common
 * environment, event, participant and brand values.
 */
package com.prirero.android.utils.analytics.events;

import com.prirero.android.utils.analytics.properties.ShareDocumentProperty;

/** A document shared from the app. */
public class ShareDocumentEvent extends Event implements AnalyticEvent {

    private static final String SHARE_DOCUMENT_EVENT = "share_document_evt";

    public ShareDocumentEvent(String documentId) {
        super(SHARE_DOCUMENT_EVENT);
        setProperty(new ShareDocumentProperty(documentId));
    }
}
