// Stand-in for PSPDFKit (a commercial PDF SDK, not served): only the members the app calls,
// working simply on Android's own PdfRenderer. It cannot render annotations.
package com.pspdfkit.ui.special_mode.controller;

/** Drives a text selection. */
public interface TextSelectionController {
    String getSelectedText();
}
