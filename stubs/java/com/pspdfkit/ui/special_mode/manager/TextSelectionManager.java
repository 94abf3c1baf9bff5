// Stand-in for PSPDFKit (a commercial PDF SDK, not served): only the members the app calls,
// working simply on Android's own PdfRenderer. It cannot render annotations.
package com.pspdfkit.ui.special_mode.manager;

import com.pspdfkit.ui.special_mode.controller.TextSelectionController;

/** Listeners of the text selection mode of a PdfFragment. */
public interface TextSelectionManager {

    interface OnTextSelectionModeChangeListener {
        void onEnterTextSelectionMode(TextSelectionController controller);

        void onExitTextSelectionMode(TextSelectionController controller);
    }
}
