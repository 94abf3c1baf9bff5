// Stand-in for PSPDFKit (a commercial PDF SDK, not served): only the members the app calls,
// working simply on Android's own PdfRenderer. It cannot render annotations.
package com.pspdfkit.ui.special_mode.controller;

/** Drives the creation of annotations while the fragment is in annotation creation mode. */
public interface AnnotationCreationController {
    void finishAnnotationCreationMode();
}
