// Stand-in for PSPDFKit (a commercial PDF SDK, not served): only the members the app calls,
// working simply on Android's own PdfRenderer. It cannot render annotations.
package com.pspdfkit.annotations;

/** Kinds of annotations. */
public enum AnnotationType {
    NONE, NOTE, HIGHLIGHT
}
