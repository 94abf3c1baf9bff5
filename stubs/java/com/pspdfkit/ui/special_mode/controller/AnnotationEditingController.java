// Stand-in for PSPDFKit (a commercial PDF SDK, not served): only the members the app calls,
// working simply on Android's own PdfRenderer. It cannot render annotations.
package com.pspdfkit.ui.special_mode.controller;

import com.pspdfkit.annotations.Annotation;

/** Drives the editing of the selected annotation. */
public interface AnnotationEditingController {
    Annotation getCurrentlySelectedAnnotation();

    void finishEditing();
}
