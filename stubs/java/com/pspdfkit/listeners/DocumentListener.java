// Stand-in for PSPDFKit (a commercial PDF SDK, not served): only the members the app calls,
// working simply on Android's own PdfRenderer. It cannot render annotations.
package com.pspdfkit.listeners;

import android.graphics.PointF;
import android.view.MotionEvent;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.document.DocumentSaveOptions;
import com.pspdfkit.document.PdfDocument;

/** Events of a document shown in a PdfFragment. */
public interface DocumentListener {
    default void onDocumentLoaded(PdfDocument document) {
    }

    default void onDocumentLoadFailed(Throwable exception) {
    }

    /** Returns whether the save should go on. */
    default boolean onDocumentSave(PdfDocument document, DocumentSaveOptions options) {
        return true;
    }

    default void onDocumentSaved(PdfDocument document) {
    }

    default void onDocumentSaveFailed(PdfDocument document, Throwable exception) {
    }

    default void onDocumentSaveCancelled(PdfDocument document) {
    }

    /** Returns whether the click was consumed. */
    default boolean onPageClick(PdfDocument document, int pageIndex, MotionEvent event, PointF pagePosition, Annotation clickedAnnotation) {
        return false;
    }

    default boolean onDocumentClick() {
        return false;
    }

    default void onPageChanged(PdfDocument document, int pageIndex) {
    }

    default void onDocumentZoomed(PdfDocument document, int pageIndex, float scale) {
    }

    default void onPageUpdated(PdfDocument document, int pageIndex) {
    }
}
