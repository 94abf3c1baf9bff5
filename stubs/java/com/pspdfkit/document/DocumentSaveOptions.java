// Stand-in for PSPDFKit (a commercial PDF SDK, not served): only the members the app calls,
// working simply on Android's own PdfRenderer. It cannot render annotations.
package com.pspdfkit.document;

/** Options of a document save (none are used here). */
public class DocumentSaveOptions {
}
